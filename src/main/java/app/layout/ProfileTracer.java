/*
 * Finds places along a sampled stroke where the speed dips or the direction turns sharply, and
 * cuts the stroke into fitted segments between those places. computeCorners and computePeaks each
 * scan a per-sample signal with a Tracker fed by running statistics, and they fill corners, turns,
 * peaks and sampleCount. buildSegments then merges nearby hits into Corner plans and links each
 * consecutive pair into a Segment with line-fit statistics. pruneSegments, flagSharpTurns,
 * groupSegments, countActive and reset all work on that segment list, which stays null until
 * buildSegments runs. Every distance tolerance scales with getScaledWidth.
 */
package app.layout;

import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.Vec2;
import app.snap3.LineAdjustment;
import com.alsatro.Workspace;
import geometry.CrashLog;
import geometry.CurveFitter;
import geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Computes geometry features such as turning angles, peaks, and segments.
 */
public class ProfileTracer {

    // Warm-up span (time and sample count) for the initial running statistics
    private static long timeLimit = 500L;
    /**
     * Also caps the index gap in withinWindow: two samples 30 or more indexes apart are never
     * treated as the same place.
     */
    private static int indexLimit = 30;
    public SegmentPath builder;
    /**
     * Indexes of speed dips from computePeaks, in increasing order, because the Tracker emits them
     * in the order it is offered indexes.
     */
    public CopyOnWriteArrayList peaks;
    /**
     * Indexes of sharp turns from computeCorners, in increasing order; buildSegments walks this
     * list together with peaks.
     */
    public CopyOnWriteArrayList corners;
    /**
     * Direction of travel into each sample, atan2 of the step from the previous sample; index 0
     * copies index 1.
     */
    double[] angles;
    /**
     * Signed turn at each sample, wrapped by GeometryUtil.wrapAngle; buildSegments compares their
     * magnitudes to pick the sharper of two nearby corners.
     */
    public double[] turns;
    /**
     * Filled by the corner Tracker: false where the absolute turn was an outlier, true elsewhere.
     */
    boolean[] rejected;
    public HashMap peakCache;
    public HashMap segmentCache;
    // The control line of the stroke's newest line, under the index where it ends.
    public HashMap lineEnds;
    /**
     * Starts true and is recomputed only by refreshMonotonic.
     */
    public boolean monotonic;
    public boolean cost;
    public LineAdjustment fitter;
    RawLine series;
    public boolean ready;
    public boolean paused;
    private Workspace settings;
    private float baseWidth;
    private float scale;
    private ArrayList fitHigh;
    private ArrayList fitLow;
    private ArrayList segments;
    private ArrayList altSegments;
    private double[] smoothedAngles;
    private double[] smoothedTurns;
    /**
     * Sample total, set by computeCorners and computePeaks; buildSegments and computeSmoothing
     * read it, so one of those must run first.
     */
    private int sampleCount;

    /**
     * Leaves segments null, so buildSegments must run before any method that walks segments.
     */
    public ProfileTracer(RawLine series, Workspace settings, float width) {
        this.baseWidth = 0.0F;
        this.scale = 1.0F;
        this.fitHigh = new ArrayList();
        this.fitLow = new ArrayList();
        this.peakCache = new HashMap();
        this.segmentCache = new HashMap();
        this.lineEnds = new HashMap();
        this.sampleCount = 0;
        this.monotonic = true;
        this.ready = false;
        this.paused = false;
        this.cost = false;
        this.fitter = new LineAdjustment();
        this.series = series;
        this.settings = settings;
        this.baseWidth = width;
        this.builder = new SegmentPath(series);
    }

    /**
     * Decides whether candidate lies close enough to anchor to be folded into the same corner
     * plan. The candidate must be a real sample and fewer than indexLimit indexes away. It then
     * passes if the arc lengths differ by less than valueTolerance, or if timeTolerance is not -1
     * and the timestamps differ by less than it.
     */
    private boolean withinWindow(int anchor, int candidate,
                                 float valueTolerance, long timeTolerance) {

        boolean result = false;

        // buildSegments uses sampleCount + 1 as the sentinel for an exhausted iterator, so this
        // branch keeps that sentinel from ever matching.
        if (candidate >= sampleCount) {

            result =  false;
        }

        else if (Math.abs(anchor - candidate) >= indexLimit) {

            result = false;
        }

        else {

            float anchorLength = series.getLengthAt(anchor);
            long anchorTime = series.getTimeAt(anchor);
            float lengthDiff = Math.abs(series.getLengthAt(candidate) - anchorLength);
            long timeDiff = Math.abs(anchorTime - series.getTimeAt(candidate));

            if (lengthDiff < valueTolerance) {

                result = true;
            }

            else if (timeTolerance != -1L && timeDiff < timeTolerance) {

                result = true;
            }
        }

        return result;
    }

