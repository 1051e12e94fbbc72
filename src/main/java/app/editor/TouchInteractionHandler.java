/*
 * Handles touches while the text tool is active. Each event is first offered to the selected text
 * box through dispatchTouch, which forwards it in the box's local frame. Otherwise an ACTION_UP
 * with little travel counts as a tap. handleTap converts the tap to page coordinates and tries
 * each placement strategy in turn: select an existing box, centre a new box in a nearby polygon,
 * align a rotated box to one nearby line, use the body snapper's offset, and finally align to
 * nearby centres. The per-gesture fields inverseTransform and touchOutside are reset on each
 * ACTION_DOWN and read by later events of the same gesture.
 */
package app.editor;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.alsatro.AppController;
import com.alsatro.Workspace;

import app.shape.BaseShape;
import app.shape.PolygonShape;
import app.shape.GraphShape;
import app.shape.LineShape;
import app.shape.ShapeContainer;
import app.shape.Vec2;
import app.shape2.AreaUpdater;
import app.snap3.BodySnapper;
import geometry.GeometryUtil;
import geometry.LineIntersection;
import geometry.TransformMatrix;

public class TouchInteractionHandler {

    // -------------------------------------------------------------------------
    // State set up in the constructor
    // -------------------------------------------------------------------------

    private TextTool page;
    private Workspace document;
    private AppController editorHost;
    /**
     * Built over the workspace in the constructor and used only by placeInGap.
     */
    private BodySnapper placementFinder;
    /**
     * The renderer from settings, used here only to intersect a probe segment with graph shapes in
     * isBlockedByOther.
     */
    private LineIntersection intersector;

    // -------------------------------------------------------------------------
    // Mutable per-gesture state
    // -------------------------------------------------------------------------

    private TransformMatrix inverseTransform = new TransformMatrix();

    /**
     * Set when any event of the current gesture misses the selected box, and cleared on
     * ACTION_DOWN.
     */
    private boolean touchOutside = false;

    // -------------------------------------------------------------------------
    // AlignmentState — holds resolved snap coordinates for nearby-text alignment
    // -------------------------------------------------------------------------

    class AlignmentState {

        /**
         * NaN means no candidate has been offered yet on that axis.
         */
        float snapX = Float.NaN;
        float snapY = Float.NaN;
        float targetX;
        float targetY;

        AlignmentState(float x, float y) {
            targetX = x;
            targetY = y;
        }

        boolean hasSnapX() { return !Float.isNaN(snapX); }

        boolean hasSnapY() { return !Float.isNaN(snapY); }

        void offerSnapX(float candidate) {
            // Keeps whichever candidate is closer to the target; a tie keeps the earlier one
            // because the comparison is strict. With targetX 100, offering 104 and then 98 leaves
            // 98, since 2 < 4.
            if (Float.isNaN(snapX) || Math.abs(snapX - targetX) > Math.abs(candidate - targetX)) {
                snapX = candidate;
            }
        }

        void offerSnapY(float candidate) {
            if (Float.isNaN(snapY) || Math.abs(snapY - targetY) > Math.abs(candidate - targetY)) {
                snapY = candidate;
            }
        }

        /**
         * Each axis falls back to the raw target on its own, so a box can snap in X only, in Y
         * only, or not at all.
         */
        float getAlignedX() { return Float.isNaN(snapX) ? targetX : snapX; }
        float getAlignedY() { return Float.isNaN(snapY) ? targetY : snapY; }
    }

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public TouchInteractionHandler(AppController app) {
        page = app.getFileOps();
        document = app.getEditor();
        editorHost = app;
        placementFinder = new BodySnapper(document);
        intersector = app.getSettings().getRenderer();
    }

    // -------------------------------------------------------------------------
    // Gesture entry point
    // -------------------------------------------------------------------------

    public void onTouch(MotionEvent event) {
        // Events in other tools are ignored entirely, so the per-gesture state is left untouched.
        if (!document.isTool(Workspace.Tool.Text)) {
            return;
        }
        handleGesture(event);
    }

