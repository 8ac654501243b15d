/*
 * Tracks one runtime-permission request at a time in a static pendingRequest: request() creates it
 * and replaces any earlier one, and checkAndRequest either runs onGranted at once or asks the
 * system with the shared requestCode. The activity must forward its onRequestPermissionsResult
 * here. That method removes each granted permission from the request's pending set, runs onGranted
 * when none remain and onDenied otherwise, then clears the pending request.
 */
package lib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashSet;

public class PermissionManager {

    public static final String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    /**
     * Public and mutable; results are matched against its current value.
     */
    public static int requestCode = 10001;

    private static PermissionManager instance = null;
    private static PermissionRequest pendingRequest = null;

    public static PermissionManager getInstance() {
        if (instance == null) instance = new PermissionManager();
        return instance;
    }

    public synchronized PermissionManager.PermissionRequest request(String[] permissions) {
        return pendingRequest = new PermissionManager.PermissionRequest(permissions);
    }

    // Returns true when result belonged to this instance.
    public synchronized boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PermissionManager.requestCode && pendingRequest != null) {
            // For empty arrays onCancelled runs, and onDenied then also runs below unless the
            // pending set was already empty.
            if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
                try { pendingRequest.onCancelled.run(); } catch (Throwable t) {}
            }
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) pendingRequest.pendingPermissions.remove(permissions[i]);
            }
            boolean granted = pendingRequest.pendingPermissions.isEmpty();
            // Handler exceptions, including one from a handler never set, are swallowed.
            try { (granted ? pendingRequest.onGranted : pendingRequest.onDenied).run(); } catch (Throwable t) {}
            pendingRequest = null;
            return true;
        }
        return false;
    }

    public static class PermissionRequest {
        Runnable onGranted;
        Runnable onDenied;
        Runnable onCancelled;
        /**
         * A set, so duplicate permission names count once.
         */
        HashSet<String> pendingPermissions = new HashSet();
        String[] permissions;

        protected PermissionRequest(String[] permissions) {
            this.permissions = permissions;
            for (int i = 0; i < this.permissions.length; i++) {
                pendingPermissions.add(this.permissions[i]);
            }
        }

        public PermissionRequest setOnGranted(Runnable onGrantedHandler) {
            this.onGranted = onGrantedHandler;
            return this;
        }

        // Runs onGranted if all permissions are held, otherwise requests them.
        public boolean checkAndRequest(Activity activity) {
            if (hasPermissions(activity)) {
                onGranted.run();
                // No system result will follow, so the request is cleared here.
                pendingRequest = null;
                return true;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) activity.requestPermissions(permissions, requestCode);
            return false;
        }

        public boolean hasPermissions(Activity activity) {
            // Below Android 6.0 permissions are granted at install, so this reports true.
            if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            for (int i = 0; i < permissions.length; i++) {
                if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) return false;
            }
            return true;
        }
    }

}
