/*
 * Places an Android text view over the workspace so the user can edit text, and keeps the shape's
 * model state alongside it. The box origin and size are stored in model units, the rotation lives
 * on the view, and the text size is held in the style's spacing value. moveBy and syncSizeToText
 * convert that state to screen margins and pixel sizes. applyTransform derives a rotation and
 * scale from any matrix and updates the box, text size and origin from them. layoutOutline
 * measures the laid-out lines into four model-space corners, which drawOutline, getPoints and
 * getChildren use. toSvgElement writes one tspan per layout line, and attach and detach add or
 * remove the view on the UI thread.
 */
package app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.text.InputType;
import android.text.Layout;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import app.shape.BaseShape;
import app.shape.StrokeStyle;
import app.shape.Vec2;

import app.snap3.Connectable;
import app.snap3.FixedPointGroup;

import com.alsatro.AppController;
import com.alsatro.R;
import com.alsatro.Workspace;

import geometry.Arc;
import geometry.CrashLog;
import geometry.Geometry;
import geometry.GeometryUtil;
import geometry.TransformMatrix;

import svg.StyleAttr;
import svg.SvgWriter;
import svg.SvgWriter.RenderOptions;
import svg.SvgWriter.SvgNode;
import svg.TextAttr;
import svg.TransformAttr;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Listens to its own view's focus, so that losing focus hides the live view and draw() renders the
 * text onto the canvas instead.
 */
public class TextShape extends BaseShape implements View.OnFocusChangeListener {

    /**
     * largest allowed box dimension, also used to limit the view margins
     */
    private static float DENSITY_PX = Workspace.getBaseSize()
            * 160.0F;

    /**
     * When true, the view keeps its background drawable and draw() adds a diagonal line across the
     * box.
     */
    private static boolean DEBUG_BORDERS = false;

    /**
     * Box width in model units, capped by DENSITY_PX in resizeBox; syncSizeToText converts it to
     * screen pixels for the view.
     */
    private int boxWidth = 500;

    private int boxHeight = 500;

    /**
     * Four model-space corners in the order top-left, top-right, bottom-right, bottom-left; null
     * until setBoundsFromRect or layoutOutline first fills them.
     */
    private Vec2[] points;

    /**
     * Used here only to convert the text size to pixels for the SVG font-size attribute.
     */
    private TextTool fontScaler;

    boolean resizing = false;

    private FixedPointGroup inputHandler = null;

    /**
     * Cached outline built from points; buildOutlinePath rebuilds it only when it is empty, so any
     * code that changes points resets it.
     */
    private Path outlinePath = new Path();

    /**
     * View scale set by setSize; it multiplies the view's text size, the canvas translation in
     * draw() and the outline stroke width.
     */
    private float scale = 1f;

    private boolean debugLog = false;

    /**
     * Set by show and requestRelayout, and cleared by layoutOutline once the outline has been
     * measured against a real layout.
     */
    boolean needsLayout = true;

    /**
     * Upper bound enforced by setTextSizeClamped; each successful resizeBox sets it back to
     * unbounded.
     */
    private float maxTextSize = Float.MAX_VALUE;
    private AppController host;
    private Workspace workspace;
    // origin in model space
    private float originX;
    private float originY;
    /**
     * The view holds the text, gravity and rotation; its rotation is the shape's rotation
     * everywhere below.
     */
    private EditorView editText;
    private RelativeLayout container3;
    /**
     * Its margins position the view inside container3: left and top give the screen position, and
     * the right and bottom margins are computed in moveBy.
     */
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * creates a text shape with a dynamically sized text view
     */
    public TextShape(AppController host, float tap_x, float tap_y) {

        // The order matters here, because setStyle at the end dereferences host and editText, so
        // both must be assigned first.
        super();
        this.host = host;
        workspace = host.getEditor();

        inputHandler = new FixedPointGroup(this);

        // The host activity's layout must contain container3; attach and detach add the view to it
        // and remove it.
        container3 = (RelativeLayout) host.getActivity()
                .findViewById(R.id.container3);

        editText = new EditorView(host, this);

        // Zero padding keeps the view's content origin on the box's top-left corner, which the
        // outline and the SVG line positions assume.
        editText.setPadding(0, 0, 0, 0);
        if (!DEBUG_BORDERS) {
            editText.setBackgroundDrawable(null);
        }
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Copies the workspace painter's style and applies its font, size and colour to the view.
        setStyle(workspace.getPainter());

        // WRAP_CONTENT is only the starting value; syncSizeToText sets the actual width and
        // height.
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Pinning to the parent's top-left makes the margins set in moveBy absolute screen
        // offsets.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);


        editText.setOnFocusChangeListener(host.getMenu());

        this.originX = tap_x;
        this.originY = tap_y;


        // A View keeps a single focus listener, so this call decides who gets focus events, and
        // they reach onFocusChange below.
        editText.setOnFocusChangeListener(this);
        fontScaler = host.getFileOps();

        editText.setGravity(Gravity.CENTER);

        // A pivot at 0,0 turns the view about its top-left corner, the same point as
        // originX/originY; toLocalPoints, transformPoints and applyTransform all rotate about that
        // corner.
        editText.setPivotX(0);
        editText.setPivotY(0);
    }