    private void handleGesture(MotionEvent event) {
        // An event consumed by the selected text box never reaches tap placement.
        if (dispatchTouch(event)) {
            return;
        }

        int action = event.getActionMasked();
        // A down ends the pen stroke the touch manager began for it. Tap placement runs only on
        // ACTION_UP, once the travel is known. Downs, moves and cancels return here.
        if (action == MotionEvent.ACTION_DOWN) {
            editorHost.getHandler().recordTouch(event.getEventTime());
        }
        if (action != MotionEvent.ACTION_UP) {
            return;
        }

        // A tap is a gesture whose largest travel is under three base sizes; with a base size of
        // 10, anything under 30 counts.
        if (editorHost.getHandler().maxMovement < document.getScaledBaseSize() * 3) {
            handleTap(event);
            editorHost.getHandler().recordTouch(event.getEventTime());
        }

        // touchOutside is false only when every event of the gesture either hit the selected box
        // or found it empty.
        if (!isTouchOutside()) {
            editorHost.getHandler().recordTouch(event.getEventTime());
        }
    }

    // -------------------------------------------------------------------------
    // Tap dispatch — selects a strategy based on what is near the touch point
    // -------------------------------------------------------------------------

    public void handleTap(MotionEvent event) {
        // Later queries and placements work in page coordinates, not screen coordinates.
        float pageX = document.toPageX(event.getX());
        float pageY = document.toPageY(event.getY());

        // The same radius is used for the circle query and for growing text bounds in selectAt.
        float selectRadius = document.getScaledBaseSize() * 2;
        Collection<BaseShape> candidates = document.getSelector().queryCircle(pageX, pageY, selectRadius);
        // Copying into a set drops duplicate shapes; iteration order is then unspecified, so the
        // first match among several is arbitrary.
        Set<BaseShape> nearbyShapes = new HashSet<>(candidates);
        Vec2 tapPoint = new Vec2(pageX, pageY);

        // The first strategy that returns true wins. alignToNearby always returns true, so it is
        // the final fallback.
        if (selectAt(tapPoint, nearbyShapes, selectRadius)) {
            return;
        }
        if (snapToShape(tapPoint, nearbyShapes)) {
            return;
        }
        if (alignToLine(tapPoint)) {
            return;
        }
        if (placeInGap(tapPoint)) {
            return;
        }
        alignToNearby(tapPoint);
    }

    // -------------------------------------------------------------------------
    // Select an existing, non-empty text box near the point
    // -------------------------------------------------------------------------

