/*
 * Exposes the generated resource id of the styled line label style as a constant.
 */
package app.res;

import com.alsatro.R;

public abstract class StyleIds {
    public static final int stringLabelId = R.style.styled_line_label;
}
