package app.interpolation;

import android.support.v4.view.animation.LinearOutSlowInInterpolator;

/**
 * Ease curve that starts at full speed and ends slowly, handed on to the support library's LinearOutSlowInInterpolator.
 */
public class EaseOutInterpolator extends LinearOutSlowInInterpolator {
}