    private boolean selectAt(Vec2 tapPoint, Collection<BaseShape> nearbyShapes, float selectRadius) {
        for (BaseShape shape : nearbyShapes) {
            if (!(shape instanceof TextShape)) {
                continue;
            }
            TextShape textShape = (TextShape) shape;
            if (textShape.getBounds() == null) {
                continue;
            }
            // The bounds are copied into a new RectF so that inset does not change the shape. With
            // bounds 0..100 and radius 20, the test area becomes -20..120.
            RectF bounds = new RectF(textShape.getBounds());
            bounds.inset(-selectRadius, -selectRadius);
            // Empty text boxes are never selected, so a tap on one falls through to the placement
            // strategies.
            if (bounds.contains(tapPoint.x, tapPoint.y) && !textShape.isEmptyText()) {
                page.select(textShape);
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Place a new text box centred in a nearby box shape that is large enough
    // -------------------------------------------------------------------------

    private boolean snapToShape(Vec2 tapPoint, Collection<BaseShape> nearbyShapes) {
        for (BaseShape shape : nearbyShapes) {
            if (!(shape instanceof PolygonShape)) {
                continue;
            }
            BaseShape boxShape = (PolygonShape) shape;
            // These bounds are read before recomputeBounds. They drive the size filter and become
            // the new text's bounds, while the centre comes from the recomputed bounds.
            RectF bounds = new RectF(shape.getBounds());
            // Both sides must reach two base sizes, or the polygon is too small to hold text.
            if (bounds.width() < document.getScaledBaseSize() * 2
                    || bounds.height() < document.getScaledBaseSize() * 2) {
                continue;
            }

            boxShape.recomputeBounds();
            Vec2 center = Vec2.ofRectCenter(boxShape.getBounds());
            // Only polygons whose centre lies within four base sizes of the tap qualify.
            if (center.distanceTo(tapPoint) > document.getScaledBaseSize() * 4) {
                continue;
            }
            // A non-empty text box already near the centre is selected instead of stacking a
            // second one there.
            if (selectAt(center, nearbyShapes, document.getScaledBaseSize() * 2)) {
                return true;
            }

            TextShape newText = page.getOrCreateAt(center.x, center.y);
            BaseShape parent = shape.getParent();
            // When the parent is a loop edge, the new text joins that container and keeps a
            // back-reference to it. The cast relies on such a parent being a ShapeContainer.
            if (parent != null && AreaUpdater.isLoopEdge(parent)) {
                ShapeContainer container = (ShapeContainer) parent;
                container.addShape(newText);
                newText.container = container;
            }
            newText.setBoundsRect(bounds);
            newText.resetGravity();
            page.select(newText);
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Place a new text box at the offset found by the body snapper
    // -------------------------------------------------------------------------

    private boolean placeInGap(Vec2 tapPoint) {
        float fontSize = page.scaledFontSize();
        TextShape textShape = page.getOrCreateAt(tapPoint.x, tapPoint.y);
        // A provisional rectangle around the tap, with extents of five and one and a half font
        // sizes, gives the snapper a body to fit.
        RectF rect0 = page.rectAround(tapPoint.x, tapPoint.y, fontSize * 5, fontSize * 1.5f);
        textShape.setBoundsFromRect(rect0);

        Rect bounds = new Rect();
        // The snapper takes integer bounds, so the float rectangle is rounded.
        rect0.round(bounds);

        // The cast applies to getScaledBaseSize alone, before the multiplication: a base size of
        // 7.8 gives 7 * 3 = 21.
        Vec2 placement = placementFinder.snapBodyDelta(textShape, bounds, (int) document.getScaledBaseSize() * 3);
        // No offset found means this strategy declines and the next one runs.
        if (placement == null) {
            return false;
        }

        // The snapper returns a delta, which is added to the tap point rather than used as a
        // position.
        Vec2 finalPos = tapPoint.add(placement);
        textShape.resetGravity();
        textShape.setBoundsRect(page.boundsFor(finalPos.x, finalPos.y, textShape));
        page.select(textShape);
        return true;
    }

    // -------------------------------------------------------------------------
    // Place a rotated text box along the only suitable nearby line
    // -------------------------------------------------------------------------

    private boolean alignToLine(Vec2 tapPoint) {
        int tapX = (int) tapPoint.x;
        int tapY = (int) tapPoint.y;
        int fontSize = (int) page.scaledFontSize();
        // With font size 20 and base size 10, searchHalf is max(20, 80) = 80.
        int searchHalf = (int) Math.max(fontSize, document.getScaledBaseSize() * 8);

        Rect searchRect = new Rect(tapX - searchHalf, tapY - searchHalf, tapX + searchHalf, tapY + searchHalf);
        // Despite the names, both points share the tap's x. The query runs along the vertical
        // segment from searchHalf above the tap to searchHalf below it.
        Vec2 rectTopLeft = new Vec2(tapX, tapY - searchHalf);
        Vec2 rectBottomRight = new Vec2(tapX, tapY + searchHalf);
        Collection<BaseShape> nearbyShapes = document
                .getSelector().queryLine(rectTopLeft, rectBottomRight, 0, 0);

        // Lines shorter than the lesser of five font sizes and ten base sizes are ignored.
        float minLineLength = Math.min(fontSize * 5, document.getScaledBaseSize() * 10);
        LineShape hitLine = null;
        Vec2 alignedPoint = null;

        for (BaseShape shape : nearbyShapes) {
            if (!(shape instanceof LineShape)) {
                continue;
            }
            LineShape line = (LineShape) shape;
            if (line.getLength() < minLineLength) {
                continue;
            }
            double angle = GeometryUtil.normalizeAngle(line.getAngle());
            double maxAngle = 1.3962634015954636; // 80 degrees in radians
            // Lines more than 80 degrees from horizontal after normalization are skipped.
            if (Math.abs(angle) > maxAngle) {
                continue;
            }
            Vec2 intersection = GeometryUtil.findIntersectionOnSegment(line, tapPoint, false);
            // The intersection found for the tap must lie between the line's endpoints.
            if (!GeometryUtil.isCrossingBounds(intersection, line.getStart(), line.getStop())) {
                continue;
            }
            // Steps 0.6 font sizes from the intersection towards the tap. With the intersection at
            // (0,0), the tap at (0,10) and font size 20, the point is (0,12).
            Vec2 aligned = tapPoint.minus(intersection).normalizeInPlace()
                    .scaleInPlace(fontSize * 0.6f).addInPlace(intersection);
            // A candidate is dropped when another graph shape crosses the probe segment around the
            // aligned point.
            if (isBlockedByOther(aligned, line, minLineLength / 2)) {
                continue;
            }
            // more than one candidate line: do not guess
            if (hitLine != null) {
                hitLine = null;
                alignedPoint = null;
                break;
            }
            hitLine = line;
            alignedPoint = aligned;
        }

        if (hitLine != null) {
            TextShape textShape = page.getOrCreateAt(alignedPoint.x, alignedPoint.y);
            textShape.resetGravity();
            textShape.setBoundsRect(page.boundsFor(alignedPoint.x, alignedPoint.y, textShape));
            // The line's normalized angle is converted from radians to degrees, and the box is
            // rotated about its own anchor point.
            double rotation = GeometryUtil.normalizeAngle(hitLine.getAngle()) * 180.0 / Math.PI;
            textShape.rotate((float) rotation, alignedPoint.x, alignedPoint.y);
            page.select(textShape);
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Align to the centres of nearby shapes
    // -------------------------------------------------------------------------

    private boolean alignToNearby(Vec2 tapPoint) {
        float tapX = tapPoint.x;
        float tapY = tapPoint.y;
        AlignmentState alignment = new AlignmentState(tapX, tapY);
        float baseSize = document.getScaledBaseSize();
        float fontSize = page.scaledFontSize();

        Rect nearbyRect = new Rect();
        // The rectangle is rounded to integers because queryRect takes a Rect.
        page.rectAround(tapX, tapY, fontSize * 3, fontSize * 2).round(nearbyRect);

        Set<BaseShape> nearbyShapes = document.getSelector().queryRect(nearbyRect, true);
        // Recently drained shapes are considered too, even when the rectangle query misses them.
        nearbyShapes.addAll(document.drainRecent());
        // Only text neighbours with this same gravity are considered.
        int gravity = document.getPainter().getJoinFlags();

        for (BaseShape shape : nearbyShapes) {
            if (!shape.isIndexed()) {
                continue;
            }
            Vec2 neighborCenter = new Vec2();

            if (shape instanceof TextShape) {
                TextShape neighbor = (TextShape) shape;
                if (neighbor.isEmptyText()) {
                    continue;
                }
                if (neighbor.getGravity() != gravity) {
                    continue;
                }
                // Rotated text neighbours, with rotation magnitude above 1, are skipped so the box
                // aligns only to upright text.
                if (Math.abs(neighbor.getEditText().getRotation()) > 1) {
                    continue;
                }
                neighborCenter.x = neighbor.getCenterX();
                neighborCenter.y = neighbor.getCenterY();
            } else {
                Rect bounds = shape.getBounds();
                if (bounds == null) {
                    continue;
                }
                neighborCenter = Vec2.ofRectCenter(bounds);
            }

            // When the gravity is not CENTER, no neighbour contributes and the box lands at the
            // raw tap point.
            if (gravity != Gravity.CENTER) {
                continue;
            }
            // A neighbour is near on an axis when its centre is within three base sizes of the tap
            // on that axis.
            boolean nearX = Math.abs(neighborCenter.x - tapX) < baseSize * 3;
            boolean nearY = Math.abs(neighborCenter.y - tapY) < baseSize * 3;
            if (nearX) {
                alignment.offerSnapX(neighborCenter.x);
            }
            if (nearY) {
                // Near only in Y, the box shares the neighbour's row. Near on both axes, it moves
                // one line height (1.5 font sizes) above or below the neighbour, on the tap's
                // side: neighbour y 200, tap y 190 and font size 20 give 170.
                float snapY = !nearX ? neighborCenter.y
                        : tapY < neighborCenter.y ? neighborCenter.y - fontSize * 1.5f : neighborCenter.y + fontSize * 1.5f;
                alignment.offerSnapY(snapY);
            }
        }

        float finalX = alignment.getAlignedX();
        float finalY = alignment.getAlignedY();
        Log.d(getClass().getSimpleName(),
                "aligned X " + alignment.hasSnapX() + " Y " + alignment.hasSnapY());
        TextShape textShape = page.getOrCreateAt(finalX, finalY);
        textShape.resetGravity();
        textShape.setBoundsRect(page.boundsFor(finalX, finalY, textShape));
        page.select(textShape);
        return true;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private boolean isBlockedByOther(Vec2 origin, LineShape lineShape, float lookahead) {
        // The unit direction of the line orients the probe segment along it.
        Vec2 dir = lineShape.getStop().minus(lineShape.getStart()).normalizeInPlace();
        // The probe is centred on origin and has a total length of lookahead: a lookahead of 50
        // reaches 25 each way.
        Vec2 aheadEnd = origin.add(dir.scale(lookahead / 2));
        Vec2 behindEnd = origin.add(dir.scale(-lookahead / 2));
        Collection<BaseShape> segmentHits = document
                .getSelector().queryLine(aheadEnd, behindEnd, 0, 0);
        // The intersector works on shapes, so the probe is wrapped in a temporary LineShape.
        LineShape segment = new LineShape(aheadEnd, behindEnd, null, null);
        for (BaseShape scan : segmentHits) {
            // The line being aligned to cannot block itself.
            if (scan == lineShape) {
                continue;
            }
            if (!(scan instanceof GraphShape)) {
                continue;
            }
            Vec2[] hit = intersector.intersect(segment, (GraphShape) scan);
            // Any intersection at all counts as blocked.
            if (hit != null) {
                return true;
            }
        }
        return false;
    }

    private TransformMatrix createInverseTransform(TextShape shape) {
        // Maps event coordinates into the edit text's local frame by undoing its left/top offset
        // and then its rotation.
        TransformMatrix inv = new TransformMatrix();
        inv.postTranslate(-shape.getEditText().getLeft(), -shape.getEditText().getTop());
        inv.postRotate(-shape.getEditText().getRotation());
        return inv;
    }

    private boolean hitTest(float x, float y) {
        TextShape selected = page.getSelected();
        // A hit requires a visible overlay and a selection. A box without points is tested against
        // its integer-rounded bounds; otherwise containsPoint is used with a base-size tolerance.
        return document.getOverlay().isVisible()
                && selected != null
                && (selected.getPoints() == null
                        ? (selected.getBounds() == null ? false : selected.getBounds().contains(Math.round(x), Math.round(y)))
                        : selected.containsPoint(new Vec2(x, y), document.getScaledBaseSize()));
    }

    private void forwardEvent(MotionEvent event, TextShape shape, TransformMatrix inv) {
        // The edit text receives a transformed copy, which leaves the caller's event unchanged;
        // the copy is recycled once it has been delivered.
        MotionEvent sub = MotionEvent.obtain(event);
        sub.transform(inv.getMatrix());
        shape.getEditText().onTouchEvent(sub);
        sub.recycle();
    }

    public boolean dispatchTouch(MotionEvent event) {
        // Each new gesture starts with no cached transform and no outside touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            inverseTransform = null;
            touchOutside = false;
        }
        if (hitTest(document.toPageX(event.getX()), document.toPageY(event.getY()))) {
            TextShape textShape = page.getSelected();
            // An empty selected box does not consume the event, and the event is not counted as
            // outside either.
            if (!textShape.isEmptyText()) {
                // The transform is built from the first hit event and reused for the rest of the
                // gesture, so every event in the gesture maps through the same frame.
                if (inverseTransform == null) {
                    inverseTransform = createInverseTransform(textShape);
                }
                forwardEvent(event, textShape, inverseTransform);
                return true;
            }
        } else {
            touchOutside = true;
        }
        return false;
    }

    public boolean isTouchOutside() {
        return touchOutside;
    }
}
