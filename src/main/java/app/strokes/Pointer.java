/*
 * Holds one pointer's id and its timed samples; clone builds a new array with a TimedPoint copy of
 * each sample.
 */
package app.strokes;

// A single pointer and its sampled points
public class Pointer {
    public int pointerId;
    public TimedPoint[] points;
    
    @Override
    protected Pointer clone() {
        Pointer p = new Pointer();
        p.pointerId = pointerId;
        p.points = new TimedPoint[points.length];
        for (int i = 0; i < points.length; i++) {
          p.points[i] = new TimedPoint(points[i]);  
        }
        return p;
    }
}
