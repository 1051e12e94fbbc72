package attrs;

import android.content.res.Resources;
import android.support.v4.content.res.ComplexColorCompat;

/**
 * A color read from an attribute: either a single color, or a color state list or gradient
 * inflated from a resource by the support library's ComplexColorCompat.
 */
public final class AngleSolution {

    /**
     * When complexColor is present, color is the default color read from it.
     */
    private final int color;
    private final ComplexColorCompat complexColor;

    private AngleSolution(int color, ComplexColorCompat complexColor) {
        this.color = color;
        this.complexColor = complexColor;
    }

    /**
     * A plain color has no state list or gradient behind it.
     */
    public static AngleSolution ofColor(int color) {
        return new AngleSolution(color, null);
    }

    /**
     * Returns null when the resource is missing or holds no color list or gradient.
     */
    public static AngleSolution inflate(Resources resources, int resId, Resources.Theme theme) {
        ComplexColorCompat complexColor = ComplexColorCompat.inflate(resources, resId, theme);
        if (complexColor == null) {
            return null;
        }
        // The default color is read once here and kept alongside the complex color.
        return new AngleSolution(complexColor.getColor(), complexColor);
    }
}