    private void showEditor() {
        // Shows the editor in its hidden state: the view is set INVISIBLE and keepHidden is set.
        show(false);
    }

    /**
     * copy current text shape dimensions to the internal Android text view
     */
    private void syncSizeToText() {

        // Converts the model-unit box to screen pixels, for example a 500-unit box at a factor of
        // 2 gives 1000 pixels.
        int updated_width = Math.round((workspace.scaleToScreen(getWidth())));
        int updated_height = Math.round((workspace.scaleToScreen(getHeight2())));
        editText.setWidth(updated_width);
        editText.setHeight(updated_height);

        // When the view is not focused, its laid-out size and right/bottom edges are set directly
        // from the current left/top, so draw() can render it at the new size before any layout
        // pass runs.
        if (!editText.isFocused()) {
            editText.applyMeasuredSize(updated_width, updated_height);
            float encapX = editText.getLeft() + updated_width;
            editText.setRight(Math.round(encapX));
            float encapY = editText.getTop() + updated_height;
            editText.setBottom(Math.round(encapY));
        }

    }

    private void setLineAttributes(SvgNode gElement, int gravity, int line, float lh,
            float height, float paddingTop, float refPointX, float refPointY) {

        float offsetX = originX + refPointX;

        float y = originY + line * lh + refPointY + height;
        // Only exact Gravity.CENTER uses a middle anchor; every other gravity writes a
        // left-anchored x and drops any anchor attribute.
        if (gravity != Gravity.CENTER) {
            gElement.removeAttribute(TextAttr.TEXT_ANCHOR);
            gElement.putAttribute(TextAttr.X, offsetX + "");
            gElement.putAttribute(TextAttr.Y, y + "");
        } else {
            gElement.putAttribute(TextAttr.TEXT_ANCHOR, "middle");

            // boxWidth / 2 is integer division, so a 501-wide box puts the anchor 250 units from
            // the left edge.
            gElement.putAttribute(TextAttr.X, (offsetX + boxWidth / 2) + "");
            gElement.putAttribute(TextAttr.Y, (y + paddingTop) + "");
        }
    }

    /**
     * Returns false and changes nothing when either side exceeds DENSITY_PX; callers treat that as
     * a rejected scale.
     */
    private boolean resizeBox(int w, int h) {
        if (w > DENSITY_PX || h > DENSITY_PX) {
            return false;
        }

        // The box dimensions are written under the shape's write lock.
        lockWrite();

        boxWidth = (int) Math.min(w, DENSITY_PX);
        boxHeight = (int) Math.min(h, DENSITY_PX);

        unlockWrite();

        maxTextSize = Float.MAX_VALUE;

        // Resizes the view and requests a relayout, which lets layoutOutline re-measure the
        // corners.
        syncSizeToText();
        requestRelayout();
        editText.invalidate();

        return true;
    }

