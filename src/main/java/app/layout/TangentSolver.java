/*
 * Gives each segment of a stroke a start and end tangent direction, computed once in the
 * constructor. Each tangent sums directions over a window of points covering targetLength of
 * stroke time. The angle at each point in the window is carried to the joint with a mean turning
 * rate taken from the tracer's per-point turns. At a joint between segments both sides share one
 * averaged direction unless the earlier segment is visible and the directions differ by more than
 * 3π/5.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

import app.shape.RawLine;
import app.shape.Vec2;
import geometry.Geometry;
import geometry.GeometryUtil;

class TangentSolver
{
    private RawLine stroke;
    private long targetLength = 80;  // span of stroke time over which the tangent is averaged
    private ProfileTracer state;

    public TangentSolver(ProfileTracer state)
    {
        this.stroke = state.series;
        this.state = state;
        // A one-point stroke gets no tangents, since tangentAt reads the point after its origin.
        if (stroke.size() > 1)
        {
            computeTangents(state.getSegments(false));
        }
    }

    private void computeTangents(List segments)
    {
        for (int index = 0; index < segments.size(); ++index)
        {
            Segment finished = (Segment) segments.get(index);
            // The stroke's first tangent points forward from index 0; with a single segment both
            // this rule and the last-segment rule apply to it.
            if (index == 0) finished.endTangent = tangentAt(0, true);
            if (index == segments.size() - 1)
                finished.startTangent = tangentAt(finished.endIndex, false).negateInPlace();
            else
            {
                Segment next = (Segment) segments.get(index + 1);
                Vec2 exit = tangentAt(finished.endIndex, false);
                Vec2 entry = tangentAt(next.startIndex, true);
                // Shared tangent at the joint unless it is a visible sharp corner
                if (!finished.visible || !(Math.abs(GeometryUtil.wrapAngle(exit.angle() - entry.angle())) > 1.8849555921538759))
                {
                    Vec2 target = exit.add(entry).normalizeInPlace();
                    // exit gets a copy because negateInPlace below would otherwise also flip
                    // entry.
                    exit = target.clone();
                    entry = target;
                }

                // The earlier segment's startTangent is the negated backward tangent at its end
                // index; the next segment's endTangent is the forward tangent at its start.
                finished.startTangent = exit.negateInPlace();
                next.endTangent = entry;
            }
        }
    }

    private Vec2 tangentAt(int index, boolean forward)
    {
        double rate = stroke.getElapsedTime() / stroke.size();
        // Window size in points is targetLength divided by time per point, at least 5; e.g. 100
        // points over 400 time units give 4 per point and 80 / 4 = 20 points.
        int span = Math.max(5, (int) ((double) targetLength / rate));
        int origin = forward ? index : index - 1;
        // The fallback is the direction of the single step next to index, used for short strokes
        // and when no flagged point lies in the window.
        Vec2 fallback = stroke.getPointAt(origin + 1).minus(stroke.getPointAt(origin)).normalizeInPlace();
        // Averaging runs only when the stroke has more than three windows of points.
        if (stroke.getPointList().size() > span * 3)
        {
            ArrayList applied = new ArrayList();

            for (int scan = 1; scan < span + 1; ++scan)
            {
                int probe = index + (forward ? scan : -scan);
                if (probe >= 0 && probe < stroke.size() - 1 && state.rejected[probe])
                {
                    // Each flagged step in the window gives a turning rate, its turn divided by
                    // its length.
                    Double sample = (double) state.turns[probe] / stroke.lengthBetween(probe + 1, probe);
                    applied.add(sample);
                }
            }

            boolean[] isExcluded = new boolean[applied.size()];
            Geometry.computeMask(true, true, Geometry.toPrimitives(applied), 1f, isExcluded);
            double mean = Geometry.weightedAverage(applied, isExcluded);
            Vec2 sum = new Vec2();
            boolean found = false;

            for (int lookup = 0; lookup < span + 1; ++lookup)
            {
                int value = index + (forward ? lookup : -lookup);
                if (value > 0 && value < stroke.size() && state.rejected[value - 1])
                {
                    // The angle at each flagged point is carried back to index by the mean turning
                    // rate times the length between them; the unit vectors of these angles are
                    // summed and normalised.
                    double tangentAngle = state.angles[value] + (stroke.lengthBetween(index, value) * mean);
                    sum.addInPlace(Vec2.fromAngle(tangentAngle));
                    found = true;
                }
            }
            if (!found) return fallback;
            sum.normalizeInPlace();
            return sum;
        }
        else
            return fallback;
    }
}
