/*
 * Drags the current selection with one or two fingers and, on lift, tries to snap a single moved
 * shape to nearby geometry. Each touch event becomes a StrokeSegment. startStroke records the
 * selected shapes with their start bounds, and every later segment becomes a matrix relative to
 * the previous one, which is applied to the shapes and folded into the running transform. On lift,
 * onStrokeEnd records an undo action for the whole move, runs snapShape when exactly one shape
 * moved, and notifies the document; endStroke instead reverts the running transform. segments,
 * transform, snapTargets, pointCache and started hold per-stroke state that startStroke resets.
 */
package app.strokes;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import app.snap3.AngleUtil;
import app.snap3.BodySnapper;
import app.snap3.Connectable;
import app.snap3.ControlLine;
import app.snap3.ControlPoint;
import app.snap3.LineAdjustment;
import app.snap3.PointSnapper;
import app.snap3.SnapManager;
import app.shape.BaseShape;
import app.shape.LineShape;
import app.shape.Vec2;
import app.shape2.CompositeShape;
import app.shape2.ShapeLinker;
import app.shape2.ShapeLinker2;
import app.shape2.ShapeTracker;
import app.pelvara.PelvaRa;
import app.undo.RotateMoveAction;
import app.undo.UndoManager;
import app.events.EventManager;
import geometry.TransformMatrix;
import com.alsatro.AppController;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.EditorMenu;
import com.alsatro.ui.menu.HintController;
import selection.History;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class ShapeAlignHandler {
    /**
     * Maps each selected shape with non-null bounds to a copy of its bounds taken at stroke start;
     * applyTransform fits from these start bounds.
     */
    private HashMap<BaseShape, RectF> snapTargets = new HashMap();
    private History selectionTool;
    /**
     * Union of all start bounds; transformSegment maps it through the candidate transform to test
     * the size limit.
     */
    private RectF bounds;
    /**
     * The larger of the page width and height, set in startStroke; a mapped selection wider or
     * taller than this is refused.
     */
    private float snapThreshold;
    private StrokeSegment currentSegment;
    /**
     * Held segments of the current stroke, oldest first; only the newest is read when computing
     * the next delta.
     */
    private ArrayDeque<StrokeSegment> segments = new ArrayDeque();
    /**
     * Total transform applied since startStroke; endStroke inverts it and the undo action in
     * alignSelection records it.
     */
    private TransformMatrix transform = new TransformMatrix();
    private AppController activity;
    private EventManager settings;
    private SnapManager pageGraphics;
    private UndoManager actionListener;
    private BodySnapper fitter;
    private ShapeLinker2 groupSnapper;
    private PointSnapper shapeSnapper;
    /**
     * False until an event passes the distance or 800 ms gate in onStroke; until then no shape
     * moves.
     */
    private boolean started = false;
    /**
     * Stays true while every segment built this stroke had one finger; snapShape then skips
     * rotation snapping and snapGroup uses translation only.
     */
    private boolean firstSegment = true;
    private long lastTime = 0L;
    private boolean sizeWarningShown = false;
    private Workspace document;
    private EditorMenu menu;
    /**
     * Four times the scaled base size; normalizeLength spreads the base two-finger segment to at
     * least this span.
     */
    private double minDistance;
    /**
     * First position seen for each pointer id in the current stroke, cleared in startStroke.
     */
    private SparseArray<Vec2> pointCache = new SparseArray();

    public ShapeAlignHandler(AppController activity) {
        this.activity = activity;
        this.document = activity.getEditor();
        this.settings = activity.getTaskQueue();
        this.actionListener = activity.getUndoManager();
        this.transform = new TransformMatrix();
        this.menu = activity.getMenu();
        this.selectionTool = this.document.getOverlay();
        this.pageGraphics = this.document.getCache();
        this.groupSnapper = this.document.getScheduler().getLinker();
        this.shapeSnapper = this.document.getScheduler().getDragger();
        this.fitter = new BodySnapper(this.document);
    }

    /**
     * A lifted finger ends the stroke. Any other type starts a stroke when no segments are held,
     * then extends it. Each new segment is turned into a transform relative to the previous one.
     */
    public void onStroke(TouchEvent event) {
        if (event.isUp()) {
            this.onStrokeEnd(event);
        } else {
            // The first event of a stroke becomes the base segment. The same event is then built
            // into a second segment below, which the gate drops because its cached distance is 0
            // and no time has passed.
            if (this.segments.isEmpty()) {
                this.startStroke(event);
            }

            StrokeSegment segment = new StrokeSegment(event);
            // This is set before the gate, so a two-finger event that gets dropped still counts.
            if (!segment.isSinglePoint()) {
                this.firstSegment = false;
            }

            // Until started, an event is dropped without being stored. For example, with a base
            // size of 20, a finger 12 units from where it went down 300 ms earlier is dropped,
            // while at 900 ms even an unmoved finger starts the drag.
            if (!this.started) {
                long time = event.time();
                // ignore small, quick moves right after the stroke began
                if (segment.cachedDistance() < this.document.getScaledBaseSize() && time - this.lastTime < 800L) {
                    return;
                }

                this.started = true;
                this.menu.dismissPanels();
            }

            if (!this.segments.isEmpty()) {
                StrokeSegment last = this.segments.peekLast();
                // Moves the shapes by the change from the previous held segment to this one; a
                // refused move leaves them in place.
                this.transformSegment(last, segment);
                this.document.refresh();
            }

            this.segments.add(segment);

            // Caps the deque at 100 segments; older ones are never read again.
            while(this.segments.size() > 100) {
                this.segments.pollFirst();
            }

        }
    }

    /**
     * Cancels a drag: if it had started, applies the inverse of the running transform to each
     * target, then drops the segments. With no segments held it does nothing.
     */
    public void endStroke() {
        if (!this.segments.isEmpty()) {
            if (this.started) {
                TransformMatrix inverse = new TransformMatrix();
                this.transform.invertInto(inverse);
                this.applyTransformAll(inverse);
            }

            this.segments.clear();
        }
    }

    /**
     * Rebuilds the targets from the current selection. Shapes whose getBounds is null are left
     * out, so this stroke never moves or snaps them.
     */
    private void collectSnapTargets() {
        this.snapTargets.clear();
        this.bounds = new RectF();

        Iterator<BaseShape> iterator = this.selectionTool.getSelection().iterator();

        while(iterator.hasNext()) {
            BaseShape shape = iterator.next();
            Rect bounds = shape.getBounds();
            if (bounds != null) {
                RectF targetBounds = new RectF(bounds);
                this.snapTargets.put(shape, targetBounds);
                this.bounds.union(targetBounds);
            }
        }

    }

    /**
     * Commits a finished drag, and a drag that never started changes nothing. Otherwise one undo
     * action covering every target and the running transform is added first, then a lone target is
     * snapped, which may add a second action.
     */
    private void alignSelection() {
        StrokeSegment last = this.segments.peekLast();
        if (!this.started) {
            this.finishAlignment(false);
        } else {
            if (this.document.isMode(Workspace.EditMode.SelectMulti)) {
                this.document.toggleMode(Workspace.EditMode.SelectMulti);
            }

            this.activity.getUndoManager().addAction(new RotateMoveAction(this.snapTargets.keySet(), this.transform));
            boolean changed = false;
            // Snapping runs only for a single moved shape; with several, they stay where the drag
            // left them.
            if (this.snapTargets.size() == 1) {
                BaseShape shape0 = this.snapTargets.keySet().iterator().next();
                changed = this.snapShape(shape0, last, this.firstSegment);
            }

            Iterator<BaseShape> iterator = this.snapTargets.keySet().iterator();

            // Every moved shape is passed to updateShapeNotify with these flags after the move,
            // whether or not a snap happened.
            while(iterator.hasNext()) {
                BaseShape shape = iterator.next();
                this.document.updateShapeNotify(shape, false, true);
            }

            this.menu.dismissPanels();
            this.menu.resetSelection();
            this.finishAlignment(changed);
        }
    }

    /**
     * Builds the matrix that carries prev's finger positions to curr's, composes it after the
     * running transform, and maps the start bounds through the result. For example, a 1000 by 800
     * page gives a limit of 1000; start bounds 400 wide pinched up 3 times become 1200, so the
     * move is refused, the warning shows and an identity matrix is returned.
     */
    private TransformMatrix transformSegment(StrokeSegment prev, StrokeSegment curr) {
        TransformMatrix matrix = curr.transformTo(prev);
        TransformMatrix testMatrix = new TransformMatrix(this.transform);
        testMatrix.postConcat(matrix);
        RectF dest = new RectF(this.bounds);
        testMatrix.mapRect(dest);
        // only accept the move while the selection still fits on the page
        if (!(dest.width() > this.snapThreshold) && !(dest.height() > this.snapThreshold)) {
            // The step matrix is applied to each shape's current geometry, then each shape is
            // fitted from its start bounds with the new total. The running transform is replaced
            // only when the move is accepted.
            this.applyTransformAll(matrix);
            this.transform = testMatrix;
            this.applyTransform(testMatrix);
            this.showDragHint();
            return matrix;
        } else {
            this.warnMaxSize();
            return new TransformMatrix();
        }
    }

    /**
     * Shows the size warning for 2 s. While hints are not done-hidden it repeats on each refused
     * move; otherwise it shows only until sizeWarningShown is set, because showDragHint clears
     * that flag only while hints are not done-hidden.
     */
    private void warnMaxSize() {
        if (!this.sizeWarningShown || !HintController.isDoneHidden()) {
            HintController.showStaticMessageFor("Max size for shape in screen. Zoom out if possible", 2000L);
            this.sizeWarningShown = true;
        }

    }

    /**
     * Called after each accepted move, so the 20 s beginner hint is re-posted on every move.
     */
    private void showDragHint() {
        if (!HintController.isDoneHidden()) {
            if (HintController.isBeginnerMsgEnabled()) {
                HintController.showStaticMessageFor("Drag to move, 2 fingers to transform", 20000L);
            }

            this.sizeWarningShown = false;
        }
    }

    /**
     * Closes the panels and the selection menu. For beginners only, it then posts the undo hint on
     * success or refreshes the hint otherwise.
     */
    private void finishAlignment(boolean success) {
        this.menu.dismissPanels();
        this.menu.resetSelection();
        if (HintController.isBeginnerMsgEnabled()) {
            if (success) {
                HintController.postMessage("Shape aligned. Top right button to undo", 2000L, true);
            } else {
                HintController.refreshIfBeginner(true);
            }

        }
    }

    /**
     * Tries, in order, a line-group snap for a LineShape, then a rotation snap, then a body snap
     * or, failing that, a point snap. Any change is recorded as one auto-align undo action
     * carrying the combined matrix. Returns whether anything changed.
     */
    private boolean snapShape(BaseShape shape, StrokeSegment last, boolean first) {
        if (shape instanceof LineShape && this.snapGroup((LineShape)shape, last, first)) {
            return true;
        } else {
            // Bounds are recomputed because the drag moved the shape. The query then finds shapes
            // overlapping the new bounds, plus those drained from the recent list.
            shape.recomputeBounds();
            AbstractCollection<BaseShape> scannedShapes = this.document.getSelector().queryRect(shape.getBounds(), true);
            scannedShapes.addAll(this.document.drainRecent());
            TransformMatrix totalMatrix = new TransformMatrix();
            boolean changed = false;
            // Rotation is snapped only after a two-finger segment; first is true for one-finger
            // strokes.
            if (!first) {
                Vec2 center = last.midOrStart();
                double baseSize = this.document.getScaledBaseSize();
                // rotation snap tolerance: 10 degrees for one finger, at most 15 degrees for two
                double tolerance = 0.17453292519943295;
                if (!last.isSinglePoint()) {
                    // The tolerance narrows as the fingers spread. With a base size of 20 and
                    // fingers 400 apart, atan2(20, 200) is about 0.0997 rad, near 5.7 degrees,
                    // which is under the 15 degree cap.
                    tolerance = Math.min(Math.atan2(baseSize, last.length() / 2.0), 0.2617993877991494);
                }

                double rad = AngleUtil.computeRotation(shape, tolerance);
                if (rad != 0.0) {
                    // Converts the returned radians to degrees with the sign flipped (0.1 rad
                    // gives about -5.73 degrees) and rotates around the last segment's midpoint or
                    // single point.
                    float deg = (float)(-(rad / Math.PI * 180.0));
                    totalMatrix.setRotationAround(deg, center.x, center.y);
                    shape.applyTransform(totalMatrix);
                    shape.recomputeBounds();
                    changed = true;
                }
            }

            // The body snap searches within 1.5 times the scaled base size. Its delta is folded
            // into totalMatrix, and this method does not apply it to the shape itself.
            TransformMatrix deltaMatrix = this.fitter.snapBody(shape, shape.getBounds(), (int)(this.document.getScaledBaseSize() * 1.5F), null);
            if (deltaMatrix != null) {
                totalMatrix.postConcat(deltaMatrix);
                changed = true;
            }

            // The point snap against the scanned shapes is tried only when the body snap found
            // nothing; its delta is both applied to the shape and recorded.
            if (deltaMatrix == null) {
                deltaMatrix = this.shapeSnapper.findSnapOffset(shape, scannedShapes, null, this.document.getScaledBaseSize() * 1.5F);
                if (deltaMatrix != null) {
                    totalMatrix.postConcat(deltaMatrix);
                    shape.applyTransform(deltaMatrix);
                    changed = true;
                }
            }

            if (changed) {
                // Marked autoAlign and added as a separate action after the move action from
                // alignSelection.
                RotateMoveAction uAction = new RotateMoveAction(shape, totalMatrix);
                uAction.autoAlign = true;
                this.actionListener.addAction(uAction);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Snaps a line's two end nodes to nearby connection points and relinks the shapes they attach
     * to. A false return means at most one connectable was found, and snapShape then falls back to
     * its generic path; the node resets and snap lookups have already run by then.
     */
    private boolean snapGroup(LineShape line, StrokeSegment segment, boolean first) {
        float snapDistance = this.document.getScaledBaseSize();
        ControlLine label = line.getLabel();
        label.moveToTargets();
        ControlPoint p0 = label.getFirstNode();
        ControlPoint p1 = label.getSecondNode();
        p0.reset(false, true);
        p1.reset(false, true);
        LineAdjustment uAction = new LineAdjustment(line);
        // One-finger strokes snap by translating all of the label's points together.
        if (first) {
            this.pageGraphics.translateSnap(snapDistance, label.getPoints());
        } else {
            double lineLength = line.getLength();
            if (!segment.isSinglePoint()) {
                // Scales the search radius by line length over finger span. A base size of 20,
                // fingers 200 apart and a line of 500 give a radius of 50.
                snapDistance = (float)(snapDistance / segment.length() * lineLength);
            }

            this.pageGraphics.lookForSnap(p1, snapDistance);
            this.pageGraphics.lookForSnap(p0, snapDistance);
        }

        // Union of both nodes' constraints; a Connectable shared by both counts once.
        HashSet<Connectable> shapesOnSnap = label.getFirstNode().copyConstraints();
        shapesOnSnap.addAll(label.getSecondNode().copyConstraints());
        if (shapesOnSnap.size() <= 1) {
            return false;
        } else {
            if (first) {
                label.updateCurve();
                this.document.updateShapeNotify(label.getShape(), false, false);
                p0.lock(false);
                p1.lock(false);
            } else {
                // For a two-finger drag, the label is reset and snaps are recomputed among its
                // neighbouring lines and points within the base size, then those links are
                // cleared.
                HashSet<ControlLine> neighbours0 = new HashSet();
                HashSet<ControlPoint> neighbours1 = new HashSet();
                label.reset(false);
                this.pageGraphics.collectNeighbours(label, neighbours0, neighbours1);
                this.pageGraphics.computeSnaps(neighbours0, neighbours1, this.document.getScaledBaseSize());
                label.updateCurve();
                this.document.updateShapeNotify(label.getShape(), false, false);
                this.pageGraphics.clearLinks(neighbours0);
                label.markChanged(true);
            }

            // Collects the distinct shapes that own the connectables and links them. After the
            // builder is applied to the document, the line adjustment is recorded as one undo
            // action with that solver and builder.
            HashSet<BaseShape> shapes = new HashSet();
            Iterator<Connectable> iterator = shapesOnSnap.iterator();

            while(iterator.hasNext()) {
                Connectable c = iterator.next();
                shapes.add(c.getShape());
            }

            ShapeLinker builder = new ShapeLinker();
            ShapeTracker solverObject = new ShapeTracker();
            this.groupSnapper.linkShapesSimple(builder, solverObject, shapes, true, false);
            uAction.setSolver(solverObject);
            uAction.setAdjustListener(builder);
            builder.applyToCanvas(this.document, this.settings);
            this.actionListener.addAction(uAction);
            return true;
        }
    }

    /**
     * Fits each target, under its write lock, from the start bounds saved in snapTargets using the
     * given total transform.
     */
    private void applyTransform(TransformMatrix transform) {
        Iterator<BaseShape> iterator = this.snapTargets.keySet().iterator();

        while(iterator.hasNext()) {
            BaseShape shape = iterator.next();
            shape.lockWrite();
            shape.fitBounds(this.snapTargets.get(shape), transform);
            shape.unlockWrite();
        }

    }

    /**
     * Applies a matrix to each target's current geometry under its write lock; it is used for step
     * deltas and for the inverse in endStroke.
     */
    private void applyTransformAll(TransformMatrix transform) {
        Iterator<BaseShape> iterator = this.snapTargets.keySet().iterator();

        while(iterator.hasNext()) {
            BaseShape shape = iterator.next();
            shape.lockWrite();
            shape.applyTransform(transform);
            shape.unlockWrite();
        }

    }

    private void startStroke(TouchEvent e) {
        this.currentSegment = new StrokeSegment(e);
        this.minDistance = this.document.getScaledBaseSize() * 4.0F;
        // Spreads close fingers before storing the base segment, so the first two-finger mapping
        // has a span of at least minDistance.
        this.currentSegment.normalizeLength();
        this.segments.add(this.currentSegment);
        // Clears the running transform, the gate timer and the per-pointer origins left by the
        // previous stroke.
        this.transform.reset();
        this.lastTime = e.time();
        this.pointCache.clear();
        this.started = false;
        this.firstSegment = true;
        // The size limit is taken from the page at stroke start.
        this.snapThreshold = Math.max(this.document.getPage().getWidth(), this.document.getPage().getHeight());
        // Targets are read from the selection only here, so selection changes during a stroke do
        // not change which shapes move.
        this.collectSnapTargets();
    }

    /**
     * PelvaRa views, including those nested in CompositeShape children, are shown again after the
     * stroke.
     */
    private void refreshShapes(Collection<BaseShape> shapes) {
        Iterator<BaseShape> iterator = shapes.iterator();

        while(iterator.hasNext()) {
            BaseShape shape = iterator.next();
            if (shape instanceof PelvaRa) {
                PelvaRa webBlock = (PelvaRa)shape;
                webBlock.showWebView();
            } else if (shape instanceof CompositeShape) {
                CompositeShape group = (CompositeShape)shape;
                this.refreshShapes(group.getChildren2());
            }
        }
    }

    /**
     * With held segments, the drag is committed and the segments dropped, so a later endStroke
     * cannot revert it. A lift without a stroke only finishes the hints. Either way, the targets
     * of the last stroke are then refreshed.
     */
    private void onStrokeEnd(TouchEvent event) {
        if (!this.segments.isEmpty()) {
            this.alignSelection();
            this.segments.clear();
        } else {
            this.finishAlignment(false);
        }

        this.refreshShapes(this.snapTargets.keySet());
    }

    /**
     * Holds one event's finger positions: pointer 0 as start and, when present, pointer 1 as end.
     * A single-finger segment has NaN end coordinates and endId -1.
     */
    class StrokeSegment {
        int startId;
        int endId;
        float startX;
        float startY;
        float endX;
        float endY;
        Long time;

        StrokeSegment(TouchEvent e) {
            this.startX = e.pointers[0].points[0].x;
            this.startY = e.pointers[0].points[0].y;
            this.startId = e.pointers[0].pointerId;
            if (e.pointers.length > 1) {
                this.endX = e.pointers[1].points[0].x;
                this.endY = e.pointers[1].points[0].y;
                this.endId = e.pointers[1].pointerId;
            } else {
                this.endX = this.endY = Float.NaN;
                this.endId = -1;
            }

            this.time = e.time();
        }

        /**
         * Returns this segment's point held by the same finger as ref's first pointer. With ids
         * (3, 5) here and ref's start id 5 it gives the end point; otherwise it gives the start
         * point.
         */
        private Vec2 startPointFor(StrokeSegment ref) {
            int refIndex = this.endId == ref.startId ? 1 : 0;
            return this.pointAt(refIndex);
        }

        private Vec2 pointAt(int index) {
            return index == 1 ? new Vec2(this.endX, this.endY) : new Vec2(this.startX, this.startY);
        }

        private TransformMatrix offsetBetween(Vec2 source, Vec2 target) {
            TransformMatrix matrix = new TransformMatrix();
            matrix.setTranslation(target.x - source.x, target.y - source.y);
            return matrix;
        }

        /**
         * Returns identity unless both of ref's pointer ids appear in this segment. In that case
         * it maps ref's two points onto this segment's, pairing start with start and end with end.
         */
        private TransformMatrix matchingTransform(StrokeSegment ref) {
            TransformMatrix matrix = new TransformMatrix();
            if (ref.startId != this.startId && ref.startId != this.endId) {
                return matrix;
            } else if (ref.endId != this.startId && ref.endId != this.endId) {
                return matrix;
            } else {
                float[] src = new float[]{ref.startX, ref.startY, ref.endX, ref.endY};
                float[] dst = new float[]{this.startX, this.startY, this.endX, this.endY};
                matrix.setPointMapping(src, dst);
                return matrix;
            }
        }

        Vec2 midOrStart() {
            if (this.isSinglePoint()) {
                return new Vec2(this.startX, this.startY);
            } else {
                float midX = (this.startX + this.endX) / 2.0F;
                float midY = (this.startY + this.endY) / 2.0F;
                return new Vec2(midX, midY);
            }
        }

        double length() {
            return Math.hypot(this.startX - this.endX, this.startY - this.endY);
        }

        Vec2 startPoint() {
            return new Vec2(this.startX, this.startY);
        }

        Vec2 endPoint() {
            return new Vec2(this.endX, this.endY);
        }

        // spreads two close fingers apart around their midpoint to at least minDistance
        void normalizeLength() {
            if (!this.isSinglePoint()) {
                double len = Math.hypot(this.startX - this.endX, this.startY - this.endY);
                float scale = Float.NaN;
                // With minDistance 80 and fingers 40 apart the scale is 2, so each point moves to
                // 40 units from the midpoint; wider spans are left alone.
                if (len < ShapeAlignHandler.this.minDistance) {
                    scale = (float)(ShapeAlignHandler.this.minDistance / len);
                }

                if (!Float.isNaN(scale)) {
                    Vec2 mid = this.midOrStart();
                    float midX = mid.x;
                    float midY = mid.y;
                    this.startX = midX + (this.startX - midX) * scale;
                    this.endX = midX + (this.endX - midX) * scale;
                    this.startY = midY + (this.startY - midY) * scale;
                    this.endY = midY + (this.endY - midY) * scale;
                }

            }
        }

        /**
         * Returns the larger of each finger's distances from where it was first seen this stroke;
         * the first sighting of an id stores the point and counts as 0.
         */
        double cachedDistance() {
            double distance = this.distanceFromCache(this.startPoint(), this.startId);
            if (this.isSinglePoint()) {
                return distance;
            } else {
                double distance2 = this.distanceFromCache(this.endPoint(), this.endId);
                return Math.max(distance, distance2);
            }
        }

        // distance to the first point seen for this pointer id; remembers the point if none yet
        double distanceFromCache(Vec2 point, int id) {
            Vec2 cached = ShapeAlignHandler.this.pointCache.get(id);
            if (cached == null) {
                ShapeAlignHandler.this.pointCache.put(id, point);
                return 0.0;
            } else {
                return point.distanceTo(cached);
            }
        }

        boolean isSinglePoint() {
            return this.endId == -1;
        }

        /**
         * Picks a mapping by finger count. Two fingers on both sides use point mapping. Otherwise
         * it translates between points of the same finger where the two-finger side can tell
         * which, and between the two start points, whatever their ids, when both have one finger.
         */
        TransformMatrix transformTo(StrokeSegment prev) {
            if (!prev.isSinglePoint() && !this.isSinglePoint()) {
                return this.matchingTransform(prev);
            } else if (!prev.isSinglePoint()) {
                Vec2 start = prev.startPointFor(this);
                return this.offsetBetween(start, this.pointAt(0));
            } else if (!this.isSinglePoint()) {
                Vec2 start = prev.pointAt(0);
                return this.offsetBetween(start, this.startPointFor(prev));
            } else {
                return this.offsetBetween(prev.pointAt(0), this.pointAt(0));
            }
        }
    }
}