    private void drawOutline(Canvas canvas, Paint paint) {

        // The stroke width follows the view scale, so the outline keeps its visual weight at any
        // zoom.
        paint.setStrokeWidth(2f * scale);
        applyHighlight(paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(buildOutlinePath(), paint);
        // Clears any mask filter left on the paint, so it does not carry over to later drawing
        // with the same paint.
        paint.setMaskFilter(null);
    }

    private Path buildOutlinePath() {
        // The path starts at the bottom-left corner and runs through all four points, so its last
        // segment ends back at the bottom-left corner and closes the outline.
        if (outlinePath.isEmpty() && points != null && points.length == 4) {

            outlinePath.moveTo(points[3].x,
                    points[3].y);

            for (Vec2 p : points) {
                outlinePath.lineTo(p.x, p.y);
            }
        }

        return outlinePath;
    }

    /**
     * Returns the model x that stays fixed during resizeTo, chosen by horizontal gravity. For
     * example originX 10 and boxWidth 200 give 210 for right alignment and 110 for centred; any
     * unlisted gravity falls back to the left edge.
     */
    private float getAnchorX() {
        float anchorOffsetX;
        switch (getHorizontalAlign()) {
            case Gravity.LEFT:
                anchorOffsetX = originX;
                break;
            case Gravity.RIGHT:
                anchorOffsetX = originX + boxWidth;
                break;
            case Gravity.CENTER_HORIZONTAL:
                anchorOffsetX = originX + boxWidth / 2;
                break;
            default:
                anchorOffsetX = originX;
        }
        return anchorOffsetX;
    }

    /**
     * The vertical counterpart of getAnchorX, for example originY 0 and boxHeight 100 give 100 for
     * bottom alignment and 50 for centred.
     */
    private float getAnchorY() {
        float anchorOffsetY;
        switch (getVerticalAlign()) {
            case Gravity.TOP:
                anchorOffsetY = originY;
                break;
            case Gravity.BOTTOM:
                anchorOffsetY = originY + boxHeight;
                break;
            case Gravity.CENTER_VERTICAL:
                anchorOffsetY = originY + boxHeight / 2;
                break;
            default:
                anchorOffsetY = originY;
        }
        return anchorOffsetY;
    }

    public void show(boolean shouldShow) {

        // Passing false hides the view; either way it is marked shown, flagged for a new layout,
        // repositioned and resized.
        if (!shouldShow) {
            editText.setVisibility(View.INVISIBLE);
            editText.keepHidden = true;
        }
        editText.shown = true;
        needsLayout = true;
        editText.requestLayout();

        refreshPosition();

        syncSizeToText();
    }

    public void refreshPosition() {
        // Recomputes the margins from the current origin with no extra offset.
        moveBy(0, 0);
    }

    /**
     * The deltas are in screen pixels and are added after the origin is converted to screen
     * coordinates.
     */
    public void moveBy(float deltaX, float deltaY) {

        int visibleX = Math.round(workspace.toScreenX(originX) + deltaX);
        int visibleY = Math.round(workspace.toScreenY(originY) + deltaY);

        // This is the distance from the view's position to the page's right and bottom edges,
        // stretched by 10%. For example a page width of 1000 and visibleX 400 give 600, then 660.
        float encapX = workspace.getPageWidth() - visibleX;
        float encapY = workspace.getPageHeight() - visibleY;

        int encapLeft = Math.round(encapX * 1.1f);
        int encapBottom = Math.round(encapY * 1.1f);

        // The min makes each margin at most -DENSITY_PX*scale, so with a positive scale the right
        // and bottom margins always end up negative. A negative margin lets the view reach past
        // the container edge instead of being shrunk to fit it.
        encapLeft = Math.min((int) (-DENSITY_PX * scale), encapLeft);
        encapBottom = Math.min((int) (-DENSITY_PX * scale), encapBottom);

        // encapLeft is passed as the right margin, because setMargins takes left, top, right and
        // bottom in that order.
        layoutParams.setMargins(visibleX,
                visibleY, encapLeft, encapBottom);
        editText.requestLayout();
        editText.invalidate();
    }

    public void resetRotation() {
        editText.setRotation(0);
    }

    public void setFont(FontItem item) {

        // A null font is ignored, so the current typeface stays.
        if (item == null) {
            return;
        }

        editText.setTypeface(item.loadTypeface(host.getActivity()));
        // Storing the font as the fill pattern is what setStyle and toSvgElement read back later.
        getStyle().setFillPattern(item);
    }

    public void setMaxTextSize(float max) {
        maxTextSize = max;
        // Spacing holds the text size, so an existing size larger than the new cap is shrunk to
        // the cap.
        if (style.getSpacing() > maxTextSize) {
            setTextSizeClamped(maxTextSize);
        }
    }

    public void setBoundsFromRect(RectF rect) {
        if (points == null) {
            // Corners are created on first use and then overwritten in place, in the same corner
            // order that layoutOutline uses.
            points = new Vec2[] { new Vec2(), new Vec2(), new Vec2(),
                    new Vec2(), };
        }
        points[0].x = rect.left;
        points[0].y = rect.top;
        points[1].x = rect.right;
        points[1].y = rect.top;
        points[2].x = rect.right;
        points[2].y = rect.bottom;
        points[3].x = rect.left;
        points[3].y = rect.bottom;

    }

    public void resetGravity() {
        editText.setGravity(Gravity.CENTER);
    }

    public void setBoundsRect(RectF rect) {
        lockWrite();

        originX = rect.left;
        originY = rect.top;

        unlockWrite();

        // If either side exceeds DENSITY_PX, resizeBox rejects it and the box keeps its old size,
        // while the origin has already moved.
        resizeBox(Math.round(rect.width()), Math.round(rect.height()));

        refreshPosition();
    }

    public void setTextSizeClamped(float size) {

        // Sizes above the cap are ignored, not reduced to it; for example with a cap of 40, a
        // request for 50 leaves the size unchanged.
        if (size > maxTextSize) {
            return;
        }

        style.setSpacing(size);

        // The stored size is in model units, and the view gets it multiplied by the current view
        // scale.
        editText.setTextSize(size * scale);

        requestRelayout();
    }

    /**
     * text shapes don't use a stroke, so their text size is set using the
     * style.spacing param
     */
    @Override
    public void setStyle(StrokeStyle styleToCopy) {

        // Copies the style so that later edits to the workspace painter do not change this shape.
        this.style = new StrokeStyle(styleToCopy);

        style.setFillPattern(styleToCopy.getFillPattern());
        style.setSpacing(styleToCopy.getSpacing());

        style.setStyle(Paint.Style.FILL);
        // Text uses the source's stroke colour as its fill, and the view's text colour and alpha
        // also come from the stroke values.
        style.setFillColor(styleToCopy.getStrokeColor());

        FontItem font = style.getFillPattern();
        EditorView tv = this.editText;
        // The fill pattern must be a loaded FontItem at this point, because its typeface is
        // requested straight away.
        tv.setTypeface(font.loadTypeface(host.getActivity()));

        setTextSizeClamped(style.getSpacing());

        tv.setTextColor(style.getStrokeColor());
        tv.setAlpha(style.getStrokeAlpha());
        tv.setWillNotCacheDrawing(true);
        tv.setTextIsSelectable(false);
        // Returning false from onCreateActionMode tells Android not to start the selection action
        // mode, so no copy/paste bar appears for the text.
        tv.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

    }

    /**
     * Changes the given points in place, first to screen-scaled offsets from the origin and then
     * un-rotated into the view's frame. For example (110,60) with origin (100,50) and a factor of
     * 2 becomes (20,20) before the rotation is undone.
     */
    public Vec2[] toLocalPoints(Vec2... worldPoints) {

        for (Vec2 p : worldPoints) {
            p.x -= originX;
            p.y -= originY;
            p.x = workspace.scaleToScreen(p.x);
            p.y = workspace.scaleToScreen(p.y);
        }

        float[] localPoints = Geometry.toFloatArray(worldPoints, null);

        TransformMatrix view = new TransformMatrix();

        /**
         * apply the inverse of the text view's rotation by negating the angle
         */
        view.setRotation(-editText.getRotation());
        view.mapPoints(localPoints);

        return Geometry.toPoints(localPoints, null);
    }

    public void requestRelayout() {
        // Flags the outline for re-measuring and asks Android for a new layout pass of the view.
        needsLayout = true;
        editText.requestLayout();
    }

    @Override
    public void setSize(float scale) {
        // Applies a new view scale to the text size, the margins and the pixel size.
        this.scale = scale;
        editText.setTextSize(style.getSpacing() * this.scale);
        refreshPosition();
        syncSizeToText();
    }

    @Override
    public void applyTransform(TransformMatrix matrix) {
        // If the live editor has focus, focus moves to the pad view first, and onFocusChange then
        // hides the editor before the geometry changes.
        if (editText.isFocused()) {

            CrashLog.logStack(getClass().getSimpleName(),
                    "text shape has focus while transforming");

            this.host.getActivity().getPadView().requestFocus();
        }

        float originAbsX;

        float originAbsY;

        /**
         *
         * get the center of the box in document coords
         *
         */
        originAbsX = boxWidth / 2;
        originAbsY = boxHeight / 2;

        float center[] = {originAbsX, originAbsY};

        TransformMatrix rotate = new TransformMatrix();

        rotate.setRotation(editText.getRotation());

        // Rotating the half-size offset and adding the origin gives the model-space centre of the
        // rotated box.
        rotate.mapPoints(center);

        originAbsX = originX + center[0];
        originAbsY = originY + center[1];
        /**
         *
         * set up two points in a line and transform them, and then examine the
         * resulting line to derive rotation and size
         *
         */
        float[] transformed = new float[] {originAbsX - 1, originAbsY,
                originAbsX + 1, originAbsY,

        };

        matrix.mapPoints(transformed);

        float line2Length = (float) Math.hypot(transformed[3] - transformed[1],
                transformed[2] - transformed[0]) / 2;

        // atan2 returns radians, and these are converted to the degrees that View.setRotation
        // expects.
        float line2Rotation = (float) (Math.atan2(transformed[3]
                - transformed[1], transformed[2] - transformed[0]) / Math.PI * 180);

        // The mapped midpoint becomes the new centre of the box.
        float line2CenterX = (transformed[2] + transformed[0]) / 2;

        float line2CenterY = (transformed[3] + transformed[1]) / 2;

        boolean scaleRejected = false;

        if (debugLog) {
            Log.d("TextShape",
                    "encapEditText.getRotation() " + editText.getRotation());
        }

        editText.setRotation(editText.getRotation() + line2Rotation);

        /**
         * only resize the box when the bounds are wider than 70% of the box
         * width
         */
        if (getBounds() != null
                && getBounds().width() > (getWidth() * .7)) {

            scaleRejected = !resizeBox(Math.round(boxWidth * line2Length),
                    Math.round(boxHeight * line2Length)

            );
        }
        // The text scales by the same factor as the box unless the box resize was rejected for
        // exceeding DENSITY_PX.
        if (!scaleRejected) {

            setTextSizeClamped(getTextSize() * line2Length);
        } else if (debugLog) {
            Log.d("TextShape", "text size scale rejected");
        }

        // Subtracting the rotated half-size from the new centre gives the top-left pivot, so the
        // box centre lands on the mapped centre.
        Vec2 offset = new Vec2(boxWidth / 2, boxHeight / 2);

        TransformMatrix view = new TransformMatrix();

        view.setRotation(editText.getRotation());

        offset.transformBy(view);

        originX = line2CenterX - offset.x;
        originY = line2CenterY - offset.y;

        /**
         * adjust points to new coordinates, if we have coords
         */
        if (points != null) {
            // The stored corners follow the same matrix directly, and the path is reset so it is
            // rebuilt from them.
            for (Vec2 p : points) {
                p.transformBy(matrix);
            }
            outlinePath.reset();
        }

        editText.invalidate();

        recomputeBounds();
    }

    @Override
    public List getPoints() {
        if (points == null) {
            return null;
        }

        // The corners are triangulated under the read lock; with no corners the method returns
        // null.
        lockRead(true);

        List pair = GeometryUtil.triangulate(points);
        unlockRead();
        return pair;
    }

    public boolean resizeTo(int newWidth, int newHeight) {

        if (newWidth > DENSITY_PX || newHeight > DENSITY_PX) {
            return false;
        }

        // This is the offset from the anchor to the left edge, which is zero or negative. For
        // right alignment with originX 10 and width 200 it is -200; widening to 300 moves originX
        // by (-200/200)*100 to -90, so the right edge stays at 210.
        float originXAnchored = -(getAnchorX() - originX);
        float boxWidth = this.boxWidth;

        float originYAnchored = -(getAnchorY() - originY);
        float boxHeight = this.boxHeight;

        originX += (originXAnchored / boxWidth)
                * (newWidth - boxWidth);

        // Centred vertical gravity moves the top by half the growth, and top gravity leaves it
        // unchanged.
        originY += (originYAnchored / boxHeight)
                * (newHeight - boxHeight);

        resizeBox(newWidth, newHeight);

        refreshPosition();

        syncSizeToText();

        return true;
    }

    @Override
    public Object clone() {
        // Cloning builds a new shape with its own view through copyShape.
        return copyShape();
    }

    public float getCenterX() {

        // This is the centre of the box before rotation, in model units.
        return originX + getWidth() / 2;
    }

    public float getCenterY() {

        return originY + getHeight2() / 2;
    }

    public EditorView getEditText() {

        return editText;
    }

    @Override
    public BaseShape copyShape() {
        // The new shape gets its own view, which has not been added to container3 yet.
        TextShape shape = new TextShape(host, originX, originY);
        shape.getEditText().setText(getEditText().getText());
        shape.getEditText().getHeight();
        // The box is resized before setStyle so that maxTextSize is unbounded when the copied text
        // size is applied.
        shape.resizeBox(boxWidth, boxHeight);
        shape.getEditText().setRotation(editText.getRotation());

        shape.refreshPosition();
        shape.requestRelayout();
        shape.setStyle(getStyle());

        return shape;
    }

    public int getGravity() {

        return editText.getGravity();
    }

    public float getLeftBound() {

        Rect bounds = getBounds();
        // Falls back to the origin when the base class has no bounds.
        if (bounds != null) {
            return bounds.left;
        }
        return originX;
    }

    @Override
    public Collection getChildren() {
        if (points == null) {
            return null;
        }
        // Returns as the shape's one child whichever is longer, the top edge (corner 0 to 1) or
        // the left edge (corner 0 to 3); when they are equal, the left edge is returned.
        Arc a1 = new Arc(points[0], points[1]);
        Arc a2 = new Arc(points[0], points[3]);

        if (a1.length() > a2.length()) {
            return Collections.singleton(a1);
        } else {
            return Collections.singleton(a2);
        }
    }

    public float getTopBound() {

        Rect bounds = getBounds();
        if (bounds != null) {
            return bounds.top;
        }
        return originY;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int pass) {

        if (debugLog) {
            Log.d("TextShape",
                    "encapEditText.getWidth() " + editText.getWidth());
        }
        if (debugLog) {
            Log.d("TextShape",
                    "encapEditText.getHeight() " + editText.getHeight());
        }

        // Pass 2 draws the outline in canvas coordinates before the canvas is moved to the box
        // origin.
        if (pass == 2) {
            drawOutline(canvas, paint);
        }


        int saveCount = canvas.save();


        canvas.translate(originX * scale, originY * scale);

        // The view's matrix holds its rotation about the 0,0 pivot, so the text is drawn rotated
        // about the box's top-left corner.
        canvas.concat(editText.getMatrix());

        // While focused, the live view shows the text and nothing is drawn here; otherwise the
        // view is hidden and its content is rendered into this canvas.
        if (editText.isFocused()) {

            editText.setVisibility(View.VISIBLE);

        } else {

            // hide() also registers the shape with the workspace's recent list, and it runs on
            // every unfocused draw.
            hide();

            editText.draw(canvas);

            if (DEBUG_BORDERS) {
                canvas.drawLine(0, 0, getWidth() * this.scale,
                        getHeight2() * this.scale, paint);
            }

        }

        canvas.restoreToCount(saveCount);

    }

    public float getTextSize() {
        return style.getSpacing();
    }

    public float getDocX() {
        // Returns the screen x of the origin through toScreenX.
        return workspace.toScreenX(originX);
    }

    public float getDocY() {
        return workspace.toScreenY(originY);
    }

    @Override
    public Vec2 nearestPoint(Vec2 modelPoint, float toleranceRadius) {
        // Always returns null, so no point of this shape is reported to a nearest-point query at
        // any tolerance.
        return null;
    }

    public int getHeight2() {

        return boxHeight;
    }

    @Override
    public Connectable getLabel() {

        // Returns the FixedPointGroup created for this shape in the constructor.
        return inputHandler;
    }

    public int getWidth() {
        return boxWidth;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // A view other than this one's only gets a stack trace logged, and then it is handled the
        // same way.
        if (v != editText) {
            CrashLog.logStack("TestShape",
                    "onFocusListener is listening to the wrong text View");
        }
        // Gaining focus repositions the live view over the box, and losing focus hides it so
        // draw() renders the text.
        if (hasFocus) {
            refreshPosition();

        } else {
            hide();
        }

    }

    int getHorizontalAlign() {

        // Masking keeps only the horizontal bits, so Gravity.CENTER reads as CENTER_HORIZONTAL
        // here.
        int gravity = (editText.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        return gravity;
    }

    int getVerticalAlign() {

        int gravity = (editText.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        return gravity;
    }

    @Override
    public Vec2[] getControlPoints() {

        return points;
    }

    public boolean isEmptyText() {
        if (editText != null) {
            CharSequence text = editText.getText();

            // Empty text and text that is exactly one space both count as empty; two spaces do
            // not.
            return !(text.length() > 0 && !text.toString().equals(" "));
        }
        return true;
    }

    /**
     * Does the opposite of toLocalPoints: it applies the view rotation, scales from screen to page
     * units and adds the origin.
     */
    public Vec2[] transformPoints(Vec2... worldPoints) {
        float[] localPoints = Geometry.toFloatArray(worldPoints, null);

        TransformMatrix view = new TransformMatrix();

        view.setRotation(editText.getRotation());

        view.mapPoints(localPoints);

        worldPoints = Geometry.toPoints(localPoints, null);

        for (int i = 0; i < worldPoints.length; i++) {
            worldPoints[i].x = workspace.scaleToPage(worldPoints[i].x);
            worldPoints[i].y = workspace.scaleToPage(worldPoints[i].y);

            worldPoints[i].x += originX;
            worldPoints[i].y += originY;
        }
        return worldPoints;
    }

    /**
     * gets the actual image size of the text layout before viewGroup padding is
     * applied
     *
     */
    public float[] measureLines() {

        // Without a layout the result is three zeros. A layout with no lines instead gives a width
        // and height of 0 and a first-character value of Float.MAX_VALUE.
        if (editText.getLayout() == null) {
            return new float[3];
        }

        float width = 0f;
        float height = 0f;
        float firstChar = Float.MAX_VALUE;
        for (int i = 0; i < editText.getLayout().getLineCount(); i++) {

            // If the layout throws for a line, that line's left edge and width are skipped but its
            // height is still added.
            try {
                firstChar = Math.min(firstChar, editText.getLayout()
                        .getLineLeft(i));
                width = Math.max(width, editText.getLayout().getLineWidth(i));

            } catch (IndexOutOfBoundsException ex) {

            }
            height += editText.getLineHeight();
        }

        // Returns the widest line width, the summed line heights and the smallest line-left, all
        // in view pixels.
        return new float[] { width, height, firstChar };
    }

    @Override
    public SvgNode toSvgElement(RenderOptions options) {

        float refPointX = options.width;
        float refPointY = options.height;

        SvgNode textGroup = new SvgNode(TextAttr.TAG);
        textGroup.putAttribute("id", describe());

        String str = editText.getText().toString();

        // Returns null for empty text or a missing layout, so callers must expect no node.
        if (isEmptyText()) {
            return null;
        }

        if (str == null || str.length() < 1) {
            return null;
        }

        Layout layout = editText.getLayout();

        if (layout == null) {
            return null;
        }

        int n = layout.getLineCount();

        String[] lines = new String[n];

        for (int i = 0; i < n; i++) {

            int s = layout.getLineStart(i);
            // Each line runs from its own start up to the next line's start, and the last line
            // runs to the end of the string, so every line keeps its trailing newline or space.
            int end = (i + 1 >= n) ? str.length() : layout
                    .getLineStart(i + 1);

            lines[i] = str.substring(s, end);
        }

        float lh = editText.getPaint().getFontSpacing();

        textGroup.putAttribute(TextAttr.X, refPointX + originX + "");
        textGroup.putAttribute(TextAttr.Y, refPointY + originY + "");

        textGroup.putAttribute(TextAttr.WIDTH, boxWidth + "");
        textGroup.putAttribute(TextAttr.BOX_HEIGHT, boxHeight + "");

        // Splits the box height left over after the lines equally above and below; for example a
        // box of 100 with three lines of 20 gives a top padding of 20.
        float paddingTop = (boxHeight - lh * n) / 2;
        for (int i = 0; i < n; i++) {

            SvgNode t = new SvgNode(TextAttr.TSPAN);

            t.setText(lines[i]);

            Rect visibleTextBounds = new Rect();

            Paint textPaint = editText.getPaint();
            textPaint.getTextBounds(lines[i], 0, lines[i].length(),
                    visibleTextBounds);

            setLineAttributes(t, editText.getGravity(), i, lh,
                    visibleTextBounds.height(), paddingTop, refPointX, refPointY)
            ;
            t.putAttribute("id", describe() + "_" + i);

            textGroup.addChild(t);

        }
        textGroup.putAttribute(TextAttr.FONT_SIZE, "" + fontScaler.toPixels(getTextSize()));
        textGroup.putAttribute(TextAttr.FONT_NAME, "" + style.getFillPattern().getName());
        textGroup.putAttribute(TextAttr.FONT_FAMILY, style.getFillPattern().getFamily().getName());
        // Bold and italic are detected by a case-insensitive substring match on the font's style
        // name.
        if(style.getFillPattern().getStyle().toLowerCase().contains("bold")){
            textGroup.putAttribute(TextAttr.FONT_WEIGHT, "bold");
        }
        if(style.getFillPattern().getStyle().toLowerCase().contains("italic")){
            textGroup.putAttribute(TextAttr.FONT_STYLE, "italic");
        }

        if (style.getFillPattern().getAssetPath() != null) {
            textGroup.putAttribute(TextAttr.ASSET_PATH, style.getFillPattern().getAssetPath());
        }

        if (style.getFillPattern().getFilePath() != null) {
            textGroup.putAttribute(TextAttr.FILE_PATH, style.getFillPattern().getFilePath());
        }


        if (style.getFillPattern().getFallbackName() != null) {
            textGroup.putAttribute(TextAttr.URL, style.getFillPattern().getFallbackName());
        }

        // A gravity of 0 is left out, so only a set gravity is written.
        if (editText.getGravity() != 0) {
            textGroup.putAttribute(TextAttr.GRAVITY, "" + editText.getGravity());
        }

        // The rotation uses the view's angle about the model origin, without the refPoint offset
        // that the x and y attributes include.
        textGroup.putAttribute(TransformAttr.TRANSFORM, TransformAttr.ROTATE.toString()
        		+ "(" 
        		+ (editText.getRotation()) + "," + originX + "," + originY + ")");


        SvgWriter.applyStyle(textGroup, getStyle());

        // Text has no stroke width, so that style is removed after the shared style is applied.
        textGroup.removeStyle(StyleAttr.STROKE_WIDTH.toString());
        // Drops the first two hex digits, which hold the alpha byte of a colour int (set first, so
        // there are always eight), so 0x40336699 becomes "#336699".
        String color = "#" + Integer.toHexString(getStyle().getStrokeColor() | 0xff000000).substring(2);
        textGroup.putStyle(StyleAttr.STROKE_COLOR.toString(), color);
        return textGroup;
    }

    public void attach() {

        // Comparing loopers tells whether this call is already on the main thread.
        Looper looper = Looper.myLooper();

        // view changes must happen on the UI thread
        if (looper == Looper.getMainLooper()) {
            container3.addView(editText, layoutParams);
            // Adds the view in its hidden state through show(false); it becomes visible only when
            // draw() runs while the view has focus.
            showEditor();
        } else {

            host.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    container3.addView(editText, layoutParams);
                    showEditor();
                }
            });

        }
    }

