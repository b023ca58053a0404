// Part of the replacement for the app maker's permission library
// (snappii.store2phone.com.permissiondispatcher), which can't be had: asks Android runtime
// permissions and location-settings changes as RxJava 2 streams.
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;

/**
 * Asks through an RxPermissionDispatcherActivity. Each stream emits once, after the user answered
 * (or at once when nothing needs asking), and completes. Permissions that the manifest does not
 * declare are never asked and count as refused. Subscribe on the main thread.
 */
public class RxPermissionDispatcher {

    private final RxPermissionDispatcherActivity activity;

    public RxPermissionDispatcher(RxPermissionDispatcherActivity activity) {
        this.activity = activity;
    }

    /** Emits whether the permission is granted. */
    public Observable<Boolean> request(String permission) {
        return requestReport(permission).map(PermissionsReport::isAllPermissionsGranted);
    }

    /** Emits one report for all the permissions. */
    public Observable<PermissionsReport> requestReport(String... permissions) {
        return Observable.create(emitter -> {
            Set<String> declared = declaredPermissions();
            List<String> toAsk = new ArrayList<>();
            for (String permission : permissions) {
                if (declared.contains(permission) && !isGranted(permission)) {
                    toAsk.add(permission);
                }
            }
            if (toAsk.isEmpty()) {
                emitter.onNext(report(permissions, declared));
                emitter.onComplete();
                return;
            }
            int requestCode = activity.registerPermissionsCallback(() -> {
                emitter.onNext(report(permissions, declared));
                emitter.onComplete();
            });
            emitter.setCancellable(() -> activity.forget(requestCode));
            ActivityCompat.requestPermissions(activity, toAsk.toArray(new String[0]), requestCode);
        });
    }

    /** Emits one result per permission, in the order given. */
    public Observable<PermissionResult> requestPermissionResultEach(String... permissions) {
        return requestReport(permissions).flatMapIterable(PermissionsReport::results);
    }

    /**
     * Emits true when the location settings already fit, or when the user accepted the change that
     * the result offers; false otherwise.
     */
    public Observable<Boolean> requestLocationSettings(LocationSettingsResult locationSettingsResult) {
        return Observable.create(emitter -> {
            Status status = locationSettingsResult.getStatus();
            if (status.isSuccess() || !status.hasResolution()) {
                emitter.onNext(status.isSuccess());
                emitter.onComplete();
                return;
            }
            int requestCode = activity.registerResultCallback(resultCode -> {
                emitter.onNext(resultCode == Activity.RESULT_OK);
                emitter.onComplete();
            });
            emitter.setCancellable(() -> activity.forget(requestCode));
            try {
                status.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                activity.forget(requestCode);
                emitter.onNext(false);
                emitter.onComplete();
            }
        });
    }

    /** Whether Android would show a rationale for the permission, after an earlier refusal. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private PermissionsReport report(String[] permissions, Set<String> declared) {
        List<PermissionResult> results = new ArrayList<>();
        for (String permission : permissions) {
            boolean inManifest = declared.contains(permission);
            results.add(new PermissionResult(permission, inManifest, inManifest && isGranted(permission)));
        }
        return new PermissionsReport(results);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private Set<String> declaredPermissions() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                return new HashSet<>(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always found.
        }
        return new HashSet<>();
    }
}
