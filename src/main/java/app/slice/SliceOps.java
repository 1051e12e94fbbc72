package app.slice;

import app.shape.Vec2;
import app.snap3.BaseLine;
import app.snap3.Connectable;
import app.snap3.ControlPoint;

import java.util.List;

/**
 * A candidate snap of an arc end to an edge joined at that end: the arc is bent so that it leaves
 * the end as the continuation of the edge. Candidates sort by the angle they correct, smallest first.
 */
public class SliceOps implements Comparable {
    private SliceState slice;
    private ControlPoint end;
    private Vec2 direction;
    private double score;

    private SliceOps(SliceState slice, ControlPoint end, Vec2 direction, double score) {
        this.slice = slice;
        this.end = end;
        this.direction = direction;
        this.score = score;
    }

    /**
     * Adds a candidate for each other line at the given end of the arc whose continuation is within
     * maxAngle of the arc's own direction there.
     */
    public static void collect(SliceState s, double maxAngle, ControlPoint end, List out) {
        // Null when end is not an end of the arc; no candidates are added then.
        Vec2 tangent = s.getPointPosition(end);
        if (tangent == null) return;
        for (Object o : end.copyConstraints()) {
            Connectable c = (Connectable) o;
            // Only straight lines other than the arc itself count.
            if (c == s || !(c instanceof BaseLine)) continue;
            Vec2 edge = ((BaseLine) c).getPointPosition(end);
            if (edge == null || edge.length() == 0) continue;
            // The edge's direction at end is reversed to give the way the arc must leave end to
            // continue the edge.
            Vec2 along = edge.clone().negateInPlace();
            double diff = tangent.angleBetween(along);
            // The test is strict, so a diff equal to maxAngle is dropped. The diff is also the
            // sort score.
            if (diff < maxAngle) out.add(new SliceOps(s, end, along, diff));
        }
    }

    /**
     * Moves the middle point of the arc onto the circle through both ends that is tangent to the
     * edge at this end.
     * @return false when the middle point may not go there
     */
    public boolean apply() {
        Vec2 p = end.position;
        Vec2 q = (end == slice.start ? slice.end : slice.start).position;
        Vec2 chord = q.minus(p);
        Vec2 m = p.midpoint(q);
        Vec2 n = direction.normalized().perpendicular();
        double side = n.dot(chord);
        Vec2 target;
        // When the chord runs almost along the direction, the circle would be a line, so the
        // middle point goes to the chord's midpoint.
        if (Math.abs(side) < 1e-6 * chord.length()) {
            target = m;
        } else {
            // center on the normal at p, as far from q as from p
            double r = chord.dot(chord) / (2 * side);
            Vec2 center = p.add(n.scale((float) r));
            Vec2 u = chord.perpendicular().normalized();
            // u is turned toward the direction so the middle lands on the arc that leaves p that
            // way, not on the opposite arc. In the example: u (0.71,-0.71), target about
            // (1.41,0.59).
            if (u.dot(direction) < 0) u.negateInPlace();
            target = center.add(u.scale((float) Math.abs(r)));
        }
        // A null handle means the middle point cannot move there; the arc is left unchanged.
        ControlPoint.Handle h = slice.origin.fitPoint(target);
        if (h == null) return false;
        h.applyToPoint();
        return true;
    }

    @Override
    public int compareTo(Object o) {
        // Smaller correction first. An argument that is not a SliceOps throws ClassCastException.
        return Double.compare(score, ((SliceOps) o).score);
    }
}