    public void hide() {

        // GONE also takes the view out of layout, and the shape is added to the workspace's recent
        // list.
        editText.setVisibility(View.GONE);
        editText.shown = false;
        workspace.addRecent(this);
    }

    public void detach() {

        Looper looper = Looper.myLooper();

        // view changes must happen on the UI thread
        if (looper == Looper.getMainLooper()) {
            // Removes the view directly on the main thread, or posts the removal to it from any
            // other thread.
            container3.removeView(editText);
        } else {
            host.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    container3.removeView(editText);
                }
            });
        }
    }

    public boolean layoutOutline() {

        if (editText.getLayout() != null) {

            lockRead(true);
            // Measures the text in view pixels while holding the read lock.
            float[] dimensions = measureLines();
            float width = dimensions[0];
            float height = dimensions[1];
            float linestart = dimensions[2];

            if (points == null) {
                points = new Vec2[] { new Vec2(), new Vec2(), new Vec2(),
                        new Vec2(), };
            }

            final float pageleft = linestart;
            // The top is the view's total top padding minus the layout's own top padding, so it
            // sits on the first line's top.
            final float pagetop = editText.getTotalPaddingTop()
                    - editText.getLayout().getTopPadding();

            points[0].x = pageleft;
            points[0].y = pagetop;
            points[1].x = pageleft + width;
            points[1].y = pagetop;
            points[2].x = pageleft + width;
            points[2].y = pagetop + height;
            points[3].x = pageleft;
            points[3].y = pagetop + height;

            // Maps the pixel-space corners to model coordinates with the view rotation and origin;
            // the array is replaced by the returned one.
            points = transformPoints(points);

            unlockRead();
            needsLayout = false;

            outlinePath.reset();

            return true;
        }

        // Without a layout, any missing corner is filled with the origin, and the method returns
        // false.
        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                if (points[i] == null) {
                    points[i] = new Vec2(originX, originY);
                }
            }
        }
        outlinePath.reset();

        return false;
    }


}
