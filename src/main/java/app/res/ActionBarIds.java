/*
 * Exposes the action bar's generated resource id as a constant.
 */
package app.res;

import com.alsatro.R;

public abstract class ActionBarIds {
    public static final int actionBarId = R.id.action_bar;
}
