/*
 * Checks that a segment stored in a spatial hash is returned by radius queries close to it and not
 * by a query far from it.
 */
package spatial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.shape.Vec2;

@RunWith(RobolectricTestRunner.class)
public class SpatialHashTest {

    @Test
    public void aSegmentIsFoundNearItsCellsOnly() {
        SpatialHashSystem.SpatialHash hash = new SpatialHashSystem.SpatialHash(10);
        // The segment runs along y=0.35x. At x=50 it is at y=17.5 and at x=99 near 34.65, so both
        // nearby queries should hit it, while the point (50,70) lies 52.5 above it.
        hash.collectEdges(new Vec2(0, 0), new Vec2(100, 35), "edge");
        assertTrue(hash.queryRadius(new SpatialHashSystem.Point2(50, 20), 5).contains("edge"));
        assertTrue(hash.queryRadius(new SpatialHashSystem.Point2(99, 34), 1).contains("edge"));
        assertFalse(hash.queryRadius(new SpatialHashSystem.Point2(50, 70), 5).contains("edge"));
    }
}
