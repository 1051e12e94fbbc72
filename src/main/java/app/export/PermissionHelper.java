/*
 * Checks and requests the write-external-storage permission and routes the outcome to a single
 * pending callback. If the permission is already granted, the callback runs at once with true.
 * Otherwise the callback is stored, a rationale toast may show, and the system request is made
 * with request code 8888. The outcome is not read here. setPermissionResult stores it, and
 * deliverResult then hands it to the pending callback and resets that callback to a no-op, so the
 * two must be called in that order.
 */
package app.export;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.alsatro.R;

import compat.PermissionCompat;
import dialogs.StoragePermissionDialog;

public abstract class PermissionHelper {

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * Placeholder used when no caller is waiting, so deliverResult has something to call.
     */
    private static PermissionCallback noOpCallback = new PermissionCallback() {
        @Override
        public void onResult(boolean granted) {
        }
    };

    private static PermissionCallback pendingCallback = noOpCallback;
    /**
     * Starts false, so deliverResult before any setPermissionResult reports denied. It is not
     * reset after delivery, so a later deliverResult without a fresh set repeats the old value.
     */
    private static boolean permissionResult = false;

    public static void requestStoragePermission(FragmentActivity activity) {
        requestStoragePermission(activity, noOpCallback);
    }

    public static void requestStoragePermission(FragmentActivity activity, PermissionCallback callback) {
        int writePermissionGranted = PermissionCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermissionGranted == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        // Only one request waits at a time; a second call before deliverResult replaces the first
        // callback, which is then not called.
        pendingCallback = callback;

        // Android returns true when the user denied the permission before without choosing not to
        // be asked again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(activity, activity.getString(R.string.request_permission_reason), Toast.LENGTH_LONG).show();
        }

        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                8888);
    }

    public static boolean hasStoragePermission(FragmentActivity activity) {
        int hasPermission = PermissionCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }

    public static void setPermissionResult(boolean result) {
        permissionResult = result;
    }

    public static void deliverResult() {
        pendingCallback.onResult(permissionResult);
        pendingCallback = noOpCallback;
    }

    /**
     * The share dialog calls this instead of exporting when storage permission is missing.
     */
    public static void showExportDialog(FragmentActivity activity) {
        StoragePermissionDialog dialog = new StoragePermissionDialog();
        dialog.show(activity.getSupportFragmentManager(), "export");
    }
}