    /**
     * Returns a single segment spanning seg1 and seg2, or null when they should stay separate.
     * Both must bow by no more than three widths (offsetY), seg1 must not be hidden, and together
     * they may turn at most 135 degrees.
     */
    private Segment tryMerge(Segment seg1, Segment seg2) {

        Segment result = null;

        if (!(seg1.offsetY > getScaledWidth() * 3.0F) &&
                !(seg2.offsetY > getScaledWidth() * 3.0F) &&
                !seg1.hidden) {

            // At most 135 degrees of combined turning
            if (!(seg1.winding + seg2.winding > 2.356194490192345)) {

                // The farthest-apart pair among the four endpoints becomes the chord of the merged
                // segment, and its start and end overrides are set to that pair.
                int[] trials = {seg1.getStartIndex(), seg1.getEndIndex(),
                        seg2.getStartIndex(), seg2.getEndIndex()};
                int[] maxIndex = pickBestPair(series, trials);
                Vec2 start = series.getPointAt(maxIndex[0]);
                Vec2 end = series.getPointAt(maxIndex[1]);
                if (maxIndex[0] == maxIndex[1]) {

                    CrashLog.logStack(this.getClass().getSimpleName(), "max indexes the same");
                }

                double mostDistant = 0.0;

                boolean withinRange3;

                for (int i = 0; i < 4; ++i) {

                    int idx = trials[i];
                    // Each endpoint outside the chord pair is passed through
                    // GeometryUtil.reflectPoint against the chord. If the length of the result
                    // exceeds four widths, the merge is refused at once.
                    if (idx != maxIndex[0] && idx != maxIndex[1]) {

                        Vec2 test = series.getPointAt(idx);
                        Vec2 tested = GeometryUtil.reflectPoint(start, end, test);
                        double dist = tested.length();
                        if (dist > mostDistant) {

                            mostDistant = dist;
                        }

                        withinRange3 = !(dist > getScaledWidth() * 4.0F);
                        if (!withinRange3) {

                            return null;
                        }
                    }
                }

                double totalChord = seg1.chordLength(series) + seg2.chordLength(series);
                // The allowed bulge is the larger of two widths and a tenth of the combined
                // chords. For example, with width 5 and chords of 120 and 80, the limit is max(10,
                // 20) = 20.
                withinRange3 = mostDistant < Math.max(getScaledWidth() * 2.0F,
                        totalChord / 10.0);

                double[] stats = mergeStats(seg1.startIndex, seg1.endIndex,
                        seg2.startIndex, seg2.endIndex, start, end);

                // A bulge over the limit can still merge when the merged chord error is no worse
                // than the mean offsetX of the two parts.
                boolean ok = withinRange3 || !(stats[0] > (seg1.offsetX + seg2.offsetX) / 2.0);

                if (ok) {

                    result = new Segment(series);
                    result.startIndex = seg1.startIndex;
                    result.endIndex = seg2.endIndex;
                    result.setStartOverride(maxIndex[0]);
                    result.setEndOverride(maxIndex[1]);
                    result.setOffsets(stats);
                    // Flags that describe the start of the segment come from seg1 and flags that
                    // describe the end come from seg2, mirroring how linkCorners assigns
                    // start-corner and end-corner flags.
                    result.closed = seg1.closed;
                    result.smooth = seg1.smooth;
                    result.highlighted = seg1.highlighted;
                    result.reversed = seg2.reversed;
                    result.visible = seg2.visible;
                    result.hidden = seg2.hidden;
                    result.endTangent = seg1.endTangent.clone();
                    result.startTangent = seg2.startTangent.clone();
                    // Windings are simply added only when both parts are long compared with their
                    // search radius; otherwise the tangents are recomputed from the samples.
                    boolean bigova = seg1.arcSpan() > seg1.searchRadius() * 3.0F;
                    boolean bigova2 = bigova && seg2.arcSpan() > seg2.searchRadius() * 3.0F;
                    if (bigova2) {

                        result.winding = seg1.winding + seg2.winding;
                    }

                    else {

                        result.computeTangents(true);
                    }

                    result.count = seg1.count + seg2.count;
                    if (seg1.hidden && Math.min(seg1.chordLength(series),
                            seg2.chordLength(
                                    series)) > getScaledWidth() * 3.0F) ++result.count;
                }
            }
        }

        return result;

    }

    /**
     * Down-weights fast samples in fitStats: log10(|v| / 50) is floored at 1, so any speed up to
     * 500 gets weight 1, while 5000 gets 1/2. A zero speed gives log10(0) = -infinity, which also
     * floors to 1.
     */
    private double logWeight(double velocity) {
        double clamped = Math.max(1.0, Math.log10(Math.abs(velocity) / 50.0));
        return 1.0 / clamped;
    }

    /**
     * Combines the fitStats of two index ranges against one shared chord. The chord errors are
     * averaged, weighted by the index span of each range, and the two bow values are the larger of
     * each pair.
     */
    private double[] mergeStats(int startA, int endA, int startB, int endB, Vec2 apex, Vec2 farthest) {
        double[] first = fitStats(startA, endA, apex, farthest);
        double[] second = fitStats(startB, endB, apex, farthest);

        double countA = endA - startA;
        double countB = endB - startB;

        double mergedError = (first[0] * countA + second[0] * countB) / (countA + countB);
        double mergedBow = Math.max(first[1], second[1]);
        double weightedBow = Math.max(first[2], second[2]);

        return new double[]{mergedError, mergedBow, weightedBow};
    }

