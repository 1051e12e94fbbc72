/*
 * Checks the end angles, length, reversal and alignment of an Arc between two points, with and
 * without control points.
 */
package geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.shape.Vec2;

@RunWith(RobolectricTestRunner.class)
public class ArcTest {

    @Test
    public void endAnglesPointAwayFromTheArcAndFollowTheControls() {
        Arc straight = new Arc(new Vec2(0, 0), new Vec2(10, 0));
        // With no controls, the start angle points from the end back past the start, which is ±π
        // for a segment along +x (hence abs). The end angle points onward, which is 0.
        assertEquals(Math.PI, Math.abs(straight.startAngle()), 1e-6);
        assertEquals(0, straight.endAngle(), 1e-6);
        assertEquals(10, straight.length(), 1e-6);

        // a cubic leaving (0,0) upwards and arriving at (10,0) from above
        Arc curve = new Arc(new Vec2(0, 0), new Vec2(10, 0));
        curve.control1 = new Vec2(0, 5);
        curve.control2 = new Vec2(10, 5);
        // With controls, the end directions come from them. At the start, the direction from
        // control1 (0,5) to (0,0) is (0,-5), and atan2 gives -π/2. At the end, the direction from
        // control2 (10,5) to (10,0) gives -π/2 too.
        assertEquals(-Math.PI / 2, curve.startAngle(), 1e-6);
        assertEquals(-Math.PI / 2, curve.endAngle(), 1e-6);

        // reversing swaps the ends and the controls together
        assertEquals(new Vec2(10, 0), curve.reverse().start);
        // curve itself now has control1 at (10,5), so reverse changes the arc in place as well as
        // returning it.
        assertEquals(new Vec2(10, 5), curve.control1);
        // After reversal the chord runs from (10,0) to (0,0), so the angle is ±π.
        assertEquals(Math.PI, Math.abs(curve.angle()), 1e-6);
    }

    @Test
    public void alignToCarriesPointsAlongWithTheArc() {
        Arc cached = new Arc(new Vec2(0, 0), new Vec2(10, 0));
        Arc line = new Arc(new Vec2(5, 5), new Vec2(5, 25));
        // The matrix maps the chord (0,0)-(10,0), length 10, onto (5,5)-(5,25), length 20. It
        // rotates a quarter turn, scales by 2 and translates by (5,5). For (5,2), the rotation
        // gives (-2,5), the scaling gives (-4,10), and the translation gives (1,15).
        TransformMatrix move = cached.alignTo(line);
        Vec2 peak = new Vec2(5, 2);
        move.mapPointsInPlace(peak);
        // turned a quarter, doubled, and moved onto the line
        assertEquals(1, peak.x, 1e-4);
        assertEquals(15, peak.y, 1e-4);

        // Applying the same matrix to the arc carries its end (10,0) to (0,20)+(5,5) = (5,25).
        cached.transform(move);
        assertEquals(new Vec2(5, 25), cached.end);
    }
}
