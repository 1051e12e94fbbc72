package util;

import android.graphics.RectF;

import geom.Bounds;

/**
 * Conversions between the app's rectangles and the graphics ones.
 */
public abstract class RectUtils {

    public static RectF toRectF(Bounds bounds) {
        // Copied edge for edge without sorting, so inverted bounds stay inverted.
        return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
}
