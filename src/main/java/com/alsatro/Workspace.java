/*
 * Keeps the drawing's shapes in a deque ordered from bottom (head) to top (tail), with z indices
 * spaced 10 apart. It also holds the page and the offsets and scale that map page coordinates to
 * screen coordinates, where screen = (page + offset) * scale, plus the current edit mode and tool.
 * Inserting, removing and updating shapes keeps the deque, the indices, the undo registry, the
 * spatial index and a recently-used map in step, and sets a dirty flag. createPage starts a timer
 * that posts an auto-save event when any shape has changed since the last recorded save.
 * initServices must run before shapes are inserted or removed, because the undo registry is set
 * only there.
 */
package com.alsatro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.alsatro.ui.menu.HintController;
import com.alsatro.ui.menu.SelectionMenu3;

import debug.DebugDraw;

import app.editor.TextShape;

import app.events.EventManager;
import app.events.FileEvent;
import app.events.GroupEvent;
import app.events.ShapeSelectEvent;
import app.events.ShapeUpdateEvent;

import app.export.FileUtil;

import geom.Bounds;

import app.handlers.FileSaveListener;

import app.shape2.PointNode;

import app.shape.BaseShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.ShapeContainer;
import app.shape.ShapeGroup;
import app.shape.ShapeManager;
import app.shape.StrokeStyle;
import app.shape.Vec2;

import app.snap3.Connectable;
import app.snap3.SnapManager;

import spatial.SpatialHashSystem;

import app.storage.DrawingOptions;
import app.storage.StoragePaths;

import svg.SvgReader;

import control.Cursor2;
import selection.History;
import control.ToolManager;

import geometry.TransformMatrix;

import app.undo.UndoManager;

import drawing.model.ResourceProvider;
import drawing.model.Viewport;

