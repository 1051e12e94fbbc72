/*
 * A Vec2 with a timestamp and a saved drag position; copying keeps the time but not dragX and
 * dragY.
 */
package app.strokes;

import app.shape.Vec2;

public class TimedPoint extends Vec2 {
    public long time;
    public float dragX;
    public float dragY;

    public void saveDrag() {
        this.dragX = this.x;
        this.dragY = this.y;
    }

    public TimedPoint() {
    }

    TimedPoint(TimedPoint other) {
        super(other);
        this.time = other.time;
    }
}
