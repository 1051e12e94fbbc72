package app.snap3;

import app.shape.BaseShape;
import app.shape.Vec2;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The label of a shape: owns the ControlPoints of the shape and keeps the shape and its points in
 * sync for snapping, merging, splitting and undo.
 * <p>
 * Several members stand under more than one name; each alias hands on to the one that the
 * subclasses override, so an override is reached under every name.
 */
public abstract class Connectable {

    /**
     * State of a label saved for undo; restore() puts it back.
     */
    public interface Snapshot {
        void restore();

        Connectable getState();

        /**
         * apply and getConnectable are aliases; an implementation needs only restore and getState.
         */
        default void apply() {
            restore();
        }

        default Connectable getConnectable() {
            return getState();
        }
    }

    /**
     * fixed backs setLocked, isFrozen and isFixed alike; isFixed ignores its point.
     */
    public boolean fixed;
    public boolean dirty;
    public boolean flagged;
    public boolean connected;
    public boolean needsRefresh;

    /**
     * Adjusters and connectors registered on this label; connectables and connectors are the same set.
     */
    public HashSet<ScoredItem> constraints = new HashSet<>();
    /**
     * Same set object, not a copy: adding under any of the three names adds to all of them.
     */
    public HashSet<ScoredItem> connectables = constraints;
    public HashSet<ScoredItem> connectors = constraints;

    public abstract Set getPoints();

    public abstract ControlPoint findPointAt(Vec2 v);

    public abstract boolean removePoint(ControlPoint p);

    public abstract void replacePoint(ControlPoint oldPoint, ControlPoint newPoint);

    public boolean containsPoint(ControlPoint p) {
        return getPoints().contains(p);
    }

    public boolean contains(ControlPoint p) {
        return containsPoint(p);
    }

    /**
     * Copies the links of another label onto this one; map takes the other's shapes to their copies.
     */
    public void copyFrom(Connectable other, HashMap map) {
        absorb(other, map);
    }

    /**
     * Does nothing here; subclasses override absorb, and copyFrom reaches it.
     */
    public void absorb(Connectable other, HashMap map) {
    }

    public void setLocked(boolean lock) {
        fixed = lock;
    }

    public boolean isFrozen() {
        return fixed;
    }

    public boolean isFixed(ControlPoint p) {
        return fixed;
    }

    /**
     * By default no point is an end, so nothing blocks or is adjustable unless a subclass says so.
     */
    public boolean isEndpoint(ControlPoint p) {
        return false;
    }

    /**
     * A point at an end cannot be detached from the label.
     */
    public boolean isBlocking(ControlPoint p) {
        return isEndpoint(p);
    }

    public boolean isAdjustableAt(ControlPoint p) {
        return isEndpoint(p);
    }

    /**
     * Merging p in would put it into this label twice.
     */
    public boolean conflictsWith(ControlPoint p) {
        return contains(p);
    }

    /**
     * Chain getShape, getLineControl, getLayout, which ends in null; overriding any link reaches
     * every name above it.
     */
    public BaseShape getShape(ControlPoint p) {
        return getLineControl(p);
    }

    public BaseShape getLineControl(ControlPoint p) {
        return getLayout();
    }

    public BaseShape getLayout() {
        return null;
    }

    public BaseShape getShape() {
        return getShape(null);
    }

    public BaseShape getOwnerShape() {
        return getShape(null);
    }

    /**
     * Where the shape wants the point to be, or null.
     */
    public Vec2 getPointOn(ControlPoint p) {
        // Chain getPointOn, getEndPosition, getPosition, which returns null by default.
        return getEndPosition(p);
    }

    public Vec2 getEndPosition(ControlPoint p) {
        return getPosition(p);
    }

    public Vec2 getPosition(ControlPoint p) {
        return null;
    }

    /**
     * Directions in which the point may be dragged while it stays on this label, or null.
     */
    public Collection getLinkPoints(ControlPoint p, Connectable other) {
        // Chain getLinkPoints, getDragPositions, getSnapCandidates, which returns null by default.
        return getDragPositions(p, other);
    }

    public Collection getDragPositions(ControlPoint p, Connectable other) {
        return getSnapCandidates(p, other);
    }

    public Collection getSnapCandidates(ControlPoint p, Connectable other) {
        return null;
    }

    /**
     * Whether the shape matches the points.
     */
    public boolean isSatisfied() {
        // Chain isSatisfied, isAtDefault, isValid; a label with no override always counts as
        // satisfied.
        return isAtDefault();
    }

    public boolean isAtDefault() {
        return isValid();
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Pushes the point positions into the shape.
     */
    public void updateCurve() {
    }

    /**
     * updateLayout and refresh both end in updateCurve, so overriding that one covers all three.
     */
    public void updateLayout() {
        updateCurve();
    }

    public void refresh() {
        updateCurve();
    }

    /**
     * Moves the points back onto the shape.
     */
    public void moveToTargets() {
    }

    /**
     * resetToDefault ends in moveToTargets.
     */
    public void resetToDefault() {
        moveToTargets();
    }

    public void update() {
    }

    public void clearCache() {
    }

    public void setDirty(boolean d) {
        dirty = d;
    }

    public void markChanged(boolean d) {
        setDirty(d);
    }

    /**
     * Null by default: a label without createSnapshot saves nothing for undo.
     */
    public Snapshot snapshot() {
        return createSnapshot();
    }

    public Snapshot createSnapshot() {
        return null;
    }

    public ControlPoint attachedPointAt(Vec2 v) {
        return findPointAt(v);
    }

    public void transferTo(ControlPoint from, ControlPoint to) {
        replacePoint(from, to);
    }

    public void detachFrom(ControlPoint p) {
        removePoint(p);
    }

    public void detach(ControlPoint p) {
        detachFrom(p);
    }

    /**
     * Freedom of p as seen by this label: unbounded when the label is fixed, else the merged
     * states of its adjusters. An adjuster in known is skipped unless this label is in applied.
     */
    public ControlPoint.MergeState mergeStateFor(ControlPoint p, Set known, Set applied) {
        // A fixed label reports the point as unbounded and asks none of its adjusters.
        if (fixed) return p.new MergeState().setUnbounded();
        ControlPoint.MergeState s = p.new MergeState();
        for (ScoredItem item : constraints) {
            // Skipped only when the item is already known and this label is not among the applied
            // ones.
            if (known != null && known.contains(item) && (applied == null || !applied.contains(this)))
                continue;
            s.mergeWith(item.stateFor(p, this));
            // Once the point is fixed, further adjusters cannot change the result.
            if (s.fixed) break;
        }
        return s;
    }

    /**
     * The other labels that share a point with this one.
     */
    public Set<Connectable> getLinks() {
        HashSet<Connectable> links = new HashSet<>();
        for (Object p : getPoints()) {
            // Every label holding one of the points is collected, this one included, hence the
            // removal below.
            links.addAll(((ControlPoint) p).copyConstraints());
        }
        links.remove(this);
        return links;
    }

    /**
     * Adds this label and the labels linked to it through shared points, up to depth links away.
     */
    public void gatherConnected(int depth, Set out) {
        // Depth 0 adds only this label and depth 1 also its direct links. A label already in out
        // stops the walk, so cycles end.
        if (depth < 0 || !out.add(this)) return;
        for (Connectable c : getLinks()) {
            c.gatherConnected(depth - 1, out);
        }
    }
}
