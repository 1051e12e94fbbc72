package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for an obfuscated support-library name that no registry serves: the permission calls
 * of ActivityCompat, each handing on to the real android.support.v4.app.ActivityCompat.
 */
public final class c_2 {

    private c_2() {
    }

    /** ActivityCompat.requestPermissions under its obfuscated name. */
    public static void h(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** ActivityCompat.shouldShowRequestPermissionRationale under its obfuscated name. */
    public static boolean i(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
