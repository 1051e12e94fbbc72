/*
 * A touch event: a MotionEvent action code in type plus pointers, each holding TimedPoint samples.
 * applyTo maps every point of every pointer through a matrix in place; TouchManager calls it
 * before dispatch, so handlers see transformed coordinates.
 */
package app.strokes;

import android.view.MotionEvent;

import geometry.TransformMatrix;

public class TouchEvent {
    public int type;
    public Pointer[] pointers;

    @Override
    protected TouchEvent clone() {
        // The type is copied into the clone.
        TouchEvent e = new TouchEvent();
        e.type = this.type;
        e.pointers = new Pointer[this.pointers.length];

        for(int i = 0; i < this.pointers.length; ++i) {
            e.pointers[i] = this.pointers[i].clone();
        }

        return e;
    }

    /**
     * Time and position come from the first sample of the first pointer, so pointers and that
     * pointer's points must be non-empty.
     */
    public long time() {
        return this.pointers[0].points[0].time;
    }

    public float x() {
        return this.pointers[0].points[0].x;
    }

    public float y() {
        return this.pointers[0].points[0].y;
    }

    public boolean isPointerDown() {
        return this.type == MotionEvent.ACTION_POINTER_DOWN;
    }

    public boolean isDown() {
        return this.type == MotionEvent.ACTION_DOWN;
    }

    public boolean isUp() {
        return this.type == MotionEvent.ACTION_UP;
    }

    public void applyTo(TransformMatrix matrix) {
        Pointer[] pointers = this.pointers;
        int count = pointers.length;

        for(int i = 0; i < count; ++i) {
            Pointer ptr = pointers[i];
            matrix.mapPointsInPlace(ptr.points);
        }

    }
}
