/*
 * Exercises the constraint labels that shapes carry: a ControlLine for a LineShape and a
 * Connectable for an Ellipse, built directly without an activity. A moved shape leaves its label
 * unsatisfied until resetToDefault or updateCurve brings label and shape back into agreement; a
 * ControlPoint shared by two lines moves both once refreshed; a free point joins a line's middle
 * only when it lies on the line; a snapshot puts a label's stored geometry back.
 */
package app.snap3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ellipse.Ellipse;
import app.shape.LineShape;
import app.shape.Vec2;
import geometry.TransformMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectableTest {

    private static LineShape line(float x1, float y1, float x2, float y2) {
        return new LineShape(new Vec2(x1, y1), new Vec2(x2, y2), null, null);
    }

    @Test
    public void pointsFollowTheirMovedShape() {
        LineShape shape = line(0, 0, 10, 0);
        ControlLine label = shape.getLabel();
        TransformMatrix move = new TransformMatrix();
        move.setTranslation(5, 5);
        shape.applyTransform(move);
        // The label still holds the old points, so it no longer matches the moved line.
        assertFalse(label.isSatisfied());

        label.resetToDefault();
        assertTrue(label.start.isNear(new Vec2(5, 5), 0.01));
        assertTrue(label.end.isNear(new Vec2(15, 5), 0.01));
        assertTrue(label.isSatisfied());
    }

    @Test
    public void anEndOnAPointJoinsItAndMovesBothLines() {
        LineShape a = line(0, 0, 10, 0);
        LineShape b = line(10, 0, 10, 10);
        ControlPoint joint = a.getLabel().end;
        assertTrue(joint.connect(b.getLabel(), null));
        assertSame(joint, b.getLabel().start);
        // After the join the one point is used by both lines and counts two constraints.
        assertEquals(2, joint.constraintCount());

        joint.moveTo(new Vec2(12, 2));
        // moveTo alone changes only the point; refreshAll writes it into both lines, while b's far
        // end stays at (10,10).
        joint.refreshAll();
        assertEquals(new Vec2(12, 2), a.getStop());
        assertEquals(new Vec2(12, 2), b.getStart());
        assertEquals(new Vec2(10, 10), b.getStop());
    }

    @Test
    public void onlyAPointOnTheLineJoinsItsMiddle() {
        ControlLine label = line(0, 0, 10, 0).getLabel();
        // (5,3) lies 3 off the line y=0 and is refused; (5,0) lies on it and is accepted.
        assertFalse(new ControlPoint(new Vec2(5, 3)).connect(label, null));
        ControlPoint onLine = new ControlPoint(new Vec2(5, 0));
        assertTrue(onLine.connect(label, null));
        assertTrue(label.contains(onLine));
        assertFalse(label.isBlocking(onLine));
        // A point joined along the middle does not block, but the line's own end point does.
        assertTrue(label.isBlocking(label.start));
    }

    @Test
    public void snapshotRestoresTheShape() {
        Ellipse ellipse = new Ellipse(new Vec2(50, 50), new Vec2(20, 0), new Vec2(0, 10));
        Connectable label = ellipse.getLabel();
        Connectable.Snapshot snapshot = label.snapshot();
        ellipse.setPoints(new Vec2(30, 0), new Vec2(0, 15), new Vec2(80, 60));
        label.update();
        assertTrue(label.isSatisfied());

        // The restored state differs from the ellipse as setPoints left it, so the label is
        // unsatisfied until updateCurve writes the centre (50,50) and radius (20,0) back into the
        // ellipse.
        snapshot.apply();
        assertSame(label, snapshot.getConnectable());
        assertFalse(label.isSatisfied());
        label.updateCurve();
        assertTrue(ellipse.getCenter().isWithin(new Vec2(50, 50), 0.01));
        assertTrue(ellipse.getRadiusA().isWithin(new Vec2(20, 0), 0.01));
        assertTrue(label.isSatisfied());
    }
}