    /**
     * Fits the straight line through start and end and measures the interior samples startIndex+1
     * to endIndex-1 against it. It returns the scaled chord error, the largest absolute distance
     * and the largest weighted absolute distance. An empty range returns zeros.
     */
    private double[] fitStats(int startIndex, int endIndex, Vec2 start, Vec2 end) {
        double[] stats = new double[3];

        if (startIndex == endIndex) {
            stats[0] = 0.0;
            stats[1] = 0.0;
            stats[2] = 0.0;
            return stats;
        }

        // A vertical chord divides by 0.00001 instead of zero, which gives a steep but finite
        // slope.
        double slope = end.x != start.x ? (end.y - start.y) / (end.x - start.x)
                : (end.y - start.y) / 0.00001f;
        double intercept = start.y - slope * start.x;
        double norm = Math.sqrt(slope * slope + 1.0);

        double cumulative = 0.0;
        double signedBow = 0.0;
        double weightedBow = 0.0;

        for (int i = startIndex + 1; i < endIndex; ++i) {
            Vec2 interior = series.getPointAt(i);
            double weight = logWeight(series.getVelocity(i));
            // A NaN speed makes logWeight return NaN, because Math.max passes NaN through, so such
            // samples fall back to weight 1.
            if (Double.isNaN(weight)) weight = 1.0;

            // Signed perpendicular distance from the line y = slope*x + intercept. Points on
            // opposite sides cancel in the cumulative sum but not in the two maxima.
            double distance = (interior.y - slope * interior.x - intercept) / norm;
            if (!Double.isNaN(distance)) {
                cumulative += weight * distance;
                signedBow = Math.max(signedBow, Math.abs(distance));
                weightedBow = Math.max(weightedBow, Math.abs(weight * distance));
            }
        }

        double chord = start.distanceTo(end);
        double chordError = 0.0;
        if (Math.abs(chord) > 0.1) {
            // The error is normalised by chord length and index span, then scaled by 1000. For
            // example, a cumulative 2 over a chord of 100 and a span of 20 gives 2/100/20*1000 =
            // 1.0. Chords of 0.1 or less leave the error at 0.
            chordError = Math.abs(cumulative / chord / (endIndex - startIndex)) * 1000.0;
        }

        stats[0] = chordError;
        stats[1] = signedBow;
        stats[2] = weightedBow;

        return stats;
    }

    /**
     * Turns each consecutive pair of corner plans into one Segment, so n plans yield n-1 segments.
     * The flags of the start corner go to closed, smooth, flipped and dirty, and those of the end
     * corner go to reversed, visible, selected and locked.
     */
    private void linkCorners(List corners, List result) {

        Corner previous = null;

        for (Object item : corners) {

            Corner current = (Corner) item;

            if (previous != null) {

                if (previous.index == current.index) {

                    CrashLog.logStack(this.getClass().getSimpleName(),
                            "2 corner indexes the same");
                }

                Segment tempLine = new Segment(series);
                tempLine.startIndex = previous.index;
                tempLine.closed = previous.isPeak;
                tempLine.smooth = previous.isValley;
                tempLine.flipped = previous.leftEdge;
                tempLine.dirty = previous.rightEdge;
                tempLine.endIndex = current.index;
                tempLine.reversed = current.isPeak;
                tempLine.visible = current.isValley;
                tempLine.selected = current.leftEdge;
                tempLine.locked = current.rightEdge;
                tempLine.setOffsets(fitStats(tempLine.startIndex, tempLine.endIndex,
                        tempLine.startPointOn(series), tempLine.endPointOn(series)));
                tempLine.computeTangents(false);
                result.add(tempLine);
            }

            previous = current;
        }

    }

    /**
     * Estimates how much arc length the stroke covers in targetInterval time units next to
     * seedIndex. It searches forward or backward for the sample about targetInterval away, then
     * scales the average speed between the two samples to that interval. It returns NaN when the
     * search lands on seedIndex itself.
     */
    private float findTimeDelta(int seedIndex, long targetInterval,
                                boolean forward) {

        int next = -1;
        float interval = Float.NaN;
        long baseTime = series.getTimeAt(seedIndex);
        long targetTime = forward ? baseTime + targetInterval : baseTime - targetInterval;
        int lowerBound = forward ? seedIndex : 0;
        int upperBound = forward ? series.size() - 1 : seedIndex;

        // A sample within 2 time units of the target counts as a hit; the loop below assumes
        // timestamps rise with index.
        if (Math.abs(series.getTimeAt(lowerBound) - targetTime) < 2L) {

            next = lowerBound;
        }

        if (Math.abs(series.getTimeAt(upperBound) - targetTime) < 2L) {

            next = upperBound;
        }

        while (next == -1 && upperBound >= lowerBound + 2) {

            int midIndex = Math.round((upperBound + lowerBound) / 2);
            float midValue = series.getTimeAt(midIndex);
            if (Math.abs(series.getTimeAt(midIndex) - targetTime) < 2L) {

                next = midIndex;
            }

            else if (midValue < targetTime) {

                lowerBound = midIndex;
            }

            else {

                upperBound = midIndex;
            }
        }

        // With no exact hit, the lower bound of the last bracket is used.
        if (next == -1) {

            next = lowerBound;
        }

        if (next != seedIndex) {

            interval = series.getLengthAt(next) - series.getLengthAt(seedIndex);
            // Length difference over time difference, times the interval. For example, 30 units of
            // length over 150 time units with an interval of 300 gives 60. Going backward, both
            // differences are negative, so the result stays positive.
            interval = interval / (series.getTimeAt(next) - series.getTimeAt(seedIndex)) *
                    targetInterval;
            if (interval < 0.0F) {

                CrashLog.logStack("RawLineProfile", "binary search for time result in negative time");
            }
        }

        return interval;
    }

