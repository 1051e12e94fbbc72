package geometry;

import app.layout.Segment;
import app.shape.LineShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.Vec2;
import curves.BezierCurve;

//--------------------------------------------------------------------------------------------------
// One edge of an outline: straight from start to end when control1 is null, else a cubic.
// The angles at the ends point outward, away from the edge's body.
public class Arc {

    /**
     * control1 and control2 are either both null or both set. Reverse, transform and the copy
     * constructor rely on that.
     */
    public Vec2 start, end, control1, control2;

    //----------------------------------------------------------------------------------------------
    // The points are copied, so transforming the arc leaves the shape it came from alone.
    public Arc(Vec2 start, Vec2 end) {
        this.start = new Vec2(start);
        this.end = new Vec2(end);
    }

    public Arc(LineShape line) {
        this(line.getStart(), line.getStop());
    }

    public Arc(BezierCurve curve) {
        this(curve.startPoint, curve.endPoint);
        control1 = new Vec2(curve.controlPoint1);
        control2 = new Vec2(curve.controlPoint2);
    }

    public Arc(Arc other) {
        this(other.start, other.end);
        // Only control1 is tested, since control2 is set together with it.
        if (other.control1 != null) {
            control1 = new Vec2(other.control1);
            control2 = new Vec2(other.control2);
        }
    }

    //----------------------------------------------------------------------------------------------
    // The stroke part of a segment; each control is the stroke point the given length along from
    // its end (or the far end when the segment is shorter), so the end angles follow the stroke.
    public Arc(Segment segment, RawLine line, float length) {
        this(segment.startPointOn(line), segment.endPointOn(line));
        int first = segment.getStartIndex();
        int last = segment.getEndIndex();
        // Walks forward to the first sample at least length along. With samples 2 apart and length
        // 5, that sample is first + 3. On a short segment the walk stops at last.
        int i = first;
        while (i < last && line.lengthBetween(i, first) < length) i++;
        control1 = line.getPointAt(i);
        i = last;
        while (i > first && line.lengthBetween(last, i) < length) i--;
        control2 = line.getPointAt(i);
    }

    //----------------------------------------------------------------------------------------------
    // A whole curve path, with the controls the given length in from each end.
    public Arc(SegmentPath path, float length) {
        this(path.getSegment(0).getStart(), path.getLastSegment().getStop());
        // The controls are copies, so moving the arc leaves the path unchanged.
        control1 = new Vec2(path.pointFromStart(length));
        control2 = new Vec2(path.pointFromEnd(length));
    }

    //----------------------------------------------------------------------------------------------
    // Distance from start to end.
    public double length() {
        // The chord only: a curved arc is longer than this.
        return start.distanceTo(end);
    }

    // Direction from start to end, in radians.
    public double angle() {
        return start.angleTo(end);
    }

    // Direction in which the arc leaves its start point, pointing away from the arc.
    public double startAngle() {
        // Measured from the control toward the start, so the angle points outward. For a straight
        // arc it is angle() turned half round.
        return (control1 != null ? control1 : end).angleTo(start);
    }

    // Direction in which the arc leaves its end point, pointing away from the arc.
    public double endAngle() {
        // For a straight arc this equals angle().
        return (control2 != null ? control2 : start).angleTo(end);
    }

    //----------------------------------------------------------------------------------------------
    // Reverses the arc in place and returns it.
    public Arc reverse() {
        Vec2 swap = start;
        start = end;
        end = swap;
        // The controls swap too, so control1 stays next to start. The new startAngle is the old
        // endAngle.
        swap = control1;
        control1 = control2;
        control2 = swap;
        return this;
    }

    public void transform(TransformMatrix matrix) {
        // The points are changed in place, not replaced.
        matrix.mapPointsInPlace(start, end);
        if (control1 != null) {
            matrix.mapPointsInPlace(control1, control2);
        }
    }

    //----------------------------------------------------------------------------------------------
    // The move, turn and uniform scale that carries this arc's end points onto the target's.
    public TransformMatrix alignTo(Arc target) {
        TransformMatrix matrix = new TransformMatrix();
        // A zero-length arc keeps scale 1 instead of dividing by zero. A length of 10 aligned to
        // 25 gives scale 2.5.
        float scale = length() > 0 ? (float) (target.length() / length()) : 1f;
        // Start goes to the origin, is scaled and turned about it, then moved to the target's
        // start, so the end lands on the target's end. Controls follow rigidly.
        matrix.setTranslation(-start.x, -start.y);
        matrix.postScale(scale, scale);
        // The angles are radians. postRotate is given degrees.
        matrix.postRotate((float) Math.toDegrees(target.angle() - angle()));
        matrix.postTranslate(target.start.x, target.start.y);
        return matrix;
    }
}
