package geometry;

import android.graphics.Color;

import app.shape.Vec2;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//--------------------------------------------------------------------------------------------------
// Small conversions and statistics on points, colours and value lists.
public abstract class Geometry {

    //----------------------------------------------------------------------------------------------
    // Packs the points as x,y pairs, into reuse when it is large enough.
    public static float[] toFloatArray(Vec2[] points, float[] reuse) {
        // reuse may be longer than needed. Entries past 2 * points.length keep their old values.
        float[] out = reuse != null && reuse.length >= points.length * 2 ? reuse : new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            out[i * 2] = points[i].x;
            out[i * 2 + 1] = points[i].y;
        }
        return out;
    }

    // Unpacks x,y pairs into points, refilling reuse when it holds exactly that many.
    public static Vec2[] toPoints(float[] xy, Vec2[] reuse) {
        int count = xy.length / 2;
        // An odd trailing value is ignored: 5 floats give 2 points.
        Vec2[] out = reuse != null && reuse.length == count ? reuse : new Vec2[count];
        for (int i = 0; i < count; i++) {
            // Points already in reuse are overwritten, so anyone holding them sees the new values.
            if (out[i] == null) out[i] = new Vec2();
            out[i].x = xy[i * 2];
            out[i].y = xy[i * 2 + 1];
        }
        return out;
    }

    // New points for the x,y pairs in corners, or null when current already holds them.
    public static Vec2[] updatePoints(float[] corners, Vec2[] current) {
        // Floats are compared exactly. Null means the caller can keep current as it is.
        if (current != null && current.length == corners.length / 2) {
            boolean same = true;
            for (int i = 0; i < current.length && same; i++) {
                same = current[i] != null && current[i].x == corners[i * 2] && current[i].y == corners[i * 2 + 1];
            }
            if (same) return null;
        }
        // New points, so current is left untouched.
        return toPoints(corners, null);
    }

    //----------------------------------------------------------------------------------------------
    // The opaque colour of color painted over background by its alpha.
    public static int blend(int background, int color) {
        // Background alpha is ignored and the result is always opaque. Red at alpha 128 over white
        // gives 255, 127, 127.
        float a = Color.alpha(color) / 255f;
        int r = Math.round(Color.red(color) * a + Color.red(background) * (1 - a));
        int g = Math.round(Color.green(color) * a + Color.green(background) * (1 - a));
        int b = Math.round(Color.blue(color) * a + Color.blue(background) * (1 - a));
        return Color.rgb(r, g, b);
    }

    // How far two sets overlap: shared items over all items, 0 to 1.
    public static float score(Set a, Collection b) {
        // {1, 2, 3} against [2, 3, 4] shares 2 of 4 distinct items, giving 0.5.
        Set union = new HashSet(a);
        union.addAll(b);
        // Two empty collections score 0, not 1.
        if (union.isEmpty()) return 0;
        int shared = 0;
        // Duplicates in b count once.
        for (Object o : new HashSet(b)) {
            if (a.contains(o)) shared++;
        }
        return (float) shared / union.size();
    }

    //----------------------------------------------------------------------------------------------
    // Marks the values more than k standard deviations from the mean: below it when upper is set,
    // above it when lower is set (the same sides as ProfileTracer's Tracker).
    public static void computeMask(boolean upper, boolean lower, double[] values, float k, boolean[] excluded) {
        // excluded must hold at least values.length entries. Empty values leave it untouched.
        if (values.length == 0) return;
        double mean = 0;
        for (double v : values) mean += v;
        mean /= values.length;
        double variance = 0;
        for (double v : values) variance += (v - mean) * (v - mean);
        // Population deviation, dividing by n. Values 1, 2, 3, 10 have mean 4 and deviation about
        // 3.54. With k 1 and lower set, only 10 is marked.
        double margin = k * Math.sqrt(variance / values.length);
        for (int i = 0; i < values.length; i++) {
            excluded[i] = (upper && values[i] < mean - margin) || (lower && values[i] > mean + margin);
        }
    }

    public static double[] toPrimitives(List<Double> values) {
        double[] out = new double[values.size()];
        // A null element throws NullPointerException on unboxing.
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }

    // Mean of the values not excluded; 0 when none is left.
    public static double weightedAverage(List<Double> values, boolean[] excluded) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < values.size(); i++) {
            if (excluded[i]) continue;
            sum += values.get(i);
            count++;
        }
        return count == 0 ? 0 : sum / count;
    }
}