    /**
     * Maps the farthest pair of points back from list positions to the sample indexes they came
     * from.
     */
    private int[] pickBestPair(RawLine geometry, int... indexes) {

        List candidates = new ArrayList();

        for (int index : indexes) {

            Vec2 point = geometry.getPointAt(index);
            candidates.add(point);
        }

        int[] farPair = new int[2];
        int[] relative = GeometryUtil.findFarthestPair(candidates);
        farPair[0] = indexes[relative[0]];
        farPair[1] = indexes[relative[1]];
        return farPair;
    }

    /**
     * Marks outlier runs in values against a running mean and deviation, and returns the index of
     * the most extreme value in each run. The first sample seeds the mean. The warm-up loop stops
     * once more than timeLimit time units and more than indexLimit samples have passed since
     * sample 0, or when values run out.
     */
    private CopyOnWriteArrayList trackPeaks(boolean wantHigh, boolean wantLow,
                                            double[] values, float stability,
                                            boolean[] research, double filter) {

        Tracker detector = new Tracker(wantHigh, wantLow, values,
                stability, research, filter);
        double mean = values[0];
        long anchor = series.getTimeAt(0);
        double varianceApproximation = 0.0;
        int estimationCount = 1;
        double nextMean;

        // Running mean and variance over the warm-up span
        while (true) {

            if (estimationCount >= values.length) {

                nextMean = mean;
                break;
            }

            double sample = values[estimationCount];
            nextMean = (sample - mean) / estimationCount + mean;
            varianceApproximation += (sample - mean) * (sample - nextMean);
            if (series.getTimeAt(estimationCount) - anchor > timeLimit && estimationCount > indexLimit) {

                break;
            }

            ++estimationCount;
            mean = nextMean;
        }

        double variance = varianceApproximation / (estimationCount - 1);
        double deviation = Math.sqrt(variance);
        // Every warm-up index, 0 through estimationCount, is judged against the same warm-up mean
        // and deviation. When the values ran out, the last index equals values.length and
        // Tracker.offer ignores it.
        for (int envelope = 0; envelope <= estimationCount; ++envelope) {

            detector.offer(envelope, nextMean, deviation);
        }

        // Slide a window of the same size over the remaining samples
        int previousIndex = -1;
        // The window length stays at estimationCount + 1. For example, with estimationCount 31,
        // the first slide adds values[32] and drops values[0] from the mean and variance.
        for (int smoothedIndex = estimationCount + 1; smoothedIndex < values.length; ++smoothedIndex) {

            ++previousIndex;
            double current = values[smoothedIndex];
            double previous = values[previousIndex];
            int span = smoothedIndex - previousIndex;
            double slidMean = nextMean + (current - previous) / span;
            variance += (current - slidMean + previous - nextMean) * (current - previous) / (span - 1);
            detector.offer(smoothedIndex, slidMean,
                    Math.sqrt(variance));
            nextMean = slidMean;
        }

        return detector.finish();
    }

    /**
     * Walks away from index, forward when inHold and backward otherwise, until a point falls
     * outside radius of the starting point. It returns the last index still inside; for example,
     * going backward from 10 with point 7 outside, it returns 8. If no point leaves the radius, it
     * returns index itself.
     */
    private int scanForBreak(int index, boolean inHold, double radius) {

        Vec2 reference = series.getPointAt(index);
        int direction = inHold ? 1 : -1;

        for (int cursor = index + direction; cursor >= 0 && cursor < series.size(); cursor += direction) {

            Vec2 current = series.getPointAt(cursor);
            double distance = current.distanceTo(reference);
            if (distance > radius) {

                int adjust = inHold ? -1 : 1;
                return cursor + adjust;
            }
        }

        return index;
    }

