/*
 * Checks four geometry helpers: a bounds union, time-stamped name generation, a tracker that flags
 * a long run of outlying samples along a RawLine, and an average that leaves masked outliers out.
 */
package geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import app.shape.RawLine;
import app.shape.Vec2;
import geom.Bounds;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void unionOfBoundsSkipsEmptyOnesAndLeavesTheCallersAlone() {
        Bounds a = new Bounds(0, 0, 10, 10);
        // Null bounds and the empty Bounds built from a null Rect are skipped. The result is left
        // min(0,5)=0, top min(0,-5)=-5, right 20 and bottom max(10,8)=10. Because a keeps its
        // right edge of 10, the union is a new object.
        Bounds union = ShapeGroupUtil.unionBounds(null, a, new Bounds((Rect) null), new Bounds(5, -5, 20, 8));
        assertEquals(0, union.left, 0);
        assertEquals(-5, union.top, 0);
        assertEquals(20, union.right, 0);
        assertEquals(10, union.bottom, 0);
        assertEquals(10, a.right, 0);
    }

    @Test
    public void generatedNamesDifferEvenWithinOneSecond() {
        String first = NameGenerator.generate();
        String second = NameGenerator.generate();
        // Names are eight digits, an underscore and six digits, with an optional numeric suffix;
        // two calls in quick succession must still differ.
        assertTrue(first.matches("\\d{8}_\\d{6}(_\\d+)?"));
        assertNotEquals(first, second);
    }

    @Test
    public void probeTrackerTripsOnlyOnALongRunOfOutliers() throws Exception {
        Constructor<RawLine> make = RawLine.class.getDeclaredConstructor();
        make.setAccessible(true);
        RawLine line = make.newInstance();
        // Point i sits at x=i with timestamp (i+1)*40 ms, so consecutive samples are 40 ms apart.
        for (int i = 0; i < 10; i++) line.addPoint(new Vec2(i, 0), (i + 1) * 40L);
        ProbeTracker probe = new ProbeTracker(100L);
        boolean[] out = {true, true, false, true, true, true, false, false, false, false};
        for (int i = 0; i < 3; i++) probe.add(line, i, out[i]);
        assertFalse(probe.exceeded);
        for (int i = 3; i < 6; i++) probe.add(line, i, out[i]);
        // samples 3..5 span 80 ms, not yet more than 100
        assertFalse(probe.exceeded);
        // The run of outliers 3..6 now spans 160 to 280 ms, which is 120 ms and over the 100 ms
        // limit. The run of samples 0 and 1 was broken by sample 2.
        probe.add(line, 6, true);
        assertTrue(probe.exceeded);
    }

    @Test
    public void outliersAreLeftOutOfTheAverage() {
        boolean[] excluded = new boolean[6];
        // The 9.0 is marked in the excluded array, and the other five average to
        // (1.0+1.1+0.9+1.0+1.0)/5 = 1.0.
        Geometry.computeMask(true, true, Geometry.toPrimitives(Arrays.asList(1.0, 1.1, 0.9, 1.0, 1.0, 9.0)), 1f, excluded);
        assertTrue(excluded[5]);
        assertEquals(1.0, Geometry.weightedAverage(Arrays.asList(1.0, 1.1, 0.9, 1.0, 1.0, 9.0), excluded), 1e-9);
    }
}
