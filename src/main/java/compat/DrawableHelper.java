/*
 * Stateless pass-throughs for a drawable's mirroring, hotspot, state-jump and tint calls, so
 * callers need no platform-version checks; each result or effect is that of the matching
 * DrawableCompat call.
 */
package compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Drawable calls that differ between platform versions, each handed on to the support library's
 * DrawableCompat.
 */
public abstract class DrawableHelper {

    public static boolean isAutoMirrored(Drawable drawable) {
        return DrawableCompat.isAutoMirrored(drawable);
    }

    /**
     * Ends any running state-change animation so the drawable shows its current state at once.
     */
    public static void jumpToCurrentState(Drawable drawable) {
        DrawableCompat.jumpToCurrentState(drawable);
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        DrawableCompat.setAutoMirrored(drawable, mirrored);
    }

    /**
     * x and y are in the same coordinates as the drawable's bounds, as with Drawable.setHotspot.
     */
    public static void setHotspot(Drawable drawable, float x, float y) {
        DrawableCompat.setHotspot(drawable, x, y);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(drawable, left, top, right, bottom);
    }

    /**
     * tint is a packed ARGB color int, not a resource id.
     */
    public static void setTint(Drawable drawable, int tint) {
        DrawableCompat.setTint(drawable, tint);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        DrawableCompat.setTintList(drawable, tint);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
        DrawableCompat.setTintMode(drawable, mode);
    }
}
