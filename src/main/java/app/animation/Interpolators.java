/*
 * Shared time interpolators for animation code to reuse. Each field is built once when the class
 * loads, so callers never allocate their own.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.interpolation.EaseOutInterpolator;

public abstract class Interpolators {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator easeInOutInterpolator = new  app.interpolation.EaseInOutInterpolator();
    public static final TimeInterpolator easeInInterpolator = new app.interpolation.EaseInInterpolator();
    public static final TimeInterpolator easeOutInterpolator = new  EaseOutInterpolator();

    /**
     * Uses the platform decelerate curve, while the eased curves above come from the app's own
     * interpolation package.
     */
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
