/*
 * Shows data-source items that carry a location as pins on a Google map, with toolbar actions to
 * add, edit, delete, refresh, share, search and open a list form. The constructor inflates the
 * layout and builds an SMapViewContainer; when that container reports the map through mapCreated,
 * a DataSourceAdapter is created for the control's data source. refresh and simpleSearch run that
 * adapter's query, and onDataLoaded passes the loaded items to createMarker, which draws the
 * current position, item pins and search circles and then fits the camera. The data map from
 * marker id to item is the shared state that ties pin taps, the selected marker, editing and
 * deletion together. Work asked for before the map exists is deferred: refresh through
 * refreshAfterCreated, and a restored camera through the afterMarkersCreation queue.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.listeners.AdvancedSearchClickListener;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.LockableScrollView;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Acts as its own click listener for the toolbar buttons, as the map container's and annotation
 * view's callback target, and as the data adapter's listener, so most control flow enters through
 * the overridden callbacks below.
 */
public class AdvancedMapView extends FrameLayout implements View.OnClickListener, GoogleMapListener, HasSerializableState,
        Refreshable, DataSourceAdapter.Listener, SView, AnnotationView.Listener, SMapViewContainer.OnMapContainerListener {

    /**
     * Supplies every setting that drives behaviour here: the data source, field ids, form ids,
     * permissions and which buttons are shown.
     */
    protected AdvancedMapControl advancedMapControl;
    /**
     * Maps the id of each item pin on the map to the item it shows; filled by createMarker and
     * emptied by clearMap, so the ids are only valid until the next clear.
     */
    protected Map<String, DatasourceItem> data;

    private Config config;

    /**
     * Cast to Activity in the constructor and in makeFullScreen, so this view must be created with
     * an Activity context.
     */
    private Context context;

    /**
     * Holds the GoogleMap; getGoogleMap returns null until the container has created it.
     */
    private SMapViewContainer mapView;

    private SystemButton advanceSearchButton;
    private SystemButton refreshButton;
    private SystemButton shareButton;
    private SystemButton addButton;
    private SystemButton editButton;
    private SystemButton deleteButton;

    private SystemButton viewButton;
    private SystemButton listButton;

    /** Full screen button */
    private ImageButton fullscreenButton;
    /**
     * Shared requestor passed on to the view factory for annotations and to the button action
     * factory in onViewClick.
     */
    private NewSnappiiRequestor requestor;

    /**
     * Stroke is fully opaque; the fill uses the same colour at alpha 100 of 255, about 39%
     * opacity, so the map stays visible under the accuracy circle.
     */
    private int accuracyStrokeColor = Color.argb(255, 130, 182, 228);
    private int accuracyFillColor = Color.argb(100, 130, 182, 228);
    /**
     * Off by default; only setDrawCurrentAccuracyCircle turns it on, and it must be set before
     * createMarker runs for the circle to be drawn.
     */
    private boolean drawCurrentAccuracyCircle = false;
    private Circle currentAccuracyCircle;

    /**
     * The type applied to the map in mapCreated; setGoogleMapType only stores it here and does not
     * change a map that already exists.
     */
    private int mapType;
    private Location currentLoc;
    /**
     * Kept so setCurrentLoc can move or hide the blue dot without redrawing every pin.
     */
    private Marker currentPositionMarker;
    /**
     * Queued work that needs the map, run by doAfterMarkersCreation after the next pass of
     * createMarker.
     */
    private List<Runnable> afterMarkersCreation = new ArrayList<>();
    /**
     * Id of the selected marker, or null when none is selected; it is saved in getState.
     */
    private String currentOpenedMarkerHash;

    /** If set to true then layout occupy fullscreen of device */
    private boolean isInFullScreen = false;
    /**
     * Set when refresh is called before the map exists, so that mapCreated repeats the refresh
     * once the adapter has been made.
     */
    private boolean refreshAfterCreated = false;
    private View overlay;
    private LinearLayout simpleSearchToolbar;
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarSimpleSearchButton;
    private ImageButton bottomMenuButton;
    private View bottomMenu;
    private DataSourceAdapter dataSourceAdapter;
    private DatasourceItem parentDatasourceItem;
    /**
     * When true, the next createMarker pass leaves the camera where it is and then clears the
     * flag, so the skip applies only once.
     */
    protected boolean updateLoc = false;
    /**
     * Subscription to the location strategy's check, started in onAttachedToWindow and disposed in
     * onDetachedFromWindow.
     */
    private Disposable disposable;

    /**
     * Serializable snapshot returned by getState and read back by loadState: the camera target,
     * zoom, tilt and bearing, the selected marker id and the full-screen layout state.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 416917248270591860L;

        public double lat;
        public double lon;
        public float zoom;
        public float tilt;
        public float bearing;
        public String openedMarker;
        public ScreenState screenState;
    }

    /**
     * Layout state saved before entering full screen; prevScreenState links to the state that was
     * stored before it, so nested saves form a chain that restoreScreenState walks back one step
     * at a time.
     */
    public static class ScreenState implements Serializable {
        private static final long serialVersionUID = -6003088268144692823L;

        public boolean isFullscreen;
        public int left;
        public int top;
        public int width;
        public int height;
        public int mapType;
        public int parentScrollY;
        public boolean isParentScrollable;
        public ScreenState prevScreenState;
    }

    /**
     * Builds the layout and the search toolbar, wires the listeners and adds the progress overlay;
     * no data is loaded here, because loading waits for mapCreated.
     */
    public AdvancedMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context);
        this.context = context;
        this.advancedMapControl = advancedMapControl;
        data = new HashMap<>();
        config = SnappiiApplication.getConfig();
        // Default type; saveScreenState and restoreScreenState carry it across full-screen
        // changes.
        mapType = GoogleMap.MAP_TYPE_NORMAL;
        // The cast throws ClassCastException when the context is not an Activity.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        inflater.inflate(R.layout.advanced_map, this, true);

        advanceSearchButton = findViewById(R.id.btn_advanced_search);
        addButton = findViewById(R.id.btn_add);
        editButton = findViewById(R.id.btn_edit);
        deleteButton = findViewById(R.id.delete);
        refreshButton = findViewById(R.id.refresh);
        shareButton = findViewById(R.id.share_button);
        listButton = findViewById(R.id.list_button);
        viewButton = findViewById(R.id.view_button);
        fullscreenButton = findViewById(R.id.expand_to_full_screen_button);
        bottomMenuButton = findViewById(R.id.bottom_menu_button);
        bottomMenu = findViewById(R.id.bottom_menu);

        currentLoc = SnappiiApplication.getInstance().getLocation();
        if (currentLoc != null && currentLoc.getLatitude() == 0) {
            // Latitude 0 is the strategy's "no fix".
            currentLoc = null;
        }

        // Inflated without attaching so it can be added last, after the map and the toolbars; as
        // the last child of this FrameLayout it is drawn on top of them while data loads.
        overlay = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        setVisibilityOverlay(GONE);

        simpleSearchToolbar = findViewById(R.id.simpleSearchToolbar);
        simpleSearchToolbar.setVisibility(GONE);
        // The search field is built in code and added to the toolbar so it can take the app
        // typeface and the input history kept under this control's id.
        toolbarSearchField = new SEditTextView(getContext(), "defaultInputTheme");
        toolbarSearchField.setHistoryEnabled(true);
        InputHistoryManager.setInputHistory(advancedMapControl.getControlId(), toolbarSearchField);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        // Weight 1 lets the field fill the toolbar width left over by the search button, which has
        // weight 0.
        toolbarSearchField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSearchField);
        toolbarSimpleSearchButton = new SystemButton(getContext());
        toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSimpleSearchButton);

        requestor = NewSnappiiRequestor.getSharedInstance();
        // Built before the map container because the container needs it to produce annotation
        // views for tapped markers.
        AnnotationViewFactory annotationViewFactory = createAnnotationViewFactory();

        mapView = new SMapViewContainer(context, annotationViewFactory);
        // The container receives the same 39 dp height that getMarkerHeightWithoutGap returns,
        // which also matches the pin icon size used in createMarker.
        mapView.setMarkerHeight(getMarkerHeightWithoutGap(""));
        mapView.setAdvancedMapView(this);
        ((FrameLayout)findViewById(R.id.map_wrapper_layout)).addView(mapView, 0, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Must run after the buttons and toolbar are looked up, because it sets their visibility,
        // text and colours.
        renderView();

        addListeners();

        // Added after renderView and addListeners, so the overlay is the topmost child of this
        // view.
        addView(overlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mapView.setMapContainerListener(this);
    }

    /**
     * The factory gets this view as its listener, so clicks inside an annotation view come back
     * through onViewClick.
     */
    private AnnotationViewFactory createAnnotationViewFactory() {
        SViewFactory viewFactory = new SViewFactory(context, requestor);
        return new AnnotationViewFactory(getContext(), advancedMapControl, config, viewFactory, this);
    }

    /**
     * Static entry point that also links the view to a parent item; mapCreated later passes that
     * item into the data query, so it must be set before the map is created.
     */
    public static SView createView(Context context, AdvancedMapControl mapControl, DatasourceItem datasourceItem) {
        AdvancedMapView view = new AdvancedMapView(context, mapControl);
        view.setParentDatasourceItem(datasourceItem);
        return view;
    }

	/**
	 * Registers for location events on the bus and starts the location strategy's permission and
	 * location check; the context must be an RxPermissionDispatcherActivity for the cast to
	 * succeed.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventBus.getDefault().register(this);
		disposable = SnappiiApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
				.checkLocation((RxPermissionDispatcherActivity) getContext()).subscribe();
	}

	/**
	 * Reverses the work of onAttachedToWindow and drops the data adapter, so a view that is
	 * attached again has no adapter until mapCreated makes a new one.
	 */
	@Override
	protected void onDetachedFromWindow() {
		disposable.dispose();
		if (dataSourceAdapter != null) {
			dataSourceAdapter.clear();
			dataSourceAdapter = null;
		}
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * Draws one load result: the current-position dot, a pin for each located item and any
     * advanced-search circles, while collecting their points to fit the camera. It does not clear
     * the map, so callers clear it first, as refresh and simpleSearch do. Queued after-creation
     * work is posted before the camera move, so a camera restored by loadState is set only after
     * this pass; the later fit animation can still override it.
     */
    public void createMarker(List<DatasourceItem> locations) {
        GoogleMap gMap = getGoogleMap();
        if (gMap == null) {
            // Without a map no pin can be made, so the user is told and the items are dropped.
            showUnavailableMapMessage();
            return;
        }
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        createCurrentPositionMarker(gMap, boundsBuilder);

        // Empty hook, called after the current-position dot is drawn and before the item pins.
        doBeforeMarkerCreation();

        for (DatasourceItem item : locations) {
            createMarker(item, boundsBuilder, gMap);
        }

        List<WhereItem> searchArea = advancedMapControl.getAdvancedSearchWhereItems();
        if (searchArea != null) {
            createSearchAreaOnMap(gMap, boundsBuilder, searchArea);
        }

        // Posted, not run at once, so the queued camera moves run on a later pass of the message
        // queue.
        doAfterMarkersCreation();
        LatLngBounds bounds;
        if(!updateLoc) {
	        // This build runs only when updateLoc is false. With no current location, no located
	        // items and no search area, the builder has no points and the camera stays.
	        try {
	            bounds = boundsBuilder.build();
	        } catch (IllegalStateException noPoints) {
	            return;
	        }
	        if (getVisibility() != GONE) {
		        // The 15 px padding keeps edge pins from touching the map border; the camera is
		        // left alone while the view is hidden.
		        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapView.getWidth(), mapView.getHeight(), 15));
	        }
        } else {
        	updateLoc = false;
        }
    }

    /**
     * Adds one pin for an item whose location field is present and not empty, returning null
     * otherwise. The pin first shows the default drawable and records its id in data; when an
     * image path comes from the control's fixed pin icon, or else from the item's image field,
     * Glide loads it asynchronously at 39 dp and PinTarget swaps the icon in when ready. A null
     * boundsBuilder adds the pin without changing the camera fit.
     */
    protected Marker createMarker(DatasourceItem item, LatLngBounds.Builder boundsBuilder, GoogleMap gMap) {
        SLocationValue loc = (SLocationValue)item.getValues().get(advancedMapControl.getLocationFieldId());
        Marker marker = null;
        if (loc != null && !loc.isEmpty()) {
            marker = gMap.addMarker(new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
            data.put(marker.getId(), item);

            if (boundsBuilder != null) {
                boundsBuilder.include(marker.getPosition());
            }

            String imagePath = null;
            // A fixed pin icon on the control wins over the per-item image field; a field value
            // that is not an SImageValue leaves the default marker.
            if (advancedMapControl.getPinIcon() != null) {
                imagePath = advancedMapControl.getPinIcon();
            } else if (advancedMapControl.getPinIconField() != null) {
                SValue image = item.getValues().get(advancedMapControl.getPinIconField());
                if (image instanceof SImageValue) {
                    imagePath = ((SImageValue)image).getPath();
                }
            }
            if (StringUtils.isNotBlank(imagePath)) {
                int pixels = Utils.getPixelsFromDp(getContext(), 39);
                final PinTarget pinTarget = new PinTarget(pixels, marker);
                GlideApp.with(getContext()).asBitmap().load(imagePath).fitCenter().into(pinTarget);
            }
        }
        return marker;
    }

    /**
     * Draws each advanced-search condition that has a location as a circle of the given distance
     * around a star marker, and adds the centre to the camera bounds. Conditions with an empty
     * location are skipped, while distance and distanceUnit are read as they are for those that
     * have one.
     */
    private void createSearchAreaOnMap(GoogleMap gMap, LatLngBounds.Builder boundsBuilder, List<WhereItem> searchArea) {
        for (WhereItem whereItem : searchArea) {
            String locationString = whereItem.getQueryVarValue("location");
            if (!StringUtils.isEmpty(locationString)) {
                double locationLat;
                double locationLon;
                SLocationValue location = LocationUtils.parseLocation(whereItem.getQueryVarValue("location"), null);
                locationLat = location.getLatitude();
                locationLon = location.getLongitude();

                // The distance arrives as text in the condition's query variables; Double.valueOf
                // throws NumberFormatException when it is not a number.
                double distance = Double.valueOf(whereItem.getQueryVarValue("distance"));
                String unit = whereItem.getQueryVarValue("distanceUnit");
                // A value in Miles passes through mi2km first, and every other unit is handed
                // straight to km2m, whose result is used as the circle radius in metres.
                if (unit.equals("Miles")) {
                    distance = DistanceUtils.mi2km(distance);
                }
                double radius = DistanceUtils.km2m(distance);
                LatLng circleLatLng = new LatLng(locationLat, locationLon);
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(circleLatLng).radius(radius)
                        .strokeColor(SnappiiApplication.getAppTheme().getBackgroundColor());
                gMap.addCircle(circleOptions);
                // Anchor 0.5, 0.5 centres the star icon on the circle centre instead of standing
                // it on its bottom edge like a pin.
                gMap.addMarker(new MarkerOptions().position(circleLatLng).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
                boundsBuilder.include(circleLatLng);
            }
        }
    }

    /**
     * Draws the blue dot, and when enabled the accuracy circle, for the last known location and
     * includes it in the camera bounds; the marker and circle are kept so setCurrentLoc can move
     * them later.
     */
    private void createCurrentPositionMarker(GoogleMap gMap, LatLngBounds.Builder boundsBuilder) {
        if (currentLoc != null) {
            double latitude = currentLoc.getLatitude();
            double longitude = currentLoc.getLongitude();
            LatLng latLng = new LatLng(latitude, longitude);
            currentPositionMarker = gMap.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));
            if (drawCurrentAccuracyCircle) {
                // Location.getAccuracy is a radius in metres, which matches what
                // CircleOptions.radius takes, so the circle shows the uncertainty area directly.
                float accuracy = currentLoc.getAccuracy();
                CircleOptions circleOptions = new CircleOptions().center(latLng).radius(accuracy)
                        .strokeColor(accuracyStrokeColor).fillColor(accuracyFillColor).strokeWidth(2);
                currentAccuracyCircle = gMap.addCircle(circleOptions);
            }
            boundsBuilder.include(latLng);
        }
    }

    /**
     * Opens the detail form for an item; with no detail form configured it does nothing, not even
     * the ad count.
     */
    protected void showDetails(UniversalForm detailForm, DatasourceItem item) {
        if (detailForm != null) {

            final SnappiiApplication application = SnappiiApplication.getInstance();
            final Config config = SnappiiApplication.getConfig();
            InterstitialAdSettings adSettings = config.getInterstitialAdSettings();
            if (adSettings != null) {
                // Each detail view opened counts toward the interstitial ad counter only when the
                // settings enable ads on detail views.
                if (adSettings.isShowAdsOnDetailViews()) {
                    application.setAdBoundsCount(application.getAdBoundsCount() + 1);
                }
            }

            SFormValue detailFormValue = new SFormValue(detailForm.getControlId());
            detailFormValue.setDatasourceItem(item);
            Bundle bundle = new Bundle();
            // The parent control id lets the pushed form know which map opened it.
            bundle.putString("parentControlId", getControlId());
            SnappiiApplication.getFormManager()
                    .pushForm(detailFormValue, NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, bundle);
        }
    }

    /**
     * Runs each queued task once: the iterator removes every task as it is posted, which empties
     * the queue and avoids a concurrent-modification error on the list.
     */
    protected void doAfterMarkersCreation() {
        for (Iterator<Runnable> it = afterMarkersCreation.iterator(); it.hasNext(); ) {
            post(it.next());
            it.remove();
        }
    }

    /**
     * Sets visibility, text and colours of the toolbar parts from the control settings and
     * permissions; it is called again on each full-screen change because frame controls show their
     * toolbars only in full screen.
     */
    protected void renderView() {
        boolean isShowingRefreshing = advancedMapControl.isShowRefreshButton();
        boolean isSearchable = advancedMapControl.isSearchable();

        advanceSearchButton
                .setVisibility((isSearchable && advancedMapControl.isShowAdvancedSearchButton()) ? VISIBLE : GONE);
        simpleSearchToolbar.setVisibility(advancedMapControl.isShowSimpleSearch() ? VISIBLE : GONE);

        AppTheme appTheme = SnappiiApplication.getAppTheme();
        View searchAndSend = findViewById(R.id.search_send_bar);
        searchAndSend.setBackgroundColor(appTheme.getBackgroundColor());
        searchAndSend.setVisibility(VISIBLE);
        View advancSearchAndEdit = findViewById(R.id.advanc_search_and_edit);
        advancSearchAndEdit.setBackgroundColor(appTheme.getBackgroundColor());

        // Permission checks only ever show buttons here; editing and deleting start disabled until
        // setCurrentMarker finds a selected item the user may change.
        if (advancedMapControl.isUserHasAddPermission()) {
            advancSearchAndEdit.setVisibility(VISIBLE);
            addButton.setVisibility(VISIBLE);
        }

        if (advancedMapControl.isUserHasUpdatePermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancSearchAndEdit.setVisibility(VISIBLE);
            editButton.setVisibility(VISIBLE);
            editButton.setEnabled(false);
        }

        if (advancedMapControl.isUserHasDeletePermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancSearchAndEdit.setVisibility(VISIBLE);
            deleteButton.setVisibility(VISIBLE);
            deleteButton.setEnabled(false);
        }

        if (isShowingRefreshing) {
            refreshButton.setVisibility(VISIBLE);
            advancSearchAndEdit.setVisibility(VISIBLE);
        } else {
            refreshButton.setVisibility(GONE);
        }

        if (advancedMapControl.isShowShareButton()) {
            shareButton.setVisibility(VISIBLE);
        }

        bottomMenu.setBackgroundColor(appTheme.getBackgroundColor());
        bottomMenuButton.setVisibility(VISIBLE);

        addButton.setText(Utils.getLocalString("addButton", "Add"));
        editButton.setText(Utils.getLocalString("editButton"));
        deleteButton.setText(Utils.getLocalString("deleteButton"));
        advanceSearchButton.setText(Utils.getLocalString("advSearchButton", "Advanced Search"));
        viewButton.setText(Utils.getLocalString("mapButton", "Map view"));
        listButton.setText(Utils.getLocalString("List", "List"));
        shareButton.setText(Utils.getLocalString("shareButton", "Share"));

        // A frame control is embedded inside another form, so it gets the full-screen button and
        // hides both toolbars until full screen is on.
        if (ControlType.FRAME.equals(advancedMapControl.getControlType())) {
            fullscreenButton.setVisibility(VISIBLE);
            fullscreenButton.setOnClickListener(this);

            if (!isInFullScreen) {
                findViewById(R.id.toolbar_wrapper).setVisibility(GONE);
                findViewById(R.id.bottom_buttons_wrapper).setVisibility(GONE);
            } else {
                findViewById(R.id.toolbar_wrapper).setVisibility(VISIBLE);
                findViewById(R.id.bottom_buttons_wrapper).setVisibility(VISIBLE);
            }
        } else {
            fullscreenButton.setVisibility(GONE);
        }
    }

    /**
     * Toolbar buttons route through onClick; advanced search and the map-type button have their
     * own listeners, and the search field is wired only when simple search is shown.
     */
    private void addListeners() {
        refreshButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        bottomMenuButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        advanceSearchButton.setOnClickListener(new AdvancedSearchClickListener(advancedMapControl, this));
        // The listener gets mapType as it is at construction time.
        viewButton.setOnClickListener(new MapViewChangeListener(mapType, this));

        if (advancedMapControl.isShowSimpleSearch()) {
            toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs the query; other editor actions
                    // return false so default handling continues.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        AdvancedMapView.this.simpleSearch(v.getText().toString());
                        AdvancedMapView.this.toolbarSearchField.clearFocus();
                        return true;
                    }
                    return false;
                }
            });

            toolbarSearchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Emptying the field, for example with a clear button, reruns the search with
                    // an empty string.
                    if (StringUtils.isEmpty(s)) {
                        AdvancedMapView.this.simpleSearch("");
                        AdvancedMapView.this.toolbarSearchField.clearFocus();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            toolbarSimpleSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdvancedMapView.this.simpleSearch(AdvancedMapView.this.toolbarSearchField.getText().toString());
                    AdvancedMapView.this.toolbarSearchField.clearFocus();
                }
            });
        }
    }

    /**
     * Deletes the item behind a pin from its data source and then removes the pin. Selection is
     * cleared and the annotation closed before the delete is tried, so even a failed delete leaves
     * nothing selected.
     */
    protected void removeMarker(Marker marker) {
        mapView.hideAnnotationView();
        setCurrentMarker(null);

        String markerHash = marker.getId();
        DatasourceItem item = data.get(markerHash);

        try {
            // A failure in the data-source delete is logged and keeps the marker and its entry in
            // data, so the pin stays while the item does.
            Object removeData = DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
            Timber.d(removeData.toString());
        } catch (Exception e) {
            Timber.e(e);
            return;
        }
        data.remove(markerHash);

        marker.remove();
    }

    /**
     * Wraps the item for a marker in a form value with a fresh guid as its control id, so each
     * annotation gets its own value; it returns null for an id not in data, such as the
     * current-position dot or a search star.
     */
    public SFormValue getAnnotationFormValue(String markerHash) {
        DatasourceItem item = data.get(markerHash);
        if (item == null) {
            return null;
        }
        SFormValue result = new SFormValue(Utils.guid());
        result.setDatasourceItem(item);
        return result;
    }

    /**
     * Opens the control's update form in edit mode on the given item, tagged with this control's
     * id as its parent.
     */
    protected void onItemEdit(DatasourceItem item) {
        SFormValue form = new SFormValue(advancedMapControl.getUpdateFormControlId());
        form.setMode(SFormValue.MODE_EDIT);
        form.setDatasourceItem(item);
        Bundle bundle = new Bundle();
        bundle.putString("parentControlId", advancedMapControl.getControlId());
        SnappiiApplication.getFormManager().pushForm(form, NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
    }

    /**
     * Entering full screen saves the current layout state under key -123 on the full-screen
     * button, scrolls a LockableScrollView grandparent to the top and locks it, and brings this
     * view in front of its siblings. Leaving reads the saved state back and restores it; the view
     * size itself is not changed here.
     */
    private void makeFullScreen(boolean flag) {
        if (flag) {
            ScreenState state = saveScreenState();
            fullscreenButton.setTag(-123, state);

            ((Activity)context).getFragmentManager().findFragmentByTag("mainFragment");
            getParent().requestLayout();

            if (getParent() != null && getParent().getParent() != null) {
                ViewParent parent = getParent().getParent();
                if (parent instanceof LockableScrollView) {
                    LockableScrollView realParent = (LockableScrollView)parent;
                    realParent.scrollTo(0, 0);
                    realParent.setScrollingEnabled(false);
                    parent.requestLayout();
                }
            }
            bringToFront();

            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);

            isInFullScreen = true;

            renderView();
        } else {
            ScreenState prevState = (ScreenState)fullscreenButton.getTag(-123);
            restoreScreenState(prevState);
        }
    }

    /**
     * Captures the map type, the grandparent scroll offset and lock state when the grandparent is
     * a LockableScrollView, the full-screen flag, and whatever state is already stored on the
     * button, which becomes prevScreenState.
     */
    private ScreenState saveScreenState() {
        ScreenState oldState = new ScreenState();

        oldState.mapType = this.mapType;

        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parent = getParent().getParent();
            if (parent instanceof LockableScrollView) {
                LockableScrollView realParent = (LockableScrollView)parent;
                oldState.parentScrollY = realParent.getScrollY();
                oldState.isParentScrollable = realParent.isScrollable();
            }
        }

        oldState.prevScreenState = (ScreenState)fullscreenButton.getTag(-123);
        oldState.isFullscreen = this.isInFullScreen;
        return oldState;
    }

    /**
     * Applies a saved state: scroll lock and offset, map type and full-screen flag. It then puts
     * the previous link back on the button and sets the button's plain tag to the opposite flag,
     * so openFullscreen's next click performs the reverse operation.
     */
    private void restoreScreenState(ScreenState prevState) {
        // restoreScreenState reads every field of prevState without a null check, so it must be
        // given a saved state.
        isInFullScreen = prevState.isFullscreen;

        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parent = getParent().getParent();
            if (parent instanceof LockableScrollView) {
                boolean isParentWasScrollable = prevState.isParentScrollable;
                LockableScrollView realParent = (LockableScrollView)parent;
                realParent.setScrollingEnabled(isParentWasScrollable);
                realParent.scrollTo(0, prevState.parentScrollY);
            }
        }
        getParent().requestLayout();

        setGoogleMapType(prevState.mapType);
        fullscreenButton.setTag(-123, prevState.prevScreenState);
        fullscreenButton.setTag(!isInFullScreen);

        if (isInFullScreen) {
            fullscreenButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
            bringToFront();
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_action_full_screen);
        }

        renderView();
    }

    /**
     * Records the selected marker and enables edit and delete only for an item the current user
     * may change; the marker goes into both buttons' tags so onClick can read it back. Passing
     * null clears the selection and disables both.
     */
    protected void setCurrentMarker(Marker currentMarker) {
        currentOpenedMarkerHash = (currentMarker != null) ? currentMarker.getId() : null;
        DatasourceItem markerItem = null;
        if (currentOpenedMarkerHash != null) {
            markerItem = data.get(currentOpenedMarkerHash);
        }

        editButton.setEnabled(isAllowItemEdit(markerItem));
        deleteButton.setEnabled(isAllowItemDelete(markerItem));
        editButton.setTag(currentMarker);
        deleteButton.setTag(currentMarker);
    }

    /**
     * Allowed with the general update permission, or when owner changes are allowed and the
     * current user owns the item.
     */
    private boolean isAllowItemEdit(DatasourceItem item) {
        return (item != null)
                && (advancedMapControl.isUserHasUpdatePermission() || hasAllowChangeToOwner(item.getSnappiiUserId()));
    }

    private boolean isAllowItemDelete(DatasourceItem item) {
        return (item != null) && (advancedMapControl.isUserHasDeletePermission() || hasAllowChangeToOwner(item.getSnappiiUserId()));
    }

    /**
     * Compares the current user's id as a string with the item's owner id, so it is false when the
     * owner id is null.
     */
    private boolean hasAllowChangeToOwner(String ownerId) {
        String currentUserId = SnappiiApplication.getInstance().getUserInfo().getId().toString();
        return advancedMapControl.isAllowChangeToOwner() && currentUserId.equals(ownerId);
    }

    @Override
    public GoogleMap getGoogleMap() {
        return mapView.getGoogleMap();
    }

    @Override
    public void setGoogleMapType(int type) {
        mapType = type;
    }

    /**
     * Moves the existing dot and accuracy circle to a new fix, or hides them for a null one,
     * without redrawing the pins; it does nothing visible until createMarker has drawn the dot
     * once.
     */
    public void setCurrentLoc(Location currentLoc) {
        this.currentLoc = currentLoc;
        if (currentLoc != null) {
            LatLng latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            if (currentPositionMarker != null) {
                currentPositionMarker.setPosition(latLng);
                currentPositionMarker.setVisible(true);
            }
            if (drawCurrentAccuracyCircle && currentAccuracyCircle != null) {
                currentAccuracyCircle.setCenter(latLng);
                currentAccuracyCircle.setRadius(currentLoc.getAccuracy());
                currentAccuracyCircle.setVisible(true);
            }
        } else {
            if (currentPositionMarker != null) {
                currentPositionMarker.setVisible(false);
            }
            if (currentAccuracyCircle != null) {
                currentAccuracyCircle.setVisible(false);
            }
        }
    }

    @Override
    public String getControlId() {
        return advancedMapControl.getControlId();
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean flag) {
        setEnabled(flag);
    }

    @Override
    public void setControlId(String controlId) {
        ;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean flag) {
        ViewUtils.setVisible(this, flag);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        ;
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    public DataSourceAdapter getDataSourceAdapter() {
        return dataSourceAdapter;
    }

    public void setDataSourceAdapter(DataSourceAdapter dataSourceAdapter) {
        this.dataSourceAdapter = dataSourceAdapter;
    }

    /**
     * Shows the overlay above the map while a query runs; onDataLoaded and onDataLoadingError hide
     * it again.
     */
    @Override
    public void onDataLoadingStarted(DataSourceAdapter adapter) {
        setVisibilityOverlay(VISIBLE);
    }

    /**
     * An empty result shows the control's empty-data message when the view is not gone, yet still
     * calls createMarker so the current position and search circles are drawn.
     */
    @Override
    public void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> items) {
        setVisibilityOverlay(GONE);
        int dataNumber = adapter.getCurrentCount();
        List<DatasourceItem> locations = getLocations(adapter);
        if (dataNumber == 0) {
            if (getVisibility() != GONE) {
                Toast.makeText(SnappiiApplication.getContext(), advancedMapControl.getEmptyDataMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
        createMarker(locations);
    }

    /**
     * Copies the adapter's currently loaded items into a list; items without a location are
     * skipped later in createMarker.
     */
    protected List<DatasourceItem> getLocations(DataSourceAdapter adapter) {
        List<DatasourceItem> locations = new ArrayList<>();
        int count = adapter.getCurrentCount();
        for (int i = 0; i < count; i++) {
            locations.add(adapter.getItem(i));
        }
        return locations;
    }

    /**
     * Falls back to the localised error text when the exception has no message, so the toast is
     * never blank.
     */
    @Override
    public void onDataLoadingError(Exception ex) {
        String message = ex.getMessage();
        if (StringUtils.isEmpty(message)) {
            message = Utils.getLocalString("error");
        }
        setVisibilityOverlay(GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public DatasourceItem getParentDatasourceItem() {
        return parentDatasourceItem;
    }

    public void setParentDatasourceItem(DatasourceItem parent) {
        parentDatasourceItem = parent;
    }

    /**
     * Clears the map and its entries before checking that the map exists, then closes the keyboard
     * and annotation, clears the selection, passes the query text and the adapter's query to the
     * control, runs the query and stores the text in the field's input history.
     */
    private boolean simpleSearch(String query) {
        GoogleMap gMap = getGoogleMap();
        clearMap(gMap);
        if (gMap == null) {
            showUnavailableMapMessage();
            return false;
        }
        Utils.hideKeyboard(getContext(), toolbarSearchField);
        mapView.hideAnnotationView();
        setCurrentMarker(null);
        advancedMapControl.getSimpleSearchQuery(query, getDataSourceAdapter().getQuery());

        getDataSourceAdapter().doQuery();
        InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);
        return true;
    }

    private void showUnavailableMapMessage() {
        Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reloads the pins: the map is cleared first, and nothing more happens until the control's
     * search filter reports ready. Without a map the request is remembered for mapCreated; with
     * one, the filter is applied and the query runs with cache selection switched off only during
     * the doQuery call.
     */
    @Override
    public void refresh() {
        GoogleMap gMap = getGoogleMap();
        clearMap(gMap);

        boolean isFilterReady = advancedMapControl.getServerSearchOptions().isFilterReady(null);
        if (!isFilterReady) {
            Timber.d("search filter is not ready");
            return;
        }
        if (gMap == null) {
            setVisibilityOverlay(GONE);
            refreshAfterCreated = true;
            return;
        }

        setCurrentMarker(null);
        DataSourceAdapter adapter = getDataSourceAdapter();
        if (adapter != null) {
            advancedMapControl.assignSearchFilter(adapter.getQuery());
            adapter.getQuery().setAllowSelectFromCache(false);
            adapter.doQuery();
            adapter.getQuery().setAllowSelectFromCache(true);
        }
    }

    /**
     * Also empties data, so every old marker id stops resolving to an item, even when there is no
     * map to clear.
     */
    protected void clearMap(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.clear();
        }
        data.clear();
    }

    /**
     * Camera fields stay at zero when the map does not exist yet; the selection and full-screen
     * state are always saved.
     */
    @Override
    public Serializable getState() {
        State state = new State();
        GoogleMap gMap = getGoogleMap();
        if (gMap != null) {
            CameraPosition cameraPosition = gMap.getCameraPosition();
            state.lat = cameraPosition.target.latitude;
            state.lon = cameraPosition.target.longitude;
            state.bearing = cameraPosition.bearing;
            state.tilt = cameraPosition.tilt;
            state.zoom = cameraPosition.zoom;
        }
        state.openedMarker = currentOpenedMarkerHash;
        state.screenState = saveScreenState();
        return state;
    }

    /**
     * Restores a state from getState: the camera now if the map exists, otherwise queued for the
     * next createMarker pass, plus the selected id and the full-screen layout. A null state is
     * ignored; a non-State value throws ClassCastException.
     */
    @Override
    public void loadState(Serializable inState) {
        State state = (State)inState;

        if (state != null) {
            final CameraPosition cameraPosition = new CameraPosition(new LatLng(state.lat, state.lon), state.zoom,
                    state.tilt, state.bearing);

            currentOpenedMarkerHash = state.openedMarker;

            if (getGoogleMap() != null) {
                moveCameraToPosition(cameraPosition);
            } else {
                afterMarkersCreation.add(new Runnable() {
                    public void run() {
                        moveCameraToPosition(cameraPosition);
                    }
                });
            }

            if (state.screenState != null) {
                restoreScreenState(state.screenState);
            }
        }
    }

    /**
     * Halts any camera animation in progress and then jumps to the position without animating; it
     * does nothing without a map.
     */
    private void moveCameraToPosition(CameraPosition position) {
        GoogleMap gMap = getGoogleMap();
        if (gMap == null) {
            return;
        }
        gMap.stopAnimation();
        gMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    protected void setVisibilityOverlay(int visibility) {
        overlay.setVisibility(visibility);
    }

    protected void setDrawCurrentAccuracyCircle(boolean drawCurrentAccuracyCircle) {
        this.drawCurrentAccuracyCircle = drawCurrentAccuracyCircle;
    }

    /**
     * Empty hook, called by createMarker after the current-position dot and before the item pins.
     */
    protected void doBeforeMarkerCreation() {
    }

    /**
     * Always 39 dp converted to pixels whatever the marker id, the same size used for pin images.
     */
    public int getMarkerHeightWithoutGap(@SuppressWarnings("unused") String markerId) {
        return Utils.getPixelsFromDp(getContext(), 39);
    }

    /**
     * Called by the map container once the map exists: it applies the stored map type, centres on
     * the current location, or else on a fixed point at zoom 5.5, and builds the data adapter. The
     * query has a page size of Integer.MAX_VALUE, so every matching item loads in one page; it is
     * not run here unless a refresh was asked for earlier.
     */
    @Override
    public void mapCreated(GoogleMap map) {
        map.setMapType(mapType);
        if (currentLoc != null) {
            LatLng loc = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLng(loc));
        } else {
            LatLng loc = new LatLng(48.3500, 31.1600);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 5.5f));
        }

        SelectDataQuery filterDataQuery = new SelectDataQuery();
        filterDataQuery.setDataSourceId(advancedMapControl.getDataSourceId());
        filterDataQuery.setParentDataSourceItem(parentDatasourceItem);
        advancedMapControl.assignSearchFilter(filterDataQuery);
        filterDataQuery.setPageSize(Integer.MAX_VALUE);
        DataSourceAdapter adapter = new DataSourceAdapter(filterDataQuery);
        adapter.setListener(this);
        setDataSourceAdapter(adapter);
        if (refreshAfterCreated) {
            refresh();
        }
    }

    /**
     * Tapping an open annotation opens the control's detail form for that marker's item; when the
     * detail control is not a UniversalForm the cast throws.
     */
    @Override
    public void onClickAnnotationView(Marker marker) {
        if (marker == null) {
            return;
        }
        String markerId = marker.getId();
        UniversalForm detailForm = (UniversalForm)config.getControlById(advancedMapControl.getDetailViewControlId());
        DatasourceItem item = data.get(markerId);

        showDetails(detailForm, item);
    }

    /**
     * A marker tap only updates the selection and the edit and delete buttons.
     */
    @Override
    public void onMarkerClick(Marker marker) {
        setCurrentMarker(marker);

    }
    
    /**
     * Delivered on the main thread by EventBus while the view is attached, since registration
     * happens in onAttachedToWindow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.UpdateLocation event) {
    	setCurrentLoc(event.location);
    }

    /**
     * Runs the configured annotation button action matching the clicked view, using the
     * annotation's form value; clicks with no matching action are ignored.
     */
    @Override
    public void onViewClick(SView view, SFormValue formValue) {
        SButtonActionFactory factory = new SButtonActionFactory();
        factory.setRequestor(requestor);
        factory.setParentView(this);
        factory.setButtons(advancedMapControl.getAnnotationControls());
        factory.setFormValue(formValue);
        Executor listener = factory.getListener(view);
        if (listener != null) {
            listener.execute();
        }
    }

    /**
     * Dispatches the toolbar buttons by view id; edit and delete read the marker that
     * setCurrentMarker stored in their tags.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottom_menu_button:
                clickBottomMenu();
                break;
            case R.id.delete:
                Marker marker = (Marker)view.getTag();
                deletePin(marker);
                break;
            case R.id.refresh:
                refresh();
                break;
            case R.id.share_button:
                shareMap();
                break;
            case R.id.btn_edit:
                marker = (Marker)view.getTag();
                editPin(marker);
                break;
            case R.id.list_button:
                openListView();
                break;
            case R.id.btn_add:
                addPin();
                break;
            case R.id.expand_to_full_screen_button:
                openFullscreen(view);
                break;
        }
    }

    /**
     * Opens the add form on a new empty item bound to this control's data source and parent item,
     * in add mode.
     */
    private void addPin() {
        SFormValue form = new SFormValue(advancedMapControl.getAddFormControlId());
        DatasourceItem item = DatasourceItem.createEmpty();
        item.setDataSourceId(advancedMapControl.getDataSourceId());
        item.setParentItem(parentDatasourceItem);
        form.setDatasourceItem(item);
        form.setMode(SFormValue.MODE_ADD);
        Bundle bundle = new Bundle();
        bundle.putString("parentControlId", advancedMapControl.getControlId());
        SnappiiApplication.getFormManager().pushForm(form, NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
    }

    /**
     * Asks for confirmation before removeMarker runs; with no marker selected it shows the
     * none-selected message instead.
     */
    private void deletePin(final Marker marker) {
        if (marker != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            // set dialog message
            alertDialogBuilder
                    .setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this item?"))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            removeMarker(marker);
                            dialog.cancel();
                        }
                    }).setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the edit form for the selected marker's item, or shows the none-selected message when
     * there is no selection.
     */
    private void editPin(Marker marker) {
        if (marker != null) {
            onItemEdit(data.get(marker.getId()));
        } else {
            Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Captures the visible map as a bitmap, writes it as a PNG to the screenshot file and offers
     * it to other apps through a send intent; a missing map shows the unavailable message.
     */
    private void shareMap() {
        final GoogleMap gMap = getGoogleMap();
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                try {
                    File file = ViewUtils.getScreenShotFile();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        snapshot.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.flush();
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");

                    // A content URI through the app's file provider: apps reject file URIs.
                    Uri uri = FileUtils.convertUriForFileProvider(getContext(), file);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    // The receiving app can read the content URI only with this read grant.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContext().startActivity(share);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), Utils.getLocalString("shareMapError", "The map could not be shared"),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        if (gMap == null) {
            showUnavailableMapMessage();
        } else {
            gMap.snapshot(callback);
        }
    }

    /**
     * Opens the control's list form; with no parent item an empty item is passed so the form still
     * gets a datasource item.
     */
    private void openListView() {
        String listRepresentationControlId = advancedMapControl.getListRepresentationControlId();
        SFormValue listFormValue = new SFormValue(listRepresentationControlId);

        DatasourceItem parentItem = parentDatasourceItem;
        if (parentItem == null) {
            parentItem = DatasourceItem.createEmpty();
        }
        listFormValue.setDatasourceItem(parentItem);
        SnappiiApplication.getFormManager().pushForm(listFormValue);
    }

    /**
     * Toggles the bottom menu and swaps the button image so the arrow points the way the next tap
     * will move the menu.
     */
    private void clickBottomMenu() {
        int imageId;
        if (bottomMenu.getVisibility() == VISIBLE) {
            bottomMenu.setVisibility(GONE);
            imageId = R.drawable.map_menu_up;
        } else {
            bottomMenu.setVisibility(VISIBLE);
            imageId = R.drawable.map_menu_down;
        }
        bottomMenuButton.setBackgroundResource(imageId);
    }

    /**
     * The button's tag holds the next operation: null on the first click counts as entering full
     * screen, and it is flipped after each call. Example: null gives true and enters, the tag
     * becomes false, and the next click leaves full screen.
     */
    private void openFullscreen(View view) {
        Boolean isFullscreenOperation = (Boolean)view.getTag();
        if (isFullscreenOperation == null) {
            isFullscreenOperation = true;
        }

        makeFullScreen(isFullscreenOperation);

        view.setTag(!isFullscreenOperation);
    }

    /**
     * Glide target that replaces a pin's default icon with a loaded bitmap of a fixed square size;
     * it holds the marker because the load finishes asynchronously.
     */
    private static class PinTarget extends SimpleTarget<Bitmap> {
        private Marker marker;

        PinTarget(int pixels, Marker marker) {
            super(pixels, pixels);
            this.marker = marker;
        }

        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
            // Skips markers hidden by the time the image arrives.
            if (marker != null && marker.isVisible()) {
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                } catch (IllegalArgumentException ignore) {
                    // icon could not be applied to this marker; keep the default one
                }
            }
        }
    }
}
