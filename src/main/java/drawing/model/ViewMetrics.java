/*
 * Reports view size, density, scale, and converts values to pixels.
 */
package drawing.model;

public interface ViewMetrics {
    int getWidth();

    int getHeight();

    float toPixels(float value);

    float getDensity();

    float getScaledDensity();

    float getScale();
}
