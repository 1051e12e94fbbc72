/*
 * Horizontal strip of insertable shapes along the bottom of the view, drawn only in the Insert
 * tool and Normal edit mode. Items are loaded lazily through prepare, scaled by layoutItem to fit
 * square cells of itemSize, and drawn from scrollOffset onward. A touch that goes down on an item
 * scrolls the strip while it stays below baseline and lifts the shape once it moves above.
 * Releasing over the delete button removes a file-backed item; otherwise a lifted shape is copied
 * into the workspace with an undo action. setup must run before the first layout, because
 * onSizeChanged uses the paints and bitmaps it creates.
 */
package com.alsatro.ui.insert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import app.events.ShapeUpdateEvent;
import app.shape.BaseShape;
import app.shape.Vec2;
import app.storage.StoragePaths;
import app.undo.AddShapesAction;
import app.pelvara.PelvaRa;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class InsertObjectPanel extends View {

    private Paint bgPaint;
    private Paint borderPaint;
    private Paint linePaint;
    private int margin;
    private float viewHeight = 0.0f;
    private float scrollOffset;
    private Workspace model;

    private Rect deleteRect = new Rect();
    private TextPaint textPaint;
    private float textSize;
    private float baseline;
    /**
     * itemSize is the side of each square cell, and baseline is the top edge of the cells in view
     * coordinates.
     */
    private float itemSize;

    private float dragStartOffset;
    private boolean dragging;
    private float touchX, touchY, touchStartX, touchStartY;
    /**
     * Index 0 holds the normal delete icon and index 1 the highlighted one, used while the finger
     * is over deleteRect.
     */
    private Bitmap bitmaps[] = new Bitmap[2];
    private int selectedIndex = -1;
    private ArrayList items = new ArrayList();
    private float viewWidth = 0.0f;
    private float dragDeltaX;
    private float dragDeltaY;
    /**
     * Holds the top-left of the lifted cell as last drawn, which placeItem reads when the item is
     * dropped.
     */
    private Vec2 tmpVector = new Vec2();
    private boolean touching = false;
    private AppController document;

    private void drawDeleteButton(Canvas canvas) {
        // touchX and touchY are view coordinates, the same space as deleteRect.
        int screenX = (int)touchX;
        int screenY = (int)touchY;
        Bitmap bitmap;

        // check if touch on deleteRect
        if (deleteRect.contains(screenX, screenY)) {
            bitmap = bitmaps[1];
        } else {
            bitmap = bitmaps[0];
        }

        canvas.drawBitmap(bitmap, deleteRect.left, deleteRect.top, bgPaint);
    }

    private void drawItem(InsertItem item, int index, Canvas canvas) {
        Object bitmap = item.cached.get();
        if (bitmap == null) return;
        Rect bounds = ((BaseShape)bitmap).getBounds();
        if (bounds == null) return;

        int save = canvas.save();
        // The cell's left edge in view space. With itemSize 100, index 2 and scrollOffset 50, x is
        // 150.
        float x = index * itemSize - scrollOffset;
        float y = baseline;
        if (item.layout != null) {
            // A description's text is pinned to the bottom of the view. Once the canvas is moved
            // there, x and y are rewritten as offsets from that point, so the shape still lands at
            // (x, baseline).
            y = viewHeight - item.layout.getHeight();
            canvas.translate(x, y);
            item.layout.draw(canvas);
            x = 0;
            y = baseline - y;
        }
        canvas.translate(x, y);


        drawShape(canvas, item, bounds);

        canvas.restoreToCount(save);
    }

    private void drawSelectedItem(InsertItem item, int index, Canvas canvas) {
        Object bitmap = item.cached.get();
        if (bitmap == null) return;
        Rect bounds = ((BaseShape)bitmap).getBounds();
        if (bounds == null) return;

        int save = canvas.save();
        float x = index * itemSize + dragDeltaX;
        float y = baseline + dragDeltaY;

        // dragStartOffset is the scroll at touch-down. While not dragging, scrollOffset equals
        // dragStartOffset - dragDeltaX, so this x matches drawItem's position and the item stays
        // under the finger while the strip scrolls.
        tmpVector.x = x - dragStartOffset;
        tmpVector.y = y;
        x = tmpVector.x;
        y = tmpVector.y;
        canvas.translate(x, y);

        // Once lifted, the shape is drawn unscaled with the opaque line paint instead of as the
        // shrunken thumbnail.
        if (dragging) {
            Vec2 center = Vec2.ofRectCenter(bounds);
            Vec2 sizeVec2 = new Vec2(itemSize / 2.0f, itemSize / 2.0f).subtractInPlace(center);
            canvas.translate(sizeVec2.x, sizeVec2.y);
            drawObject((BaseShape) bitmap, canvas, linePaint);
        } else {
            drawShape(canvas, item, bounds);
        }

        canvas.restoreToCount(save);
    }

    private void drawObject(BaseShape drawable, Canvas canvas, Paint paint) {
        drawable.draw(canvas, paint, 0);
    }

    private void drawShape(Canvas canvas, InsertItem item, Rect bounds) {
        Object bitmap = item.cached.get();
        if (bitmap == null) return;
        BaseShape drawable = (BaseShape)bitmap;
        Vec2 center = Vec2.ofRectCenter(bounds);

        // Transforms apply to points in reverse order: a point p lands at (p - center) * scale +
        // itemSize / 2. For bounds 0 to 200 wide, itemSize 100 and scale 0.45, the center 100 maps
        // to 50, the middle of the cell.
        canvas.translate(itemSize / 2.0f, itemSize / 2.0f);
        canvas.scale(item.width, item.width);
        canvas.translate(-center.x, -center.y);

        drawObject(drawable, canvas, borderPaint);
    }

    private boolean hasSelection() {
        return selectedIndex != -1;
    }

    private int indexAt(float x, float y) {
        // Touches above the strip never select anything.
        if (y < baseline) return -1;

        // Cells are measured from the scrolled start. With x 130, scrollOffset 50 and itemSize
        // 100, the index is 1.
        int index = (int)((x + scrollOffset) / itemSize);
        if (index >= items.size()) return -1;

        return index;
    }

    private void deleteSelected() {
        InsertItem item = (InsertItem)items.get(selectedIndex);
        // Items without a file name cannot be deleted, so the icon and the list entry stay as they
        // are.
        if (item.fileName == null) return;

        File file = new File(StoragePaths.svgShapesDirectory + item.fileName);
        // The result of delete is not checked; the entry is removed from the strip either way.
        file.delete();

        removeItem(selectedIndex);
    }

    public void addItem(InsertItem item) {
        items.add(item);
    }

    public boolean layoutItem(InsertItem insertItem) {
        Object bitmap = insertItem.cached.get();
        if (bitmap == null) return false;
        Rect bounds = ((BaseShape)bitmap).getBounds();
        if (bounds == null) return false;

        // item.width is a scale factor that fits the shape into 90% of the cell on its tighter
        // side. Bounds of 200 by 50 with itemSize 100 give min(90/200, 90/50) = 0.45.
        float btwidth = itemSize * 9.0f / 10.0f;
        insertItem.width = Math.min(btwidth / bounds.width(), btwidth / bounds.height());

        // Returning false means the shape is not loaded yet or has no bounds; a blank description
        // still succeeds but leaves layout null.
        if (insertItem.description == null || insertItem.description.trim().equals("")) {
            return true;
        }

        // Text wraps at seven eighths of the cell width with 1.1 line spacing.
        insertItem.layout = new StaticLayout(
                insertItem.description,
                textPaint,
                Math.round(itemSize * 7.0f / 8.0f),
                Layout.Alignment.ALIGN_NORMAL,
                1.1f, 0.0f, false);
        return true;
    }

    public boolean isInPanel(float x, float y) {
        // Only the vertical position decides membership; x is ignored.
        return y > baseline;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void handleTouch(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The scroll offset is saved even when no item is hit, but MOVE ignores the
                // gesture without a selection, so scrolling needs a touch that starts on an item.
                selectedIndex = indexAt(touchX, touchY);
                dragStartOffset = scrollOffset;

                if (hasSelection()) {
                    touchStartX = touchX;
                    touchStartY = touchY;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (!hasSelection()) break;

                dragDeltaX = touchX - touchStartX;
                if (!dragging) {
                    // While the finger stays below baseline, horizontal movement scrolls the strip
                    // from where it was at touch-down.
                    scrollOffset = dragStartOffset - dragDeltaX;
                }
                // min runs before max, so when the items are narrower than the view the negative
                // upper bound loses to 0 and the strip stays at the start.
                scrollOffset = Math.max(0, Math.min(scrollOffset, items.size() * itemSize - viewWidth));

                dragDeltaY = touchY - touchStartY;
                // Re-evaluated on every move, so moving back below baseline returns the gesture to
                // scrolling.
                dragging = touchY < baseline;
                break;
            case MotionEvent.ACTION_UP:
                if (hasSelection()) {
                    // deleteRect lies above baseline, so a release on it also counts as dragging.
                    // Testing it first makes that release delete the item instead of dropping it.
                    if (deleteRect.contains((int) touchX, (int) touchY)) {
                        deleteSelected();
                    } else if (dragging) {
                        placeItem(((InsertItem) items.get(selectedIndex)));
                    }
                }

                selectedIndex = -1;
                dragging = false;
                dragDeltaX = 0;
                dragDeltaY = 0;
                // Negative coordinates keep a stale position from highlighting the delete icon.
                touchX = touchY = -1.0f;
                break;

        }

        invalidate();
    }

    private void placeItem(InsertItem item) {
        Object shape = item.cached.get();
        if (shape == null) return;

        BaseShape drawable = (BaseShape)shape;
        BaseShape newShape = drawable.copyShape();

        Rect bounds = newShape.getBounds();
        if (bounds == null) return;

        // The drop point is the center of the cell that drawSelectedItem last drew, so placement
        // depends on at least one draw having happened since the item was lifted.
        Vec2 vec2 = model.toPagePoint(tmpVector.offset(itemSize / 2.0f, itemSize / 2.0f));
        vec2 = vec2.minus(Vec2.ofRectCenter(bounds));
        float x = vec2.x;
        float y = vec2.y;

        if (item.title != null) {
            // Items with a title are inserted as a PelvaRa at the drop point and queued for a
            // shape update, not as a copy of the cached shape.
            PelvaRa pelvaRa = new PelvaRa(document, item.title, x, y);
            model.addShape(pelvaRa, false, false);
            document.getUndoManager().addAction(new AddShapesAction(pelvaRa));
            document.getTaskQueue().post(new ShapeUpdateEvent(pelvaRa));
        } else {
            newShape.translate(x, y);
            // The copied shape is split into flat shapes, added together and recorded as one undo
            // action.
            Collection collection = BaseShape.flatten(newShape);
            model.addShapes((BaseShape[]) collection.toArray(new BaseShape[0]));
            document.getUndoManager().addAction(new AddShapesAction(collection));
        }
    }

    public void removeItem(int index) {
        // Only the list entry is removed; deleteSelected handles the file.
        InsertItem insertItem = (InsertItem)items.remove(index);
    }

    public void clearItems() {
        scrollOffset = 0;
        items = new ArrayList();
    }

    public void setup(AppController document, MainAndroidActivity activity) {
        this.document = document;
        model = document.getEditor();
        float scale = getResources().getDisplayMetrics().density;
        // Five density-independent pixels rounded to the nearest pixel: 10 px at density 2.
        margin = (int)(5 * scale + 0.5f);

        // background of panel
        bgPaint = new Paint();
        bgPaint.setARGB(64, 0, 0, 0);
        bgPaint.setStyle(Paint.Style.FILL);

        // border of shape
        borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setARGB(128, 0, 0, 0);
        borderPaint.setStrokeWidth(1.0f);

        // line of shape
        linePaint = new Paint(Paint.DITHER_FLAG);
        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        linePaint.setARGB(255, 0, 0, 0);
        linePaint.setStrokeWidth(1.0f);

        // text of item
        textPaint = new TextPaint();
        textPaint.setARGB(128, 128, 128, 128);
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);

        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                11, getResources().getDisplayMetrics());

        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.MONOSPACE);

        // onSizeChanged takes the delete button's size from these bitmaps.
        bitmaps[0] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_symbol_normal);
        bitmaps[1] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_symbol_highlighted);
    }

    public InsertObjectPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onDraw(Canvas canvas) {
        // Nothing is drawn unless the Insert tool is active in Normal edit mode.
        if (model == null || !model.isTool(Workspace.Tool.Insert) || !model.isMode(Workspace.EditMode.Normal)) {
            return;
        }

        // draw background of panel
        canvas.drawRect(0, baseline - margin / 2, viewWidth, baseline, bgPaint);

        // draw items at the bottom
        int offset = (int)Math.round(scrollOffset / itemSize);
        // The scan starts three cells before the scroll position and stops three past the right
        // edge, so nearby items are prepared ahead of scrolling.
        for (int i = offset - 3; i < items.size(); i++) {
            if (i < 0) continue;
            if (i > (scrollOffset + viewWidth) / itemSize + 3) break;
            InsertItem item = (InsertItem)items.get(i);
            // An unready item gets prepare called and is skipped this frame; it is drawn on a
            // later draw once it is ready.
            if (!item.isReady()) {
                item.prepare(this);
                continue;
            }
            // Only cells overlapping the view are drawn. With scrollOffset 250, itemSize 100 and
            // viewWidth 400, indexes 0 to 9 are scanned, 0 and 1 are skipped, and 2 to 6 are
            // drawn.
            if ((i + 1) * itemSize < scrollOffset || i * itemSize > scrollOffset + viewWidth) continue;
            if (i == selectedIndex) {
                drawSelectedItem(item, i, canvas);
            } else {
                drawItem(item, i, canvas);
            }
        }

        if (selectedIndex != -1 && ((InsertItem)items.get(selectedIndex)).fileName != null)
            drawDeleteButton(canvas);
    }

    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            // Cells are a quarter of the shorter side. On a 1080 by 1920 view that is 270, and the
            // description text becomes 18.
            float newItemSize = Math.min(viewHeight, viewWidth) / 4.0f;
            if (itemSize != newItemSize) {
                itemSize = newItemSize;
                textPaint.setTextSize(itemSize / 15.0f);
            }
            // The textSize field stays at 11 sp even after textPaint is resized. At density 3 that
            // is 33 px, so baseline is 1920 - 270 - 33 = 1617.
            baseline = viewHeight - itemSize - textSize;
        }

        // The delete button sits at the right edge, a margin in from the side and a margin above
        // baseline.
        deleteRect.left = (int)(viewWidth - bitmaps[0].getWidth()) - margin;
        deleteRect.top = (int)(baseline - bitmaps[0].getHeight() - margin);
        deleteRect.right = deleteRect.left + bitmaps[0].getWidth();
        deleteRect.bottom = deleteRect.top + bitmaps[0].getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Whether the gesture belongs to the panel is decided only at touch-down and kept until
        // the next down, so a drag that leaves the strip still arrives here. Gestures that start
        // above the strip return false and are not consumed.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
            touching = isInPanel(motionEvent.getX(), motionEvent.getY());
        if (!touching) return false;
        handleTouch(motionEvent);
        return true;
    }
}
