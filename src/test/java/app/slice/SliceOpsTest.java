/*
 * Builds an arc starting where a straight edge ends and asks SliceOps.collect for ways to make the
 * arc carry on from the edge. arcFrom makes the ArcShape through the edge's end, a middle point
 * and an end point, then joins the edge's end point to the arc's label. An arc leaving close to
 * the edge's direction yields one candidate, which bends the arc to leave along the edge; one
 * leaving at a sharp angle yields none.
 */
package app.slice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.shape.ArcShape;
import app.shape.LineShape;
import app.shape.Vec2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SliceOpsTest {

    private static SliceState arcFrom(LineShape edge, Vec2 middle, Vec2 end) {
        Vec2 start = edge.getStop();
        ArcShape arc = new ArcShape(start, end, middle, ArcShape.intersect(start, middle, end));
        SliceState slice = (SliceState) arc.getLabel();
        // The test stops here if connect refuses, since collect looks at the arc's start through
        // this join.
        assertTrue(edge.getLabel().end.connect(slice, null));
        return slice;
    }

    @Test
    public void anArcEndBendsToContinueTheEdgeItJoins() {
        LineShape edge = new LineShape(new Vec2(-10, 0), new Vec2(0, 0), null, null);
        // a little off the circle through (0,10) that would leave the edge smoothly
        SliceState slice = arcFrom(edge, new Vec2(7.5f, 2.0f), new Vec2(10, 10));
        List found = new ArrayList();
        SliceOps.collect(slice, Math.PI / 8, slice.start, found);
        assertEquals(1, found.size());

        assertTrue(((SliceOps) found.get(0)).apply());
        slice.refresh();
        assertEquals(0, slice.getPointPosition(slice.start).angleBetween(new Vec2(1, 0)), 0.01);
        assertTrue(slice.origin.isNear(new Vec2(7.071f, 2.929f), 0.05));
    }

    @Test
    public void anEdgeAtASharpAngleIsNoCandidate() {
        LineShape edge = new LineShape(new Vec2(-10, 0), new Vec2(0, 0), null, null);
        SliceState slice = arcFrom(edge, new Vec2(2, 7), new Vec2(10, 10));
        List found = new ArrayList();
        SliceOps.collect(slice, Math.PI / 8, slice.start, found);
        assertTrue(found.isEmpty());
    }
}
