/*
 * Exposes the generated resource id of the styled text padding dimension.
 */
package app.res;

import com.alsatro.R;

public abstract class DimenIds {
    public static final int dimenPaddingId = R.dimen.styled_text_padding;
}
