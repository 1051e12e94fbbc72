/*
 * Sets an accessibility record's maximum horizontal and vertical scroll offsets only on API level
 * 15 and above; on older releases each call does nothing.
 */
package compat;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordCompat {

    public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        if (Build.VERSION.SDK_INT >= 15) {
            record.setMaxScrollX(maxScrollX);
        }
    }

    public static void setMaxScrollY(AccessibilityRecord record, int maxScrolllY) {
        if (Build.VERSION.SDK_INT >= 15) {
            record.setMaxScrollY(maxScrolllY);
        }
    }


}
