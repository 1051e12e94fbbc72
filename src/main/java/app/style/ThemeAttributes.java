/*
 * Reads a colour state list or a drawable from a styled attribute array, trying the app's resource
 * loader before the array's own lookup.
 */
package app.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import app.resources.AppCompatResources;

public abstract class ThemeAttributes {

    /**
     * Uses the loader only when the attribute holds a nonzero resource id and loading returns
     * non-null. Otherwise it falls back to getColorStateList, which returns null for an attribute
     * that isn't set.
     */
    public static ColorStateList readColorStateList(
            Context context, TypedArray attrs, int position) {
        if (attrs.hasValue(position)) {
            int resId = attrs.getResourceId(position, 0);
            if (resId != 0) {
                ColorStateList colors = AppCompatResources.loadColorStateList(context, resId);
                if (colors != null) return colors;
            }
        }
        return attrs.getColorStateList(position);
    }

    /**
     * Follows the same fallback order as readColorStateList, but for drawables.
     */
    public static Drawable readDrawable(
            Context context, TypedArray attrs, int position) {
        if (attrs.hasValue(position)) {
            int resId = attrs.getResourceId(position, 0);
            if (resId != 0) {
                Drawable drawable = AppCompatResources.loadDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return attrs.getDrawable(position);
    }

}