    /**
     * Returns false as soon as the stroke has turned both left and right by more than 0.1 radians
     * between successive chord directions. Each chord runs from a baseline sample to the first
     * later sample at least two widths along the arc, or at least half a width when that sample is
     * the last one. The first chord sets the reference direction without moving the baseline.
     */
    private boolean checkMonotonic(RawLine geometry) {

        int baseline = -1;
        double previousSlope = Double.NaN;
        boolean hasLeftTurn = false;
        boolean hasRightTurn = false;

        for (int i = 0; i < geometry.size(); ++i) {

            Vec2 location = geometry.getPointAt(i);
            boolean tail = i == geometry.size() - 1;
            if (baseline < 0) {

                baseline = i;
            }

            else {

                double span = geometry.lengthBetween(i, baseline);
                if ((!(span < getScaledWidth() * 2.0F) || tail) && (!(span < getScaledWidth() / 2.0F) || !tail)) {

                    Vec2 origin = geometry.getPointAt(baseline);
                    double direction = origin.angleTo(location);
                    if (Double.isNaN(previousSlope)) {

                        previousSlope = direction;
                    }

                    else {

                        double delta = GeometryUtil.wrapAngle(direction - previousSlope);
                        if (delta > 0.1) {

                            hasLeftTurn = true;
                        }

                        if (delta < -0.1) {

                            hasRightTurn = true;
                        }

                        if (hasLeftTurn && hasRightTurn) {

                            return false;
                        }

                        baseline = i;
                        previousSlope = direction;
                    }
                }
            }
        }

        return true;
    }

    public void setScale(float scale) {

        this.scale = scale;
    }

    public float getScaledWidth() {

        return this.baseWidth * this.scale;
    }

    /**
     * Scans the inclusive index range for a point within tolerance of target; both the Manhattan
     * and the Euclidean distance must be under tolerance.
     */
    public boolean hasNearbyPoint(int startIndex, int endIndex, Vec2 target,
                                  double tolerance) {

        for (int i = startIndex; i <= endIndex; ++i) {

            Vec2 point = series.getPointAt(i);
            if (point.manhattanDistance(target) < tolerance &&
                    point.distanceTo(target) < tolerance) {

                return true;
            }
        }

        return false;
    }

    public void refreshMonotonic() {

        this.monotonic = this.checkMonotonic(this.series);
    }

    /**
     * Greedily merges adjacent segments. A merge of i and i+1 is committed only when its offsetX
     * beats the merges available on either side, and a side merge that tryMerge refuses counts as
     * beaten.
     */
    public void pruneSegments() {

        int i = 0;

        while (i < this.segments.size() - 1) {

            Segment merge1 = i >= 0 ?
                    this.tryMerge((Segment) this.segments.get(i), (Segment)
                    this.segments.get(i + 1)) : null;

            if (merge1 != null) {

                Segment merge0 = i - 1 >= 0 ? this.tryMerge((Segment) this.segments.get(i - 1),
                        (Segment) this.segments.get(i)) : null;

                Segment merge2 = i + 2 < this.segments.size() ? this.tryMerge(
                        (Segment) this.segments.get(i + 1),
                        (Segment) this.segments.get(i + 2)) : null;

                boolean v1 = merge0 == null || merge1.offsetX < merge0.offsetX;
                boolean v2 = merge2 == null || merge1.offsetX < merge2.offsetX;
                if (v1 && v2) {

                    this.segments.set(i, merge1);
                    this.segments.remove(i + 1);
                    // Steps back after a merge so that the new segment is tried again with its
                    // predecessor. The loop's ++i brings i to the old i-1, or keeps it at 0 at the
                    // front.
                    if (i - 1 >= 0) {

                        i -= 2;
                    }

                    else {

                        --i;
                    }
                }
            }

            ++i;
        }

    }

    /*
     * Purpose
     * Flags neighbouring segments whose tangents
     * turn by more than a right angle.
     */

    public void flagSharpTurns() {

        Segment previous = null;

        for (Object item : this.segments) {

            Segment current = (Segment) item;

            if (previous != null) {

                double overlap = previous.startTangent.angleBetween(
                        current.endTangent);

                // Marks the earlier segment hidden, which stops tryMerge from merging it with its
                // successor. It marks the later one highlighted, which makes groupSegments start a
                // new run there.
                if (overlap > Math.PI / 2) {

                    previous.hidden = true;
                    current.highlighted = true;
                }
            }

            previous = current;
        }

    }

    /**
     * Narrows [startIndex, endIndex], clamped to the series, toward the point nearest target. At
     * each step the bound at the farther end moves to the midpoint. This assumes distance along
     * the range has a single dip, and a tie returns the right bound.
     */
    public int findClosest(Vec2 target, int startIndex, int endIndex) {

        int leftBound = Math.max(0, startIndex);
        int rightBound = Math.min(this.series.size() - 1, endIndex);
        double leftDistance = this.series.getPointAt(leftBound).distanceTo(target);
        double rightDistance = this.series.getPointAt(rightBound).distanceTo(target);

        while (rightBound >= leftBound + 2) {

            int midpoint = Math.round((rightBound + leftBound) / 2);
            double candidateDistance = this.series.getPointAt(midpoint).distanceTo(target);
            if (leftDistance < rightDistance) {

                rightBound = midpoint;
                rightDistance = candidateDistance;
            }

            else {

                leftBound = midpoint;
                leftDistance = candidateDistance;
            }
        }

        return !(leftDistance < rightDistance) ? rightBound : leftBound;
    }

