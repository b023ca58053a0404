/*
 * Fakes the map-library delegates so a GoogleMap works in a local test and records what is drawn
 * on it and where its camera is sent. The constructor installs proxy delegates into
 * CameraUpdateFactory and BitmapDescriptorFactory, then builds the GoogleMap on a delegate proxy
 * whose calls all go to onMap. onMap turns add calls into Shape entries through add, logs camera
 * moves as strings, and answers every other call from the map-wide props through property. Each
 * shape's own proxy reads and writes that shape's props the same way. Because the factory
 * delegates are static, constructing an instance replaces them for all later calls.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzh;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzbs;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map Google Play services would hand the app (they can't run here): the delegates behind the
 * maps library's GoogleMap, as proxies that keep what is drawn and where the camera goes.
 */
final class PlayServicesMap {

    /** A marker, circle or polyline drawn on the map: its options' values, then what was set. */
    static final class Shape {
        /**
         * Keys are lower-camel property names, the same ones property derives from method names:
         * "id", the option names read in add, "removed", and any later setter, so setPosition
         * after add overwrites "position".
         */
        final Map<String, Object> props = new HashMap<>();
        /**
         * The object handed back to GoogleMap; marker() casts it to the type the Marker
         * constructor takes, so marker() is only valid on shapes from the markers list.
         */
        Object proxy;

        Object get(String name) {
            return props.get(name);
        }

        /**
         * A missing "visible" counts as hidden and a missing "removed" as not removed; after clear
         * every shape answers false even if visible.
         */
        boolean shown() {
            return !Boolean.TRUE.equals(props.get("removed")) && Boolean.TRUE.equals(props.get("visible"));
        }

        Marker marker() {
            return new Marker((zzt) proxy);
        }
    }

    /**
     * Shapes stay in their lists once added, because clear and remove only mark them; the list
     * size at add time gives each new shape its id.
     */
    final List<Shape> markers = new ArrayList<>();
    final List<Shape> circles = new ArrayList<>();
    final List<Shape> polylines = new ArrayList<>();
    /**
     * Each entry is the delegate method name followed by Arrays.toString of its arguments, e.g. a
     * call named zoomTo with 15.0f is logged as "zoomTo[15.0]".
     */
    final List<String> camera = new ArrayList<>();
    /**
     * Holds map-level settings that fall to the default branch of onMap, e.g. setMapType stores
     * under "mapType".
     */
    final Map<String, Object> props = new HashMap<>();
    final GoogleMap map;

