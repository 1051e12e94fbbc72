package app.interpolation;

import android.support.v4.view.animation.FastOutSlowInInterpolator;

/**
 * Ease curve that starts slowly, speeds up and ends slowly, handed on to the support library's FastOutSlowInInterpolator.
 */
public class EaseInOutInterpolator extends FastOutSlowInInterpolator {
}
