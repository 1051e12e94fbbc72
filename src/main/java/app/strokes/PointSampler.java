/*
 * Thins raw touch samples. The first sample is kept, and a later one is dropped when it is both
 * close to the last kept point and slow. dirtyRect grows to cover each kept point.
 */
package app.strokes;

import android.graphics.Rect;

import app.shape.RawLine;
import app.shape.Vec2;
import geometry.ShapeGroupUtil;

class PointSampler {
    /**
     * Union of all kept points, grown by ShapeGroupUtil.expandRectToPoints; it is null until the
     * first sample.
     */
    Rect dirtyRect;
    private float lastX;
    private float lastY;
    float minX;
    float minY;
    float maxX;
    float maxY;
    float tempX;
    float tempY;
    private long lastTimestamp;
    private RawLine listener;

    public PointSampler(RawLine listener) {
        this.lastX = Float.NaN;
        this.lastY = Float.NaN;
        this.minX = Float.NaN;
        this.minY = Float.NaN;
        this.maxX = Float.NaN;
        this.maxY = Float.NaN;
        this.tempX = Float.NaN;
        this.tempY = Float.NaN;
        this.lastTimestamp = 0L;
        this.dirtyRect = null;
        this.listener = listener;
    }

    // returns the new point, or null when it is too close to the last accepted one
    Vec2 sample(float rawX, float rawY, long time) {
        Vec2 newPoint = null;
        Rect newRect = null;
        // With no earlier point, this sample is kept unconditionally and sets the time base.
        if (Float.isNaN(this.lastX) || Float.isNaN(this.lastY)) {
            this.lastX = rawX;
            this.lastY = rawY;
            this.lastTimestamp = time;
            newPoint = new Vec2(rawX, rawY);
            newRect = ShapeGroupUtil.expandRectToPoints(this.dirtyRect, newPoint);
        } else {
            float timeDelta = time - this.lastTimestamp;
            float velX = (rawX - this.lastX) / timeDelta;
            float velY = (rawY - this.lastY) / timeDelta;
            // A sample is dropped only when both per-axis moves are under 2 and both velocities
            // are under 10. For example, with the last point at (0, 0), a new point (1, 1) after 1
            // ms has velocity 1 and is dropped, while (3, 0) is kept.
            if (velX < 10.0F && velY < 10.0F && Math.abs(rawX - this.lastX) < 2.0F && Math.abs(rawY - this.lastY) < 2.0F) {
                return null;
            }

            this.lastX = rawX;
            this.lastY = rawY;
            newPoint = new Vec2(rawX, rawY);
            newRect = ShapeGroupUtil.expandRectToPoints(this.dirtyRect, newPoint);
        }

        this.dirtyRect = newRect;
        return newPoint;
    }
}
