/*
 * Checks that trimming a cubic Bezier curve to the parameter range 0.25 to 0.75 keeps points of
 * the original curve, and that a nearest-point search lands on the expected spot.
 */
package curves;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.shape.Vec2;

@RunWith(RobolectricTestRunner.class)
public class BezierCurveTest {

    @Test
    public void trimmedCurveKeepsTheShapeAndNearestPointFindsIt() {
        BezierCurve curve = new BezierCurve(new Vec2[] { new Vec2(0, 0), new Vec2(0, 10),
                new Vec2(10, 10), new Vec2(10, 0) }, null);
        BezierCurve part = curve.trimCurve(0.25f, 0.75f);
        assertEquals(curve.pointAt(0.25f).distanceTo(part.getStart()), 0, 1e-4);
        assertEquals(curve.pointAt(0.75f).distanceTo(part.getStop()), 0, 1e-4);
        assertEquals(curve.pointAt(0.5f).distanceTo(part.pointAt(0.5f)), 0, 1e-4);

        // The curve's point at t=0.5 is 0.375*(0,10)+0.375*(10,10)+0.125*(10,0) = (5, 7.5),
        // directly below the query point (5,20).
        Vec2 near = curve.nearestPoint(new Vec2(5, 20), 0.01f);
        assertEquals(5, near.x, 0.1);
        assertEquals(7.5, near.y, 0.1);
    }
}