import app.pelvara.PelvaRa;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class Workspace {
    /**
     * Static, yet every constructor overwrites it with the view metrics scale, so the last
     * workspace built decides the value for all of them.
     */
    private static float baseSize = 10f;
    /**
     * Built once on first use and shared. Its stroke width is twice the density seen at that
     * moment.
     */
    private static Paint defaultPaint = null;
    /**
     * Sorts shapes with a higher index first, so a sorted list runs from top to bottom. Only the
     * same object compares as 0; distinct shapes with equal indices never do.
     */
    public static Comparator shapeComparator = new Comparator() {

        public int compareShapes(BaseShape baseShape, BaseShape baseShape2)
        {
            if (baseShape != baseShape2)
            {
                // For indices 10 and 20, compare(shapeWith10, shapeWith20) returns 1, so the shape
                // with index 20 is placed first.
                if (baseShape.getIndex() < baseShape2.getIndex())
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            } else
            {
                return 0;
            }
        }

        @Override
        public int compare(Object obj, Object obj1) {
            BaseShape baseShape = (BaseShape) obj;
            BaseShape baseShape2 = (BaseShape) obj1;

            return compareShapes(baseShape, baseShape2);
        }
    };
    private History overlay;
    private UndoManager shapeRegistry;
    private SelectionMenu3 menu;
    /**
     * Translation in page units; together with scale it drives toScreenX/Y, toPageX/Y and the
     * canvas translation in draw.
     */
    private float offsetX;
    private float offsetY;
    private ShapeManager scheduler;
    private SpatialHashSystem selector;
    private Viewport viewport;
    private Paint paint;
    private StrokeStyle painter;
    public DrawingOptions viewState;
    /**
     * Used as a set of shapes; the values are placeholders. removeFromPage adds entries to it and
     * drops those not updated for 30 seconds.
     */
    private ConcurrentHashMap recentlyUsed;
    public boolean showGrid;
    public boolean showBounds;
    public float scale;
    private TransformMatrix matrix;
    private SnapManager cache;
    private Page page;
    /**
     * Head is the bottom-most shape and tail the top-most. draw and renderBitmap paint in this
     * order, so later entries cover earlier ones.
     */
    private LinkedBlockingDeque shapes;
    private EventManager eventBus;
    private AppController context;
    private EditMode mode;
    private EditMode lastMode;
    private Tool tool;
    private Cursor2 cursor;
    private ToolManager toolManager;
    /**
     * Set by any insert, remove, update or beginChange, and cleared only through clearDirty.
     */
    private boolean dirty;
    /**
     * Capped at five entries by addRecent.
     */
    private ConcurrentLinkedQueue recentShapes;
    private Timer autoSaveTimer;

    /**
     * Fetches the services owned by the controller. The select menu is handed to the selection
     * overlay, and the snap cache is initialized last.
     */
    public void initServices() {
        this.scheduler = this.context.getSettings();
        this.shapeRegistry = this.context.getUndoManager();
        this.menu = this.context.getMenu().getSelectTool();
        this.eventBus = this.context.getTaskQueue();
        getOverlay().setMenu(this.menu);
        this.cache.initialize();
    }

    /**
     * Walks from the top and returns the first positive index, skipping zero and negative ones. If
     * there is none it returns 0, so the first shape added on top gets index 10.
     */
    private int getTopZ() {
        Iterator iterator = this.shapes.descendingIterator();
        while (iterator.hasNext()) {
            int k = ((BaseShape) iterator.next()).getIndex();
            if (k > 0) {
                return k;
            }
        }
        return 0;
    }

    /**
     * Walks from the head, where bottom inserts go, and returns the first set index, whatever its
     * sign; returns 0 when no shape has one.
     */
    private int getBottomZ() {
        Iterator iterator = this.shapes.iterator();
        int k;

        do {
            int i = 0;
            if (!iterator.hasNext()) {
                return i;
            }
            k = ((BaseShape) iterator.next()).getIndex();
        } while (k == Integer.MIN_VALUE);
        return k;
    }

    private void resetView()
    {
        this.offsetX = 0.0F;
        this.offsetY = 0.0F;
        this.matrix.reset();
        this.viewport.onViewChanged();
    }

    /**
     * Pans so the page is centered in the view, falling back to the view metrics when the viewport
     * is 5 pixels or less. For a 2560 wide page in a 1280 wide view this is pan(-640), which puts
     * page x 640 at the left edge of the screen at scale 1.
     */
    private void fitToPage()
    {
        float f = getPageWidth();
        float f1 = getPageHeight();
        if (f <= 5F || f1 <= 5F)
        {
            f = this.context.getDocument().getViewMetrics().getWidth();
            f1 = this.context.getDocument().getViewMetrics().getHeight();
        }
        pan(-(page.getWidth() - f) / 2.0F, -(page.getHeight() - f1) / 2.0F);
    }

    /**
     * Cancels any earlier timer so only one schedule runs. The first check comes after 30 seconds
     * and then every 10 seconds, on the timer's own thread.
     */
    private void startAutoSaveTimer()
    {
        if (autoSaveTimer != null)
        {
            autoSaveTimer.cancel();
            autoSaveTimer.purge();
        }
        autoSaveTimer = new Timer();
        autoSaveTimer.schedule(new AutoSaveTask(), 30000L, 10000L);
    }

    /** Stops the auto-save schedule when the activity is destroyed, so a closed paper is not saved again. */
    public void stopAutoSaveTimer() {
        if (autoSaveTimer != null)
            autoSaveTimer.cancel();
    }

    /**
     * Without the whiteboard flag, the page matches the view. With it, the page is a 16:9 area
     * scaled to cover the view and then doubled. For a 1080x1920 view, k = max(0.84, 2.67), which
     * gives a 6826x3840 page that is then centered.
     */
    private void newPage(String s) {
        float viewW = this.getPageWidth();
        float viewH = this.getPageHeight();
        if (viewW <= 5.0f || viewH <= 5.0f) {
            viewW = this.context.getDocument().getViewMetrics().getWidth();
            viewH = this.context.getDocument().getViewMetrics().getHeight();
        }
        boolean whiteBoardDef = this.context.getDocument().getFlagReader().getFlag("whiteBoardDef", false);

        if (!whiteBoardDef) {
            this.createPage(s, viewW, viewH, null);
            return;
        }

        float k = Math.max(viewW / 1280.0f, viewH / 720.0f);
        this.createPage(s, (float)Math.round(k * 1280.0f) * 2.0f, (float)Math.round(k * 720.0f) * 2.0f, null);
        this.fitToPage();
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise the menu first hears about the old mode,
     * then the field changes, then the menu hears about the new mode.
     */
    private void applyMode(EditMode editMode)
    {
        if (mode != editMode)
        {
            context.getMenu().onModeChanged(mode);
            mode = editMode;
            context.getMenu().onModeEntered(editMode);
        }
    }

    /**
     * Does nothing until initServices has set the event bus; otherwise it posts a save request for
     * the auto-save file.
     */
    private void autoSave() {
        if (this.eventBus == null) {
            return;
        }
        FileEvent fileEvent = new FileEvent("auto_save_svg");
        this.eventBus.post(fileEvent);
    }

    private Paint getPaint()
    {
        if (defaultPaint == null)
        {
            defaultPaint = new Paint(1);
            defaultPaint.setDither(true);
            defaultPaint.setAntiAlias(true);
            defaultPaint.setARGB(255, 0, 0, 0);
            defaultPaint.setStyle(android.graphics.Paint.Style.STROKE);
            defaultPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            defaultPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            float f = context.getDocument().getViewMetrics().getDensity();
            defaultPaint.setStrokeWidth(f * 2.0F);
        }
        return defaultPaint;
    }

    public Tool getTool()
    {
        return tool;
    }

    /**
     * The first flag allows a hint on low memory, and the second fills the bitmap with the page
     * color. Each OutOfMemoryError leads to a smaller fallback area: first the union of the shape
     * bounds, then the visible area in page units, and last that same area in RGB_565, which uses
     * two bytes per pixel instead of four.
     */
    public Bitmap renderBitmap(boolean flag, boolean flag1)
    {
        Rect rect1 = new Rect();
        getPage().getBounds().round(rect1);
        android.graphics.Bitmap bitmap;
        try
        {
            bitmap = Bitmap.createBitmap(rect1.width(), rect1.height(), android.graphics.Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError outofmemoryerror)
        {
            if (flag) {
                HintController.showStaticMessage("Adjust output image for memory limit");
            }
            rect1 = getBounds();
            try {
                bitmap = Bitmap.createBitmap(rect1.width(), rect1.height(), android.graphics.Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError outofmemoryerror1) {
                try {
                    rect1 = getPageRect(0f);
                    bitmap = Bitmap.createBitmap(rect1.width(), rect1.height(), android.graphics.Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError outofmemoryerror2) {
                    bitmap = Bitmap.createBitmap(rect1.width(), rect1.height(), android.graphics.Bitmap.Config.RGB_565);
                }
            }
        }
        if (bitmap == null) {
            return null;
        } else {
            android.graphics.Canvas canvas = new Canvas(bitmap);
            if (flag1) {
                canvas.drawColor(getPage().getPaintStyle().getFillColor());
            }
            // Translates by whichever rectangle the bitmap was made for, so that rectangle's
            // top-left corner lands at pixel 0,0.
            canvas.translate(-rect1.left, -rect1.top);
            Iterator iterator = shapes.iterator();
            do {
                if (!iterator.hasNext())
                {
                    return bitmap;
                }
                BaseShape baseshape = (BaseShape)iterator.next();
                // Children are skipped because their parents draw them; hidden shapes are left
                // out.
                if (baseshape.getStyle().isVisible() && baseshape.getParent() == null)
                {
                    baseshape.draw(canvas, paint, 0);
                }
            } while (true);
        }
    }

    public ToolManager getToolManager()
    {
        return toolManager;
    }

    /**
     * Shapes are added first, then the undo history is cleared so the restore cannot be undone,
     * and then the page is rebuilt from the file's size and background. The result is true only
     * when parsing and loading finished without an exception.
     */
    public boolean restoreAutoSave()
    {
        boolean flag = false;
        String s = StoragePaths.tempsDirectory;
        File file = FileUtil.getOrCreateFile(s, "auto_save_svg.psim", false);
        if (file != null && file.exists())
        {
            try {
                String str = FileUtil.readText(s, "auto_save_svg.psim");
                SvgReader svgreader = new SvgReader(context);
                addShapes(svgreader.parseShapes(str).toArray(new BaseShape[0]));
                context.getUndoManager().clearHistory();
                createPage(null, svgreader.getWidth(), svgreader.getHeight(), svgreader.getBackgroundColor());
                fitToPage();
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // The temp folder is cleared whether or not the restore worked
                File file2 = FileUtil.getOrCreateDirectory(StoragePaths.tempsDirectory, false);
                // Returning here leaves the method at once, so the fresh-page step below is
                // skipped, even when nothing was restored.
                if (file2 == null) return flag;

                try
                {
                    FileUtil.deleteRecursively(file2, true);
                    Log.d("PadWorkSpace", "Clear folder");
                }
                catch (IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
        }
        // Nothing restored, so start with a fresh page
        if (!flag) {
            newPage(null);
        }
        return flag;
    }

    public boolean isMode(EditMode editMode)
    {
        return mode == editMode;
    }

    public boolean isTool(Tool tool1)
    {
        return tool == tool1;
    }

    public float getPageWidth()
    {
        return viewport.getWidth();
    }

    public float getPageHeight()
    {
        return viewport.getHeight();
    }

    /**
     * The arguments are screen pixels, converted to page units by dividing by scale, and the
     * matrix gets the opposite translation. At scale 2, pan(100, 0) adds 50 to offsetX and
     * translates the matrix by -50.
     */
    public void pan(float f, float f1)
    {
        offsetX += f / scale;
        offsetY += f1 / scale;
        matrix.postTranslate(-f / scale, -f1 / scale);
        viewport.onViewChanged();
    }

    /**
     * Removes the shape and its descendants, then inserts each removed shape again at the bottom.
     * Going through the list backwards and pushing each shape onto the head keeps their relative
     * order, with indices 10 apart below the old bottom.
     */
    public void deleteShape(BaseShape baseshape)
    {
        List list = removeFromPage(baseshape, true, false);
        int i = list.size() - 1;
        do
        {
            if (i < 0)
            {
                return;
            }
            insertShape((BaseShape)list.get(i), false, false, true);
            i--;
        } while (true);
    }

    /**
     * Takes the shape and its children out, then inserts them again on top with new indices, which
     * brings the shape to the front.
     */
    public void removeShape(BaseShape baseshape)
    {
        removeFromPage(baseshape, true, false);
        addShape(baseshape, true, false);
    }

    void saveIfDirty() {
        if (this.dirty) {
            this.autoSave();
        }
    }

    public List detachShape(BaseShape baseshape, boolean flag)
    {
        return removeFromPage(baseshape, flag, true);
    }

    /**
     * The first flag removes container children first, recursively, and the second posts a select
     * event for each shape removed. A shape that is null or not indexed gives an empty list. The
     * returned list puts children before their parent.
     */
    public List removeFromPage(BaseShape baseshape, boolean flag, boolean flag1)
    {
        ArrayList arraylist = new ArrayList();
        if (baseshape == null)
        {
            return arraylist;
        }
        if (!baseshape.isIndexed())
        {
            return arraylist;
        }
        dirty = true;
        if (flag && (baseshape instanceof ShapeContainer))
        {
            Collection collection = ((ShapeContainer)baseshape).getChildren2();
            if (collection != null)
            {
                for (Iterator iterator2 = collection.iterator(); iterator2.hasNext(); arraylist.addAll(removeFromPage((BaseShape)iterator2.next(), true, flag1))) { }
            }
        }
        if (baseshape instanceof TextShape)
        {
            ((TextShape)baseshape).detach();
        }
        if ((baseshape instanceof PelvaRa))
        {
            ((PelvaRa)baseshape).dispose();
        }
        // Only a shape that was really in the deque gets the removed marker index (the value
        // getBottomZ skips), triggers the registry callback and is listed.
        if (shapes.remove(baseshape))
        {
            baseshape.setIndex(0x80000000);
            shapeRegistry.onShapeRemoved(baseshape);
            arraylist.add(baseshape);
            if (flag1)
            {
                context.getTaskQueue().post(new ShapeSelectEvent(baseshape));
            }
            viewport.refresh();
        }
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext();)
        {
            BaseShape baseshape1 = (BaseShape)iterator.next();
            baseshape1.touch();
            // Raw lines are touched but are not added to the recently-used map.
            if (!(baseshape1 instanceof RawLine))
            {
                recentlyUsed.put(baseshape1, new Object());
            }
        }

        // Prunes entries whose last update is more than 30 seconds old; the shapes just touched
        // above always stay.
        long l = SystemClock.elapsedRealtime();
        Iterator iterator1 = recentlyUsed.keySet().iterator();
        do
        {
            if (!iterator1.hasNext())
            {
                return arraylist;
            }
            if (l - ((BaseShape)iterator1.next()).getLastUpdate() > 30000L)
            {
                iterator1.remove();
            }
        } while (true);
    }

    public void refresh()
    {
        viewport.refresh();
    }

    void clearDirty()
    {
        dirty = false;
    }

    /**
     * Removes every shape, then resets state. resetView runs before newPage so the new page is
     * sized and placed with a reset view. The undo history and the shape and point counters are
     * cleared afterwards.
     */
    public void clear()
    {
        Iterator iterator = shapes.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                clearDirty();
                selector.clearAll();
                getToolManager().reset();
                resetView();
                newPage(null);
                context.getUndoManager().clearHistory();
                DebugDraw.getInstance().clear();
                BaseShape.clearCounts();
                PointNode.resetSerial();
                return;
            }
            BaseShape baseshape = (BaseShape)iterator.next();
            removeFromPage(baseshape, true, false);
        } while (true);
    }

    /**
     * Leaving the current mode goes back to the remembered one and returns true; any other call
     * drops to Normal and returns false. In EditPoint with Normal remembered,
     * toggleMode(EditPoint) returns to Normal and gives true.
     */
    public boolean toggleMode(EditMode editmode)
    {
        if (mode == editmode && lastMode != editmode)
        {
            applyMode(lastMode);
            return true;
        } else
        {
            applyMode(EditMode.Normal);
            return false;
        }
    }

    public float scaleToScreen(float f)
    {
        return f * scale;
    }

    public Bounds toScreenRect(Bounds rectf)
    {
        return new Bounds(toScreenX(rectf.left), toScreenY(rectf.top), toScreenX(rectf.right), toScreenY(rectf.bottom));
    }

    /**
     * This is the inverse of toPageX. With offset -5 and scale 2, page x 10 maps to screen 10, and
     * toPageX(10) gives 10/2 + 5 = 10.
     */
    public float toScreenX(float f)
    {
        return (offsetX + f) * scale;
    }

    public float toScreenY(float f)
    {
        return (offsetY + f) * scale;
    }

    public boolean setTool(Tool tool1)
    {
        tool = tool1;
        return true;
    }

    /**
     * The matrix gets the ratio of the old scale to the new one; going from 1 to 2 pre-scales it
     * by 0.5. Every shape then gets the new scale through setSize.
     */
    public void setScale(float f)
    {
        if (scale == f)
        {
            return;
        }
        matrix.preScale(scale / f, scale / f);
        scale = f;
        Iterator iterator = shapes.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                return;
            }
            ((BaseShape)iterator.next()).setSize(scale);
        } while (true);
    }

    public float scaleToPage(float f)
    {
        return f / scale;
    }

    /**
     * The first pass holds groups back and inserts every other shape on top. Text is laid out
     * again, and any label is marked dirty. The second pass posts a group event for each top-level
     * container that is not a path, carrying the input groups that descend from it.
     */
    public void addShapes(BaseShape... abaseshape)
    {
        HashSet hashset = new HashSet();
        int i = abaseshape.length;
        for(int j=0;j<i; j++)
        {
            BaseShape baseshape = abaseshape[j];
            if (baseshape instanceof ShapeGroup)
            {
                hashset.add(baseshape);
            } else
            {
                if (baseshape instanceof TextShape)
                {
                    TextShape textshape = (TextShape)baseshape;
                    textshape.requestRelayout();
                    textshape.recomputeBounds();
                }
                Connectable connectable = baseshape.getLabel();
                if (connectable != null)
                {
                    connectable.setDirty(true);
                }
                if (baseshape instanceof SegmentPath)
                {
                    // Only paths are inserted together with their children.
                    addShape(baseshape, true, false);
                } else
                {
                    addShape(baseshape, false, false);
                }
                // With the first flag false, this posts an update event and leaves the spatial
                // index alone.
                updateShapeNotify(baseshape, false, false);
            }
        }

        BaseShape abaseshape1[] = abaseshape;
        int k = abaseshape1.length;
        for(int l = 0;l<k;l++)
        {
            BaseShape baseshape = abaseshape1[l];
            if ((baseshape instanceof ShapeContainer) && !(baseshape instanceof SegmentPath) && baseshape.container == null)
            {
                GroupEvent groupevent = new GroupEvent((ShapeContainer)baseshape, true, null);
                groupevent.debugFlagK = true;
                HashSet hashset1 = new HashSet();
                Iterator iterator = hashset.iterator();
                do
                {
                    if (!iterator.hasNext())
                    {
                        break;
                    }
                    ShapeGroup shapegroup = (ShapeGroup)iterator.next();
                    if (shapegroup.isDescendantOf(baseshape))
                    {
                        hashset1.add(shapegroup);
                    }
                } while (true);
                groupevent.sharedSetD = hashset1;
                context.getTaskQueue().post(groupevent);
            }
        }

    }

    public Vec2 toPagePoint(Vec2 vec2)
    {
        return new Vec2(toPageX(vec2.x), toPageY(vec2.y));
    }

    public List addShape(BaseShape baseshape, boolean flag, boolean flag1)
    {
        return insertShape(baseshape, flag, flag1, false);
    }

    public float toPageX(double d)
    {
        return (float)(d / (double)scale - (double)offsetX);
    }

    /**
     * The first flag also inserts container children, the second adds each shape to the spatial
     * index when one exists, and the third puts it at the bottom. A shape that is already indexed
     * is left alone, so inserting it twice has no effect.
     */
    public List insertShape(BaseShape baseshape, boolean flag, boolean flag1,
            boolean flag2)
    {
        ArrayList arraylist = new ArrayList();
        if (baseshape == null)
        {
            return arraylist;
        }
        if (baseshape.isIndexed())
        {
            return arraylist;
        }
        dirty = true;
        if (flag2)
        {
            // With a bottom index of -10 the new shape gets -20; on top, an index of 30 gives 40.
            baseshape.setIndex(getBottomZ() - 10);
            shapes.offerFirst(baseshape);
        } else
        {
            baseshape.setIndex(getTopZ() + 10);
            shapes.offer(baseshape);
        }
        // Gives the new shape the current zoom, the same way setScale updates the shapes already
        // present.
        baseshape.setSize(scale);
        if (flag1 && selector != null)
        {
            selector.insertShape(baseshape);
        }
        viewport.refresh();
        if (flag && (baseshape instanceof ShapeContainer))
        {
            Collection collection = ((ShapeContainer)baseshape).getChildren2();
            if (collection != null)
            {
                Iterator iterator1 = collection.iterator();
                do
                {
                    if (!iterator1.hasNext())
                    {
                        break;
                    }
                    // Children are inserted after their parent at the same end, so they land above
                    // it on top and below it at the bottom.
                    arraylist.addAll(insertShape((BaseShape)iterator1.next(), true, flag1, flag2));
                } while (true);
            }
        }
        if ((baseshape instanceof TextShape))
        {
            ((TextShape)baseshape).attach();
        }
        if ((baseshape instanceof PelvaRa))
        {
            ((PelvaRa)baseshape).createWebView();
        }
        shapeRegistry.onShapeAdded(baseshape);
        return arraylist;
    }

    public float toPageY(double d)
    {
        return (float)(d / (double)scale - (double)offsetY);
    }

    /**
     * Keeps a base size constant on screen. A base size of 3 at scale 2 becomes 1.5 page units.
     */
    public float getScaledBaseSize()
    {
        return baseSize / scale;
    }

    /**
     * Drops shapes that are no longer indexed and replaces grouped shapes with their root, then
     * adds the roots back through addRecent, so the cap of five still holds. It returns the live
     * queue, not a copy.
     */
    public Collection drainRecent()
    {
        Iterator iterator = recentShapes.iterator();
        HashSet hashset = new HashSet();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            BaseShape baseshape = (BaseShape)iterator.next();
            if (!baseshape.isIndexed())
            {
                iterator.remove();
            } else
            if (baseshape.container != null)
            {
                hashset.add(baseshape.getRoot());
                iterator.remove();
            }
        } while (true);
        BaseShape basesh;
        for(Iterator iterator1 = hashset.iterator();iterator1.hasNext(); addRecent(basesh)){
            basesh = (BaseShape)iterator1.next();
        }

        return recentShapes;
    }

    public static float getBaseSize()
    {
        return baseSize;
    }

    public boolean setModeAndRemember(EditMode editmode)
    {
        lastMode = mode;
        applyMode(editmode);
        return true;
    }

    /**
     * The page always starts at 0,0. A given background color has its alpha forced to opaque. The
     * viewport is told about the change, and the auto-save schedule restarts.
     */
    public void createPage(String s, float f, float f1, Integer integer)
    {
        page = new Page(0.0F, 0.0F, f, f1, this);
        page.setTitle(s);
        if (integer != null) {
            page.getPaintStyle().setFillColor(integer.intValue());
            page.getPaintStyle().setFillAlpha(255);
        }
        context.getDocument().getViewport().onPageChanged();
        startAutoSaveTimer();
    }

    /**
     * Ignores shapes already present without moving them. Adding a sixth entry drops the oldest
     * one.
     */
    public void addRecent(BaseShape baseshape)
    {
        if (!recentShapes.contains(baseshape))
        {
            recentShapes.add(baseshape);
            if (recentShapes.size() > 5)
            {
                recentShapes.poll();
            }
        }
    }

    /**
     * Translates by offset times scale, which matches toScreenX/Y. The drawing style is applied to
     * the paint on every frame. Selected shapes use draw mode 2 when a selection exists outside
     * point editing, even if they are hidden or children. Other shapes use mode 1 while points are
     * being edited and mode 0 otherwise.
     */
    public void draw(Canvas canvas)
    {
        int i = canvas.save();
        canvas.translate(offsetX * scale, offsetY * scale);
        painter.applyTo(paint);
        Set set = getOverlay().getSelectedShapes();
        boolean flag;
        if (getOverlay().hasSelection() && !isMode(Workspace.EditMode.EditPoint))
        {
            flag = true;
        } else
        {
            flag = false;
        }
        Iterator iterator = shapes.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            BaseShape baseshape = (BaseShape)iterator.next();
            if (flag && set.contains(baseshape))
            {
                baseshape.draw(canvas, paint, 2);
            } else
            if (baseshape.getStyle().isVisible() && baseshape.getParent() == null)
            {
                int drawMode;
                if (isMode(Workspace.EditMode.EditPoint))
                {
                    drawMode = 1;
                } else
                {
                    drawMode = 0;
                }
                baseshape.draw(canvas, paint, drawMode);
            }
        } while (true);
        canvas.restoreToCount(i);
    }

    /**
     * The flag controls whether the page color is painted behind the shapes. The file goes in a
     * subfolder of the public Pictures directory. The Uri is built and returned right after the
     * compression task's execute call, at quality 90.
     */
    public Uri exportImage(String s, boolean flag)
    {
        Bitmap bitmap = renderBitmap(false, flag);
        if (bitmap == null)
        {
            return null;
        }
        File file = FileUtil.getOrCreateFile((new StringBuilder())
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)).append(File.separator).append("alsatro").toString(), s, true);
        if (file == null)
        {
            return null;
        }
        FileUtil.compressBitmapAsync(bitmap, 90, file).execute();
        return Uri.fromFile(file);
    }

    /**
     * The union of the shape bounds; it falls back to 0,0,100,100 when no shape has bounds. A copy
     * of the first rectangle found is widened, so no shape's own bounds change.
     */
    public Rect getBounds()
    {
        Iterator iterator = shapes.iterator();
        Rect rect = null;
        do
        {
            if (!iterator.hasNext())
            {
                if (rect == null)
                {
                    rect = new Rect();
                    rect.right = 100;
                    rect.bottom = 100;
                }
                return rect;
            }
            BaseShape baseshape = (BaseShape)iterator.next();
            Rect rect1 = baseshape.getBounds();
            if (rect1 != null)
            {
                if (rect == null)
                {
                    rect = new Rect(rect1);
                } else
                {
                    if (rect1.left < rect.left)
                    {
                        rect.left = rect1.left;
                    }
                    if (rect1.right > rect.right)
                    {
                        rect.right = rect1.right;
                    }
                    if (rect1.bottom > rect.bottom)
                    {
                        rect.bottom = rect1.bottom;
                    }
                    if (rect1.top < rect.top)
                    {
                        rect.top = rect1.top;
                    }
                }
            }
        } while (true);
    }

    /**
     * With the first flag set and a spatial index present, the shape is re-indexed; otherwise an
     * update event is posted. Bounds are recomputed after the label update. The second flag
     * repeats all of this for container children, and each level calls refresh.
     */
    public void updateShapeNotify(BaseShape baseshape, boolean flag, boolean flag1) {
        dirty = true;
        if (flag && selector != null) {
            selector.removeShape(baseshape);
            selector.insertShape(baseshape);
        } else {
            context.getTaskQueue().post(new ShapeUpdateEvent(baseshape));
        }
        baseshape.touch();
        if (baseshape.getLabel() != null) {
            baseshape.getLabel().update();
        }
        baseshape.recomputeBounds();
        if (flag1 && (baseshape instanceof ShapeContainer)) {
            Iterator iterator = ((ShapeContainer) baseshape).getChildren2().iterator();
            while (iterator.hasNext()) {
                updateShapeNotify((BaseShape) iterator.next(), flag, flag1);
            }
        }
        refresh();
    }

    public Cursor2 getCursor()
    {
        return cursor;
    }

    public Viewport getViewport()
    {
        return viewport;
    }

    /**
     * Called before shape styles are edited in place; marks the page as changed for the next save.
     */
    public void beginChange()
    {
        dirty = true;
    }

    public ConcurrentHashMap getRecentlyUsed()
    {
        return recentlyUsed;
    }

    public StrokeStyle getPainter()
    {
        return painter;
    }

    public SnapManager getCache()
    {
        return cache;
    }

    public Page getPage()
    {
        return page;
    }

    public TransformMatrix getMatrix()
    {
        return matrix;
    }

    /**
     * Returns the visible area in page units, inset by f screen pixels on each side. With scale 2,
     * zero offsets and a 1000x800 viewport, f = 0 gives 0,0,500,400.
     */
    public Rect getPageRect(float f)
    {
        int i = Math.round(toPageX(0.0F + f));
        int j = Math.round(toPageY(0.0F + f));
        int k = Math.round(toPageX(viewport.getWidth() - f));
        int l = Math.round(toPageY(viewport.getHeight() - f));
        return new Rect(i, j, k, l);
    }

    public History getOverlay()
    {
        return overlay;
    }

    public LinkedBlockingDeque getShapes()
    {
        return shapes;
    }

    public ShapeManager getScheduler()
    {
        return scheduler;
    }

    public SpatialHashSystem getSelector()
    {
        return selector;
    }

    public EditMode getMode()
    {
        return mode;
    }

    /**
     * The viewport is fetched before the cursor and tool manager that use it. The paint is copied
     * from the shared default before painter wraps it. The spatial index cell is the base size
     * times 1.5, or times 2 on tablets, rounded.
     */
    protected Workspace(AppController appcontroller)
    {
        lastMode = mode = EditMode.Normal;
        tool = Tool.Pen;
        selector = null;
        painter = null;
        viewState = new DrawingOptions();
        showGrid = true;
        showBounds = true;
        scale = 1.0F;
        matrix = new TransformMatrix();
        page = null;
        dirty = false;
        recentShapes = new ConcurrentLinkedQueue();
        autoSaveTimer = null;
        context = appcontroller;
        baseSize = appcontroller.getDocument().getViewMetrics().getScale();
        viewport = appcontroller.getDocument().getViewport();
        overlay = new History();
        cursor = new Cursor2(this, viewport);
        ResourceProvider resourceprovider = appcontroller.getDocument().getResourceProvider();
        toolManager = new ToolManager(this, resourceprovider);
        shapes = new LinkedBlockingDeque();
        recentlyUsed = new ConcurrentHashMap();
        paint = new Paint(getPaint());
        painter = new StrokeStyle(paint);
        cache = new SnapManager(this);
        float f = 1.5F;
        if (MainAndroidActivity.isTablet)
        {
            f = 2.0F;
        }
        selector = new SpatialHashSystem(Math.round(getBaseSize() * f), this);
    }
    public static enum Tool {
        Pen,
        Eraser,
        Bucket,
        Text,
        Insert;
    }

    public static enum EditMode {
        Normal,
        EditPoint,
        SelectMulti;
    }

    /**
     * Runs on the Timer thread. It looks only for a shape updated after the last recorded
     * auto-save time, stops at the first one found, and does not read the dirty flag.
     */
    private class AutoSaveTask extends TimerTask
    {
        boolean hasChanges;

        @Override
        public void run()
        {
            hasChanges = false;
            Iterator iterator = shapes.iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                BaseShape baseshape = (BaseShape)iterator.next();
                if (baseshape.getLastUpdate() > FileSaveListener.lastAutoSaveTime)
                {
                    hasChanges = true;
                    break;
                }
            } while (true);
            if (hasChanges)
            {
                autoSave();
            }
        }
        AutoSaveTask()
        {
            super();
            hasChanges = false;
        }
    }
}
