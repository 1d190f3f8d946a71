/*
 * Forwards to Context.checkSelfPermission for one permission name and returns its granted or
 * denied constant.
 */
package x;

import android.content.Context;

/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
public final class PermissionChecker {
    private PermissionChecker() {}

    public static int check(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
