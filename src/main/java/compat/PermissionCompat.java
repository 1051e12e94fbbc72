package compat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission check, handed on to the support library's ContextCompat.
 */
public abstract class PermissionCompat {

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Asked afresh on each call, since the user may revoke a permission while the app runs.
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
