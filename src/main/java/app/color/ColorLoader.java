package app.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;

/**
 * Loads a color or color state list resource, handed on to the support library's ContextCompat.
 */
public abstract class ColorLoader {

    /**
     * Works for a plain color resource too, which comes back as a one-color list.
     */
    public static ColorStateList load(Context context, int resource) {
        return ContextCompat.getColorStateList(context, resource);
    }
}