    /**
     * Converts an arc-length offset into a sample index. For example, from a length of 120 with a
     * distance of 40 forward, it searches from startIndex to the last sample for length 160.
     */
    public int findIndexAtDistance(int startIndex, float targetDistance,
                                   boolean forward) {

        float startLength = this.series.getLengthAt(startIndex);
        float targetLength = forward ? startLength + targetDistance : startLength -
                targetDistance;
        int searchStart = forward ? startIndex : 0;
        int searchEnd = forward ? this.series.size() - 1 : startIndex;
        return this.searchByValue(searchStart, searchEnd, targetLength);
    }

    /*
     * Purpose
     * Perform a binary search to locate a point
     * in the indicated range.
     */

    public int searchByValue(int lowerBound, int upperBound, float targetValue) {

        int result = -1;

        if (Math.abs(this.series.getLengthAt(lowerBound) - targetValue) < 1.0F) {

            result = lowerBound;
        }

        if (Math.abs(this.series.getLengthAt(upperBound) - targetValue) < 1.0F) {

            result = upperBound;
        }

        while (result == -1 && upperBound >= lowerBound + 2) {

            int midpoint = Math.round((upperBound + lowerBound) / 2);
            float candidateValue = this.series.getLengthAt(midpoint);
            if (Math.abs(this.series.getLengthAt(midpoint) - targetValue) < 1.0F) {

                result = midpoint;
            }

            else if (candidateValue < targetValue) {

                lowerBound = midpoint;
            }

            else {

                upperBound = midpoint;
            }
        }

        return result != -1 ? result : lowerBound;
    }

    /**
     * Requires computePeaks and computeCorners to have run. It walks peaks and corners together,
     * and each pass gathers every pending hit within two widths or 80 time units of the cursor
     * into one Corner plan. Then it moves the cursor to the nearest hit not yet used.
     */
    public void buildSegments() {

        float scaledWidth = this.getScaledWidth() * 2.0F;
        this.segments = new ArrayList();
        double baseTime = 80.0;
        Iterator peakIterator = this.peaks.iterator();
        Iterator cornerIterator = this.corners.iterator();
        int nextPeak = peakIterator.hasNext() ? (Integer) peakIterator.next() :
                this.sampleCount + 1;
        int nextCorner = cornerIterator.hasNext() ? (Integer) cornerIterator.next() :
                this.sampleCount + 1;
        ArrayList planned = new ArrayList();

        for (int cursor = 0; cursor < this.sampleCount; cursor = Math.min(nextPeak,
                nextCorner)) {

            Corner plan = new Corner();
            float snap = cursor;
            // Each gathered peak pulls the snap point halfway toward itself. For example, with the
            // cursor at 10, a peak at 14 gives 12, and a further peak at 16 gives 14.
            while (this.withinWindow(cursor, nextPeak, scaledWidth, (long) baseTime)) {
                plan.isPeak = true;
                snap = snap / 2.0F + nextPeak / 2.0F;
                nextPeak = peakIterator.hasNext() ? (Integer) peakIterator.next() :
                        this.sampleCount + 1;
            }

            // The first corner in the window replaces the peak position outright. A later corner
            // replaces it only if its absolute turn is larger, so among several corners the
            // sharpest one wins.
            while (this.withinWindow(cursor, nextCorner, scaledWidth,
                    (long) baseTime)) {

                if (plan.isValley) {

                    double currentTurn = this.turns[(int) snap];
                    double newTurn = this.turns[nextCorner];
                    boolean replace = Math.abs(currentTurn) < Math.abs(
                            newTurn);
                    snap = replace ? nextCorner : snap;
                }

                else {

                    plan.isValley = true;
                    snap = nextCorner;
                }

                nextCorner = cornerIterator.hasNext() ? (Integer) cornerIterator.next() :
                        this.sampleCount + 1;
            }

            // The first plan is pinned to sample 0 with both flags set, so the first segment
            // starts at the start of the stroke.
            if (planned.isEmpty()) {

                plan.index = 0;
                plan.isPeak = true;
                plan.isValley = true;
            }

            else {

                plan.index = Math.round(snap);
            }

            planned.add(plan);
        }

        if (planned.size() != 0) {

            Corner last = (Corner) planned.get(planned.size() - 1);
            // closeIndex holds when last.index is within 10 of sampleCount + 1; with 100 samples,
            // that means index 92 or later. The last corner is then moved onto the final sample if
            // it is within one width of it or within 40 time units. Otherwise a separate tail
            // corner is added.
            boolean closeIndex = Math.abs(last.index - this.sampleCount - 1) < 10;
            boolean nearTail = Math.abs(this.series.getLengthAt(this.sampleCount - 1) -
                    this.series.getLengthAt(last.index)) < scaledWidth / 2.0F;
            boolean nearTail1 = Math.abs(this.series.getTimeAt(last.index) -
                    this.series.getTimeAt(this.sampleCount - 1)) < 40L;
            if (closeIndex && (nearTail || nearTail1)) {

                last.index = this.sampleCount - 1;
                last.isPeak = true;
                last.isValley = true;
            }

            else {

                Corner tail = new Corner();
                tail.index = this.sampleCount - 1;
                tail.isPeak = true;
                tail.isValley = true;
                planned.add(tail);
            }
        }

        this.linkCorners(planned, this.segments);
    }

