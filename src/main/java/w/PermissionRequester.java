/*
 * Forwards to Activity.requestPermissions; the request code comes back with the answers, so the
 * activity can tell requests apart.
 */
package w;

import android.app.Activity;

/** Asks for runtime permissions; the answer arrives in onRequestPermissionsResult. */
public final class PermissionRequester {
    private PermissionRequester() {}

    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
