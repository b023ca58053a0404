// Part of the replacement for the app maker's permission library
// (snappii.store2phone.com.permissiondispatcher), which can't be had: the answer for one
// permission.
package snappii.store2phone.com.permissiondispatcher;

/** Whether one permission is declared in the app's manifest and granted. */
public class PermissionResult {

    final String name;
    private final boolean containsInManifest;
    private final boolean granted;

    PermissionResult(String name, boolean containsInManifest, boolean granted) {
        this.name = name;
        this.containsInManifest = containsInManifest;
        this.granted = granted;
    }

    public boolean isContainsInManifest() {
        return containsInManifest;
    }

    public boolean isGranted() {
        return granted;
    }
}