    /**
     * Splits the segments into runs. With filterFinished, runs hold finished segments; otherwise
     * they hold unfinished ones. A segment that fails the gate ends the run and is dropped. A
     * highlighted segment (one after a sharp turn) ends the run and starts the next one.
     */
    public List groupSegments(boolean filterFinished) {

        List groups = new ArrayList();
        ArrayList current = new ArrayList();

        for (Iterator iterator = this.segments.iterator(); iterator.hasNext(); ) {

            Segment segment = (Segment) iterator.next();
            boolean gate = segment.finished;
            if (!filterFinished) {

                gate = !gate;
            }

            // A highlighted segment that passes the gate closes the current run and is then added
            // as the first member of the next run.
            if (!gate || segment.highlighted) {

                if (!current.isEmpty()) {

                    groups.add(current);
                    current = new ArrayList();
                }

                if (!gate) {

                    continue;
                }
            }

            current.add(segment);
        }

        if (!current.isEmpty()) {

            groups.add(current);
        }

        return groups;
    }

    public List getSegments(boolean useAlt) {

        return useAlt ? this.altSegments : this.segments;
    }

    /**
     * Counts segments not yet finished; right after reset this equals the number of segments.
     */
    public int countActive() {

        int result = 0;

        for (Iterator iterator = this.segments.iterator(); iterator.hasNext(); ) {

            Segment segment = (Segment) iterator.next();
            if (!segment.finished) {

                ++result;
            }
        }

        return result;
    }

    /**
     * Clamps the local width estimate to between one and four widths, falling back to 2.5 widths.
     */
    public float estimateWidth(int ceilingIndex) {

        float ceiling = this.getScaledWidth();
        float hi = this.getScaledWidth() * 4.0F;
        float preferred = this.getScaledWidth() * 2.5F;
        return this.clampWidth(ceilingIndex, ceiling, hi, preferred);
    }

    /**
     * At index 0 or below, it returns fallback. Otherwise it steps back to the last point within
     * one width of index, takes half the length covered over the 300 time units before that point,
     * and clamps the result to [minimum, maximum]. For example, with width 4, a span of 60 halves
     * to 30 and is clamped to 16. NaN falls back.
     */
    public float clampWidth(int index, float minimum,
                            float maximum, float fallback) {

        float result;

        if (index <= 0) {

            result = fallback;
        }

        else {

            int breakIndex = this.scanForBreak(index, false, this.getScaledWidth());
            float width = findTimeDelta(breakIndex, 300L, false);
            width = width / 2.0F;
            if (Float.isNaN(width)) {

                width = fallback;
            }

            else if (width < minimum) {

                width = minimum;
            }

            else if (width > maximum) {

                width = maximum;
            }

            result = width;
        }

        return result;
    }

    /**
     * Fills angles, turns and rejected, and stores the outlier indexes of the absolute turn in
     * corners. Fewer than 4 samples leave the arrays zeroed and corners empty.
     */
    public void computeCorners() {

        this.sampleCount = this.series.size();
        this.angles = new double[this.sampleCount];
        this.turns = new double[this.sampleCount];
        this.smoothedTurns = new double[this.sampleCount];
        this.rejected = new boolean[this.sampleCount];
        if (this.sampleCount < 4) {

            this.corners = new CopyOnWriteArrayList();

        } else {

            double[] absoluteTurns = new double[this.sampleCount];

            for (int i = 1; i <= this.sampleCount - 1; ++i) {

                float yCurrent = this.series.getYAt(i);
                float yPrevious = this.series.getYAt(i - 1);
                float xCurrent = this.series.getXAt(i);
                float xPrevious = this.series.getXAt(i - 1);
                this.angles[i] = Math.atan2(yCurrent - yPrevious, xCurrent - xPrevious);
                if (i != 1) {

                    // turns[i-1] is the turn made at sample i-1, between its incoming and outgoing
                    // steps; the copies below fill both ends from their neighbours.
                    this.turns[i - 1] = GeometryUtil.wrapAngle(this.angles[i] -
                            this.angles[i - 1]);
                }
            }

            this.angles[0] = this.angles[1];
            this.turns[0] = this.turns[1];
            this.turns[this.sampleCount - 1] = this.turns[this.sampleCount - 2];
            // Three-point average of the turns; the two samples at each end are left at zero.
            for (int i = 2; i <= this.sampleCount - 3; ++i) {

                double sum = this.turns[i + 1] + this.turns[i] + this.turns[i - 1];
                this.smoothedTurns[i] = sum / 3.0;
            }

            for (int i = 0; i <= this.sampleCount - 1; ++i) {

                absoluteTurns[i] = Math.abs(this.turns[i]);
            }

            // Flags turns above the running mean by more than the larger of 2 deviations and pi/4
            // radians.
            this.corners = trackPeaks(false, true, absoluteTurns, 2.0F, this.rejected, Math.PI / 4);
        }
    }