    PlayServicesMap() {
        // The wrapped string is what the camera cases in onMap unwrap and cast to String, so these
        // delegates must be installed before any camera update is built.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (m, a) -> ObjectWrapper.wrap(m.getName() + Arrays.toString(a))));
        // Descriptors only carry their argument list, e.g. a single argument 7 becomes "[7]".
        BitmapDescriptorFactory.zza(proxy(zze.class, (m, a) -> ObjectWrapper.wrap(Arrays.toString(a))));
        // Built last, with onMap bound to this instance, so every map call lands in this object's
        // lists.
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::onMap));
    }

    /** The shown markers' positions, in the order drawn. */
    List<LatLng> pins() {
        List<LatLng> pins = new ArrayList<>();
        for (Shape marker : markers) {
            if (marker.shown()) {
                // The value stored is whatever the options' getPosition returned when the marker
                // was added, or what setPosition stored since.
                pins.add((LatLng) marker.get("position"));
            }
        }
        return pins;
    }

    private Object onMap(Method method, Object[] args) throws Exception {
        // Dispatch is by name only, so overloads with the same name share one branch.
        switch (method.getName()) {
            case "addMarker":
                // Only the listed names are copied from the options; any other option is missing
                // from props until a setter stores it.
                return add(markers, "m", zzt.class, args[0], "position", "visible", "zIndex");
            case "addCircle":
                return add(circles, "c", zzh.class, args[0], "center", "radius", "visible");
            case "addPolyline":
                return add(polylines, "pl", zzz.class, args[0], "points", "width", "color", "visible", "zIndex");
            case "clear":
                // Shapes are marked rather than dropped so tests can still see their ids and
                // counts, while pins() and shown() exclude them.
                for (List<Shape> shapes : Arrays.asList(markers, circles, polylines)) {
                    for (Shape shape : shapes) {
                        shape.props.put("removed", true);
                    }
                }
                return null;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                // args[0] wraps the camera update made by the factory installed in the
                // constructor, so it unwraps to the logged string.
                camera.add((String) ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            case "getCameraPosition":
                // Always the same position: target (1, 2), zoom 3, tilt 0, bearing 0, whatever the
                // camera log says.
                return new CameraPosition(new LatLng(1, 2), 3, 0, 0);
            case "getUiSettings":
                // Every settings call answers null, so settings are neither kept nor checked.
                return proxy(IUiSettingsDelegate.class, (m, a) -> null);
            case "getProjection":
                // Any point maps to screen (100, 100); every other projection call answers
                // LatLng(0, 0).
                return proxy(IProjectionDelegate.class, (m, a) -> m.getName().equals("toScreenLocation")
                        ? ObjectWrapper.wrap(new Point(100, 100)) : new LatLng(0, 0));
            case "snapshot":
                ((zzbs) args[0]).onSnapshotReady(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
                return null;
            default:
                return property(props, method, args);
        }
    }

    /**
     * Records the shape, gives it an id of prefix plus its index (the third marker gets "m2"),
     * copies the named option values, and returns a per-shape proxy cast to the type GoogleMap
     * expects.
     */
    private <T> T add(List<Shape> shapes, String prefix, Class<T> type, Object options, String... names) throws Exception {
        Shape shape = new Shape();
        shape.props.put("id", prefix + shapes.size());
        for (String name : names) {
            // Builds the options getter name: "visible" becomes isVisible, "zIndex" becomes
            // getZIndex, "position" becomes getPosition; a missing getter makes getMethod throw
            // and the add call fail.
            String getter = (name.equals("visible") ? "is" : "get") + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            shape.props.put(name, options.getClass().getMethod(getter).invoke(options));
        }
        // remove only marks the shape; every other call, such as getId returning "m0", goes
        // through property on this shape's props.
        shape.proxy = proxy(type, (m, a) -> m.getName().equals("remove") ? shape.props.put("removed", true)
                : property(shape.props, m, a));
        shapes.add(shape);
        return type.cast(shape.proxy);
    }

    /** A getter answers what was set (or false, 0, null); a setter keeps its value. */
    private static Object property(Map<String, Object> props, Method method, Object[] args) {
        // Strips one leading get, set or is and lowercases the next letter: setZIndex gives
        // "zIndex", matching the key add stored, and getId gives "id".
        String name = method.getName().replaceFirst("^(get|set|is)", "");
        name = name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
        // Only a set-method with exactly one argument stores; a no-argument call arrives with args
        // null and is read as a getter.
        if (method.getName().startsWith("set") && args != null && args.length == 1) {
            props.put(name, args[0]);
            return null;
        }
        Object value = props.get(name);
        Class<?> type = method.getReturnType();
        // Returning null for a primitive return type from a proxy throws NullPointerException, so
        // unset primitives get a default instead.
        if (value != null || !type.isPrimitive() || type == void.class) {
            return value;
        } else if (type == boolean.class) {
            return false;
        }
        // float gets 0f, double gets 0d, and an int return gets Integer 0.
        return type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : (Object) 0;
    }

    /**
     * Like InvocationHandler but without the proxy instance, since the wrapper in proxy answers
     * the identity methods itself.
     */
    interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /**
     * asBinder, equals, hashCode and toString are answered here by identity and the interface's
     * simple name, e.g. "IGoogleMapDelegate", so handlers only see interface methods.
     */
    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder":
                    return null;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName();
                default:
                    return handler.handle(method, args);
            }
        }));
    }
}
