// Part of the replacement for the app maker's permission library
// (snappii.store2phone.com.permissiondispatcher), which can't be had: the answer for several
// permissions asked together.
package snappii.store2phone.com.permissiondispatcher;

import java.util.ArrayList;
import java.util.List;

/** The results of one request for several permissions. */
public class PermissionsReport {

    private final List<PermissionResult> results;

    PermissionsReport(List<PermissionResult> results) {
        this.results = results;
    }

    List<PermissionResult> results() {
        return results;
    }

    public boolean isAllPermissionsContainsInManifest() {
        for (PermissionResult result : results) {
            if (!result.isContainsInManifest()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAllPermissionsGranted() {
        for (PermissionResult result : results) {
            if (!result.isGranted()) {
                return false;
            }
        }
        return true;
    }

    /** The declared permissions that the user refused. */
    public Iterable<String> getDangerousPermissionName() {
        List<String> names = new ArrayList<>();
        for (PermissionResult result : results) {
            if (result.isContainsInManifest() && !result.isGranted()) {
                names.add(result.name);
            }
        }
        return names;
    }
}