    /**
     * Stores in peaks the speed dips that fall below the running mean by more than the larger of
     * 10 and 0.6 deviations. For example, a mean of 200 with deviation 50 flags speeds under 170.
     * Fewer than 4 samples leave peaks empty.
     */
    public void computePeaks() {

        this.sampleCount = this.series.size();
        double[] speeds = new double[this.sampleCount];
        if (this.sampleCount < 4) {

            this.peaks = new CopyOnWriteArrayList();

        } else {

            CopyOnWriteArrayList detected;

            for (int i = 0; i < this.sampleCount; ++i) {

                speeds[i] = this.series.getVelocity(i);
            }

            detected = trackPeaks(true, false, speeds, 0.6F, null, 10.0);
            this.peaks = detected;
        }
    }

    /**
     * Needs angles from computeCorners. It averages each direction with its neighbours (two at the
     * ends, three inside) and gives those values, with the y coordinates and the scaled width, to
     * CurveFitter, then keeps its high and low lists.
     */
    public void computeSmoothing() {

        if (this.sampleCount >= 4) {

            double[] heights = new double[this.sampleCount];

            for (int i = 0; i < this.sampleCount; ++i) {

                heights[i] = this.series.getYAt(i);
            }

            this.smoothedAngles = new double[this.sampleCount];
            for (int i = 0; i < this.sampleCount; ++i) {

                if (i == 0) {

                    this.smoothedAngles[i] = (this.angles[i + 1] + this.angles[i]) / 2.0;

                } else if (i == this.sampleCount - 1) {

                    this.smoothedAngles[i] = (this.angles[i - 1] + this.angles[i]) / 2.0;

                } else {

                    this.smoothedAngles[i] = (this.angles[i + 1] + this.angles[i] +
                            this.angles[i - 1]) / 3.0;
                }
            }

            CurveFitter fitter = new CurveFitter(heights, this.getScaledWidth(),
                    this.smoothedAngles);
            fitter.fit();
            this.fitHigh = fitter.high;
            this.fitLow = fitter.low;
        }
    }

    /**
     * Replaces the builder, the fitter and the three maps, and clears finished and metrics on each
     * segment while keeping the segments themselves; segments must already be built.
     */
    public void reset() {

        this.builder = new SegmentPath(this.series);
        this.fitter = new LineAdjustment();
        this.peakCache = new HashMap();
        this.segmentCache = new HashMap();
        this.lineEnds = new HashMap();
        Iterator iterator = this.segments.iterator();

        while (iterator.hasNext()) {
            Segment segment = (Segment) iterator.next();

            segment.finished = false;
            segment.metrics = null;
        }

    }

    /**
     * A planned cut point; linkCorners copies its flags onto the segments that start and end at
     * index.
     */
    class Corner {

        int index;
        boolean isPeak;
        boolean isValley;
        boolean leftEdge;
        boolean rightEdge;
    }

    /**
     * Groups consecutive outlier samples into runs and records the index of the most extreme
     * sample of each run in results. With useUpper, a value more than the margin below the mean
     * counts as an outlier; with useLower, a value more than the margin above it does.
     */
    class Tracker {

        CopyOnWriteArrayList results;
        double threshold;
        double bestValue;
        int bestIndex;
        private boolean useUpper;
        private boolean useLower;
        private double[] values;
        private double tolerance;
        private boolean[] rejectedFlags;

        public Tracker(boolean useUpper, boolean useLower, double[] values,
                       double tolerance, boolean[] rejectedFlags, double threshold) {

            this.results = new CopyOnWriteArrayList();
            this.bestValue = 0.0;
            this.bestIndex = -1;
            this.useUpper = useUpper;
            this.useLower = useLower;
            this.values = values;
            this.threshold = threshold;
            this.tolerance = tolerance;
            this.rejectedFlags = rejectedFlags;
        }

        /**
         * Emits the run still open at the end of the data, so a run that reaches the last sample
         * is kept.
         */
        CopyOnWriteArrayList finish() {

            if (this.bestIndex != -1) {

                this.results.add(this.bestIndex);
            }

            return this.results;
        }

        void offer(int index, double mean, double deviation) {

            if (index < this.values.length) {

                // The margin is never below threshold; for example, a threshold of 10 with
                // deviation 5 and tolerance 0.6 gives max(10, 3) = 10.
                double margin = Math.max(this.threshold, deviation * this.tolerance);
                boolean outlier = this.useUpper && this.values[index] < mean - margin;
                if (this.useLower) {

                    outlier |= this.values[index] > mean + margin;
                }

                if (outlier) {

                    if (this.bestIndex == -1) {

                        this.bestValue = this.values[index];
                        this.bestIndex = index;

                    } else if (Math.abs(this.values[index] - mean) > Math.abs(
                            this.bestValue - mean)) {

                        this.bestValue = this.values[index];
                        this.bestIndex = index;
                    }

                    if (this.rejectedFlags != null) {

                        this.rejectedFlags[index] = false;
                    }

                } else {

                    // The first sample that is not an outlier closes the run and records the run's
                    // best index.
                    if (this.bestIndex != -1) {

                        this.results.add(this.bestIndex);
                    }

                    if (this.rejectedFlags != null) {

                        this.rejectedFlags[index] = true;
                    }

                    this.bestIndex = -1;
                }
            }
        }
    }
}
