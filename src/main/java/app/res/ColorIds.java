/*
 * Exposes the generated resource ids of the primary, accent, text and background colors as
 * constants.
 */
package app.res;

import com.alsatro.R;

public abstract class ColorIds {
    public static final int colorPrimaryId = R.color.primary_color;
    public static final int colorAccentId = R.color.accent_color;
    public static final int colorTextId = R.color.text_color;
    public static final int colorBackgroundId = R.color.background_color;
}
