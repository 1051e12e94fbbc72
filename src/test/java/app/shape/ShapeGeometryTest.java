/*
 * Tests the geometry and grouping of shapes under Robolectric with native graphics: moving and
 * turning lines and ellipses, finding an ellipse's quarter under a point, polygon hit tests,
 * moving a shape between groups, undoing a split of a nested composite, and keeping a copied dot
 * apart from its original. Each test builds its own shapes, so no state passes between tests.
 */
package app.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.ellipse.Ellipse;
import app.shape2.PointNode;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;
import app.shape2.SimpleComposite;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeGeometryTest {

    @Test
    public void translateAndRotateMoveTheShapesPoints() {
        LineShape line = new LineShape(new Vec2(0, 0), new Vec2(10, 0), null, null);
        line.translate(5, 5);
        assertEquals(new Vec2(5, 5), line.getStart());
        assertEquals(new Vec2(15, 5), line.getStop());
        // The stop sits at offset (10, 0) from the pivot (5, 5), and a 90 degree turn makes that
        // offset (0, 10), so the stop lands at (5, 15).
        line.rotate(90, 5, 5);
        assertEquals(new Vec2(5, 15), line.getStop());
        // the graph node at the end follows the line
        assertEquals(new Vec2(5, 15), ((PointNode) line.nodes.get(1)).getPosition());

        // the center moves, the radii are directions and stay as they are
        Ellipse ellipse = new Ellipse(new Vec2(0, 0), new Vec2(0, 10), new Vec2(20, 0));
        ellipse.translate(3, 4);
        assertEquals(new Vec2(3, 4), ellipse.getCenter());
        assertEquals(new Vec2(0, 10), ellipse.getRadiusA());
        // The start is the centre minus radius A: (3, 4) - (0, 10) = (3, -6).
        assertEquals(new Vec2(3, -6), ellipse.getStart());
    }

    @Test
    public void anEllipseFindsTheQuarterUnderAPointAlsoAfterItMoves() {
        Ellipse ellipse = new Ellipse(new Vec2(0, 0), new Vec2(0, 10), new Vec2(20, 0));
        // right of the centre and above it: the quarter from the top end to the right end
        assertEquals(new Vec2(0, -10), ellipse.getSegmentAt(new Vec2(14, -7)).getStart());
        // The point (14, 7) lies below the centre, so its quarter begins at the right end, which
        // is the centre plus radius B: (0, 0) + (20, 0).
        assertEquals(new Vec2(20, 0), ellipse.getSegmentAt(new Vec2(14, 7)).getStart());
        ellipse.translate(0, 20);
        // With the centre now at (0, 20), the point (14, 13) is above and to the right, so the
        // quarter starts at the top end (0, 20) - (0, 10) = (0, 10).
        assertEquals(new Vec2(0, 10), ellipse.getSegmentAt(new Vec2(14, 13)).getStart());
    }

    @Test
    public void polygonHitTestCoversItsInsideOnly() {
        PolygonShape square = new PolygonShape(new Vec2[] { new Vec2(0, 0), new Vec2(10, 0),
                new Vec2(10, 10), new Vec2(0, 10) });
        assertTrue(square.containsPoint(new Vec2(3, 3), 0));
        assertTrue(square.containsPoint(new Vec2(8, 6), 0));
        // These three points lie outside the square: to its right, above it, and past its far
        // corner.
        assertFalse(square.containsPoint(new Vec2(15, 5), 0));
        assertFalse(square.containsPoint(new Vec2(5, -3), 0));
        assertFalse(square.containsPoint(new Vec2(12, 12), 0));
    }

    @Test
    public void addingToAGroupTakesTheShapeOutOfItsOldGroup() {
        GroupShape first = new GroupShape();
        GroupShape second = new GroupShape();
        LineShape line = new LineShape(new Vec2(0, 0), new Vec2(10, 0), null, null);
        first.addShape(line);
        // No remove call comes between the two adds, so the second add alone must take the line
        // out of the first group.
        second.addShape(line);
        assertFalse(first.getChildren2().contains(line));
        assertTrue(second.getChildren2().contains(line));
        assertSame(second, line.getParent());
    }

    @Test
    public void splittingOffANestedCompositeIsUndoneInItsContainerToo() {
        GroupShape outer = new GroupShape();
        SimpleComposite inner = new SimpleComposite();
        LineShape[] lines = new LineShape[4];
        for (int i = 0; i < 4; i++) {
            lines[i] = new LineShape(new Vec2(0, 10 * i), new Vec2(10, 10 * i), null, null);
            inner.addShape(lines[i]);
        }
        outer.addShape(inner);
        ShapeTracker before = new ShapeTracker();
        inner.splitOff(new HashSet(Arrays.asList(lines[0], lines[1])), new ShapeLinker(), before);
        // The split changes the outer group as well as the inner composite, leaving the outer
        // group with two children.
        assertEquals(2, outer.getChildren2().size());
        // A single restore puts back both levels: the outer group holds only the inner composite
        // again, and the inner composite holds all four lines.
        before.restore(null, null, null);
        assertEquals(new HashSet(Arrays.asList(inner)), new HashSet(outer.getChildren2()));
        assertEquals(new HashSet(Arrays.asList(lines)), new HashSet(inner.getChildren2()));
    }

    @Test
    public void aCopiedDotMovesWithoutTheOriginal() {
        DotShape dot = new DotShape(new Vec2(50, 50));
        BaseShape copy = dot.copyShape();
        // the shape menu's Copy sets the copy off by 20, 20
        copy.translate(20, 20);
        assertEquals(new Vec2(70, 70), copy.getControlPoints()[0]);
        // Moving the copy leaves the original's control point at (50, 50).
        assertEquals(new Vec2(50, 50), dot.getControlPoints()[0]);
    }
}
