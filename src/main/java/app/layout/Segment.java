/*
 * Describes a span of a RawLine between startIndex and endIndex, where a start or end override
 * other than -1 replaces that end's index. Endpoints, chord length and the string form resolve
 * through the override-aware accessors. computeTangents sums the turning along the span into
 * winding and, unless a redraw is required, fills in the two tangent vectors. Most remaining
 * fields are public state with defaults set in the constructor.
 */
package app.layout;

import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.Vec2;
import geometry.GeometryUtil;

public class Segment {
    public Vec2 startTangent, endTangent;
    public SegmentPath metrics;
    public int startIndex, endIndex;
    public RawLine line;
    private ProfileTracer config;
    public boolean closed, visible, selected, highlighted, dirty, smooth, reversed, flagged, hidden,
            locked, flipped;
    public double offsetZ, offsetX, offsetY, winding;
    public int priority;
    boolean finished;
    public int count;
    private int endOverride, startOverride;

    public Segment(RawLine line) {
        finished = false;
        winding = 0;
        priority = -10;
        count = 0;
        offsetX = offsetY = offsetZ = 0.0;
        // A value of -1 means no override, so the accessors fall back to startIndex and endIndex.
        endOverride = startOverride = -1;
        this.line = line;
        this.config = line.getListener();
        this.flagged = false;
    }

    private Vec2 endPoint() {
        return endPointOn(line);
    }

    float searchRadius() {
        // For a scaled width of 4 the radius is 6.
        return 1.5F * line.getListener().getScaledWidth();
    }

    /**
     * Tangents are only assigned while still null, so a later call keeps the first ones, while the
     * winding sum is recomputed from zero on each call.
     */
    void computeTangents(boolean requiresScreenRedraw) {
        Vec2 handlePoint = startPoint();
        Vec2 proposedDirection = null;
        float strokeWidth = line.getListener().getScaledWidth();
        float outwardThreshold = searchRadius();
        winding = 0;

        // accumulate the absolute turning angle between successive steps
        for (int index = startIndex + 1; index <= endIndex; ++index) {
            Vec2 out = line.getPointAt(index);
            // Points within the radius (Manhattan distance) of the last kept point are skipped, so
            // small jitter adds no turning.
            if (out.manhattanDistance(handlePoint) < outwardThreshold) continue;
            final Vec2 handleVector = out.minus(handlePoint);
            if (proposedDirection != null) {
                double direction = handleVector.angle();
                direction -= proposedDirection.angle();
                direction = GeometryUtil.wrapAngle(direction);
                // The absolute value makes left and right turns both add to winding; steps at
                // angles 0 then pi/2 add pi/2.
                winding += Math.abs(direction);
            }
            proposedDirection = handleVector;
            handlePoint = out;
        }


        // In the redraw case only winding is updated and the tangents keep their previous values.
        if (requiresScreenRedraw) {
            return;
        }
        final Vec2 startLocation = startPoint();
        final Vec2 endLocation = endPoint();

        int index;
        // The search runs past endIndex to the end of the whole line, looking for the first point
        // more than twice the stroke width from the start location.
        for (index = startIndex + 1; index < line.size(); ++index) {
            Vec2 out = line.getPointAt(index);
            if (out.manhattanDistance(startLocation) > strokeWidth * 2.0f) {
                endTangent = out.minus(startLocation);
                break;
            }
        }
        if (endTangent == null) {
            // If no point was far enough, index has reached line.size(), so the last point of the
            // line is used; a start at the final point yields a zero vector.
            endTangent = line.getPointAt(index - 1).minus(startLocation);
        }
        // This scans backward to index 0, not to startIndex.
        for (index = endIndex - 1; index >= 0; --index) {
            Vec2 out = line.getPointAt(index);
            if (out.manhattanDistance(endLocation) > strokeWidth * 2.0f) {
                startTangent = endLocation.minus(out);
                break;
            }
        }
        if (startTangent == null) {
            // After an exhausted scan, index is -1, so this uses point 0.
            startTangent = endLocation.minus(line.getPointAt(index + 1));
        }
    }


    public Vec2 nearestPoint(Vec2 target) {
        if (this.line == null) {
            return null;
        }
        int index = line.getListener().findClosest(target, startIndex, endIndex);
        // A closest index outside the span is reported as no match.
        if (index < startIndex || index > endIndex) {
            return null;
        }
        return line.getPointAt(index);
    }

    public int getStartIndex() {
        if (startOverride != -1) {
            return startOverride;
        } else {
            return startIndex;
        }
    }

    public int getEndIndex() {
        if (endOverride != -1) {
            return endOverride;
        } else {
            return endIndex;
        }
    }

    public Vec2 startPoint() {
        return startPointOn(line);
    }

    public Vec2 startPointOn(RawLine target) {
        if (startOverride != -1) {
            return target.getPointAt(startOverride);
        } else
            return target.getPointAt(startIndex);
    }


    public Vec2 endPointOn(RawLine lin) {
        if (endOverride != -1) {
            return lin.getPointAt(endOverride);
        } else
            return lin.getPointAt(endIndex);
    }

    /**
     * The given line is read with this segment's indices, overrides included.
     */
    public double chordLength(RawLine line) {
        return (startPointOn(line).minus(endPointOn(line)).length());
    }

    /**
     * The array must hold at least three values, in x, y, z order.
     */
    public void setOffsets(double[] offsets) {
        offsetX = offsets[0];
        offsetY = offsets[1];
        offsetZ = offsets[2];
    }

    public void setEndOverride(int line) {
        this.endOverride = line;
    }

    public void setStartOverride(int line) {
        this.startOverride = line;
    }

    public void markFinished() {
        finished = true;
    }

    double arcSpan() {
        // Raw indices are used, ignoring overrides, and the absolute value drops any sign from the
        // argument order.
        return Math.abs(line.lengthBetween(endIndex, startIndex));
    }

    @Override public String toString() {
        return "Segment " + getStartIndex() + " " + startPointOn(line) + " - " + getEndIndex()+" "+endPointOn(line);
    }
}
