// Part of the replacement for the app maker's permission library
// (snappii.store2phone.com.permissiondispatcher), which can't be had: the activity that hands
// permission answers and settings-resolution results to RxPermissionDispatcher.
package snappii.store2phone.com.permissiondispatcher;

import android.content.Intent;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of activities that RxPermissionDispatcher asks through. Its request codes lie in
 * 0xFF00-0xFFFF.
 */
public abstract class RxPermissionDispatcherActivity extends AppCompatActivity {

    /** Receives the answer to one permission request. */
    interface PermissionsCallback {
        void onAnswer();
    }

    /** Receives the result code of one started resolution. */
    interface ResultCallback {
        void onResult(int resultCode);
    }

    private static final int FIRST_REQUEST_CODE = 0xFF00;
    private static final int REQUEST_CODES = 0x100;

    private final SparseArray<PermissionsCallback> permissionCallbacks = new SparseArray<>();
    private final SparseArray<ResultCallback> resultCallbacks = new SparseArray<>();
    private int requestCount;

    int registerPermissionsCallback(PermissionsCallback callback) {
        int requestCode = nextRequestCode();
        permissionCallbacks.put(requestCode, callback);
        return requestCode;
    }

    int registerResultCallback(ResultCallback callback) {
        int requestCode = nextRequestCode();
        resultCallbacks.put(requestCode, callback);
        return requestCode;
    }

    void forget(int requestCode) {
        permissionCallbacks.remove(requestCode);
        resultCallbacks.remove(requestCode);
    }

    private int nextRequestCode() {
        return FIRST_REQUEST_CODE + (requestCount++ % REQUEST_CODES);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsCallback callback = permissionCallbacks.get(requestCode);
        if (callback != null) {
            permissionCallbacks.remove(requestCode);
            callback.onAnswer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            callback.onResult(resultCode);
        }
    }
}
