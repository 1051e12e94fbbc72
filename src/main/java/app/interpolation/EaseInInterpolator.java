package app.interpolation;

import android.support.v4.view.animation.FastOutLinearInInterpolator;

/**
 * Ease curve that starts slowly and ends at full speed, handed on to the support library's FastOutLinearInInterpolator.
 */
public class EaseInInterpolator extends FastOutLinearInInterpolator {
}
