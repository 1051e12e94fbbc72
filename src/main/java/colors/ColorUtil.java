package colors;

import android.support.v4.graphics.ColorUtils;

/**
 * Color arithmetic, handed on to the support library's ColorUtils.
 */
public abstract class ColorUtil {

    /**
     * Returns the color with its alpha replaced by the given 0..255 value.
     */
    public static int withAlpha(int color, int alpha) {
        // The RGB part is kept, e.g. 0xFF336699 with alpha 0x80 gives 0x80336699. Alpha outside
        // 0..255 throws IllegalArgumentException.
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
