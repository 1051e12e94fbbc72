/*
 * Builds and drives the floating button menu shown next to a single selected shape in the editor.
 * The constructor only stores the app and activity, so init must run next: it takes the editor,
 * undo manager, tool panel, shape manager and task queue from the AppController, then creates the
 * buttons, fills four button groups and adds every button to one RelativeLayout.
 * onSelectionChanged, refreshLayout and the group-switching listeners call setItems or
 * layoutButtons, which place the current group on an arc beside the shape's screen center. The
 * nested listeners act on the overlay's primary shape and record undo actions. Split and style can
 * hand control to the overlay's multi-select mode, passing themselves as the callback.
 */
package com.alsatro.ui.menu;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import curves.BezierCurve;
import dialogs.CreateFileDialog;
import app.events.EventManager;
import app.events.ShapeUpdateEvent;
import app.export.PermissionHelper;
import app.image.ImageItem;
import selection.History;
import selection.MultiSelectListener;
import app.shape.BaseShape;
import app.shape.GroupShape;
import app.shape.ShapeContainer;
import app.shape.ShapeGroup;
import app.shape.ShapeManager;
import app.shape.Vec2;
import app.shape2.CompositeShape;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;
import app.shape2.SimpleComposite;
import app.snap3.ControlPoint;
import app.snap3.LineAdjustment;
import app.undo.AddShapesAction;
import app.undo.RemoveShapeAction;
import app.undo.SplitShapesAction;
import app.undo.UndoManager;
import app.pelvara.PelvaRa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SelectionMenu3 {

    enum EdgeAnchor {
        FREE,
        TOP,
        TOP_RIGHT,
        RIGHT,
        RIGHT_BOTTOM,
        BOTTOM,
        LEFT_BOTTOM,
        LEFT,
        LEFT_TOP
    }
    /**
     * Upper clamp for computeRadius. It is static and every constructor overwrites it: 32
     * base-size units on tablets, 16 otherwise.
     */
    private static float defaultRadius = Workspace.getBaseSize() * 32;
    /**
     * Lower clamp for computeRadius, set in initButtons to menuSpan / √3 so that an arc of that
     * radius spans the whole edit group.
     */
    private static float maxRadius;
    private static float menuSpan;
    /**
     * buttonWidth and buttonHeight come from the delete button in initButtons and are used by
     * layoutButtons to test clipping at the pad's right and bottom edges. As statics they are
     * shared by every instance.
     */
    private static int buttonWidth;
    private static int buttonHeight;
    private static float initialRadius = Workspace.getBaseSize() * 32;
    /**
     * Set only by hideMenu and showMenu; consumeBack and refreshLayout act only while it is true.
     */
    private boolean menuVisible;
    private MenuButton copyButton;
    private MenuButton deleteButton;
    private MenuButton moreButton;
    private MenuButton editButton;
    private MenuButton splitButton;
    private MenuButton snapShotButton;
    private MenuButton moveToFrontButton;
    private MenuButton moveToBackButton;
    private MenuButton styleButton;

    /**
     * The group currently laid out. It stays null until the first setItems, so hideMenu and
     * showMenu skip the buttons until then.
     */
    private List visibleItems = null;
    /**
     * The four groups are filled once by buildItemGroups and share buttons: edit, style, delete
     * and more appear in both the edit and browse groups.
     */
    private List editItems;
    private List browseItems;
    private List multiItems;
    private List orderItems;

    private MenuButton goBackButton;
    private RelativeLayout menuContainer;
    private MenuButton saveShapeButton;
    private Workspace editor;
    private UndoManager history;
    private EditorMenu toolPanel;
    private ShapeManager shapeOps;

    private EventManager documentStore;
    /**
     * The editor overlay taken in init. It controls overlay visibility, pick candidates, the
     * selection and the start of multi-select actions.
     */
    private History selectionController;

    /**
     * Its visibility decides what the Edit button does.
     */
    private RelativeLayout toggleLayout;

    private AppController app = null;

    private Vec2 center = null; // center of the menu.
    private CopyClickListener copyListener;
    private EditClickListener editListener;
    private DeleteClickListener deleteListener;
    private SplitListener splitListener;
    private SaveShapeListener saveShapeListener;
    private SnapShotClickListener snapShotListener;
    private MainAndroidActivity activity;
    /**
     * Radius from the last layoutButtons run, used for the arc's x offsets and the left/right side
     * test.
     */
    private float radius;

    {
        // Listeners and the empty group lists are created before the constructor body. This lets
        // initButtons hand them to buttons, and lets MoreClickListener keep the multiItems list
        // before buildItemGroups fills it.
        copyListener = new CopyClickListener();
        editListener = new EditClickListener();
        deleteListener = new DeleteClickListener();
        splitListener = new SplitListener();
        saveShapeListener = new SaveShapeListener();
        snapShotListener = new SnapShotClickListener();

        editItems = new ArrayList();
        browseItems = new ArrayList();
        multiItems = new ArrayList();
        orderItems = new ArrayList();
    }

    /**
     * Each button container is added exactly once even where groups share a button; per-group
     * visibility then decides which ones show.
     */
    private void addButtons() {
        menuContainer.addView(editButton.getContainer());
        menuContainer.addView(deleteButton.getContainer());
        menuContainer.addView(splitButton.getContainer());
        menuContainer.addView(styleButton.getContainer());
        menuContainer.addView(moreButton.getContainer());
        menuContainer.addView(snapShotButton.getContainer());

        menuContainer.addView(copyButton.getContainer());
        menuContainer.addView(saveShapeButton.getContainer());
        menuContainer.addView(moveToFrontButton.getContainer());
        menuContainer.addView(moveToBackButton.getContainer());
        menuContainer.addView(goBackButton.getContainer());
    }

    /**
     * Hides only the current group's containers plus the overlay; selectionController must already
     * be set by init.
     */
    private void hideMenu() {
        menuVisible = false;
        if (visibleItems != null) {
            for (Iterator iterator = visibleItems.iterator(); iterator.hasNext(); ) {
                MenuButton next = (MenuButton) iterator.next();
                next.getContainer().setVisibility(View.GONE);
            }
        }
        selectionController.setVisible(false);
    }

    private void showMenu() {
        menuVisible = true;
        if (visibleItems != null) {
            for (Iterator iterator = visibleItems.iterator(); iterator.hasNext(); ) {
                MenuButton next = (MenuButton) iterator.next();
                next.getContainer().setVisibility(View.VISIBLE);
            }
        }
        selectionController.setVisible(true);
        editor.refresh();
        activity.getPadView().requestFocus();
    }

    /**
     * The old group is hidden before visibleItems is replaced, so its buttons are set GONE. The
     * new group is laid out before it is shown, so buttons appear at their new margins.
     */
    private void setItems(List items) {
        hideMenu();
        visibleItems = items;
        layoutButtons();
        showMenu();
    }

    /**
     * Entries are appended, so this must run only once, as initButtons does. More opens
     * multiItems; Go Back, in multiItems and orderItems, returns to the base group through
     * updateButtonsForSelection.
     */
    private void buildItemGroups() {
        editItems.add(editButton);
        editItems.add(styleButton);
        editItems.add(splitButton);
        editItems.add(deleteButton);
        editItems.add(moreButton);

        browseItems.add(editButton);
        browseItems.add(styleButton);
        browseItems.add(snapShotButton);
        browseItems.add(deleteButton);
        browseItems.add(moreButton);

        multiItems.add(copyButton);
        multiItems.add(saveShapeButton);
        multiItems.add(moveToFrontButton);
        multiItems.add(moveToBackButton);
        multiItems.add(goBackButton);

        orderItems.add(moveToFrontButton);
        orderItems.add(moveToBackButton);
        orderItems.add(goBackButton);
    }

    /**
     * Places visibleItems on a circular arc of radius r around the selection center, from -60° to
     * +60° about the horizontal. For example, with r = 100 and five buttons, the y offsets are
     * -86.6, -43.3, 0, 43.3 and 86.6, and the x offsets are 50, 90.1, 100, 90.1 and 50. Each
     * button is then shifted by half its size so its middle sits on the arc.
     */
    private void layoutButtons() {
        // Returns without moving anything when there is no primary shape, no bounds or no group
        // yet; the margins keep their last values.
        if (getSelectedShape() == null) {
            return;
        }
        if (getSelectedShape().getBounds() == null || visibleItems == null) {
            return;
        }

        center = getSelectionCenter();

        float r1 = this.radius = computeRadius();

        // r·√3 is the chord between the ±60° points, and delta splits it into size − 1 equal
        // steps. This needs at least two items; the groups built here hold three or five.
        float span = (float) (r1 * Math.sqrt(3));
        float delta = span / (visibleItems.size() - 1);
        float startY = -span / 2;
        // If the arc would pass the pad's right edge, it is mirrored to the left. For example,
        // center.x 900, radius 150 and width 1000 give -1.
        int sx = center.x + radius > activity.getPadView().getWidth() ? -1 : 1;
        Vec2[] positions = new Vec2[visibleItems.size()];
        for (int i = 0; i < visibleItems.size(); ++i) {
            MenuButton button = (MenuButton) visibleItems.get(i);
            float y = startY + i * delta;
            positions[i] = new Vec2();
            // |y| never exceeds r·√3/2, so the root is real and at least r/2.
            positions[i].x = sx * (float) Math.sqrt(radius * radius - y * y);
            positions[i].x -= button.getContainer().getWidth() / 2;
            positions[i].x += center.x;

            positions[i].y = y - button.getContainer().getHeight() / 2;
            positions[i].y += center.y;
        }

        // Collects corrected slots, one per item, in either fix-up branch; if neither branch runs
        // it stays empty and the computed positions are used.
        LinkedList fixed = new LinkedList();
        // The top button is above the free area: under the tool bar or the hint line below it. The
        // loop walks from the bottom item upward, keeps buttons already below the hint line, and
        // moves each clipped one sideways by delta on the row of the button after it. Once that
        // would cross the screen edge, flag stays set and the remaining buttons stack in a column
        // below the last item instead.
        int top = activity.findViewById(R.id.toolbar).getBottom();
        if (positions[0].y < top) {
            float y = positions[visibleItems.size() - 1].y;
            boolean flag = false;
            // positions are off, recompute the positions
            for (int i = positions.length - 1; i >= 0; --i) {
                if (positions[i].y > top || i == positions.length - 1) {
                    fixed.addFirst(new Vec2(positions[i].x, positions[i].y));
                    continue; // still okay positions
                }
                // positions aren't in the visible bounds
                if (sx == -1) {
                    // This reads positions[i + 1], which is already relocated; the bottom item
                    // is always kept in place, as it has no item after it.
                    float x = positions[i + 1].x - delta;
                    float nextY = positions[i + 1].y;
                    if (x > 0 && !flag) {
                        positions[i].x = x;
                        positions[i].y = nextY;
                        fixed.addFirst(new Vec2(x, nextY));
                    } else {
                        flag = true;
                        y += delta;
                        positions[i].x = positions[visibleItems.size() - 1].x;
                        positions[i].y = y;

                        fixed.addLast(new Vec2(positions[i].x, positions[i].y));
                    }
                } else {
                    float x = positions[i + 1].x + delta;
                    float nextY = positions[i + 1].y;
                    // On the right side the whole button width must stay inside the pad; on the
                    // left side only the left edge x > 0 is tested.
                    if (x + buttonWidth < activity.getPadView().getWidth() && !flag) {
                        positions[i].x = x;
                        positions[i].y = nextY;
                        fixed.addFirst(new Vec2(x, nextY));
                    } else {
                        flag = true;
                        y += delta;
                        positions[i].x = positions[visibleItems.size() - 1].x;
                        positions[i].y = y;

                        fixed.addLast(new Vec2(positions[i].x, positions[i].y));
                    }
                }
            }

            // fixed holds exactly one slot per item, so toArray fills the existing array. Column
            // slots were added with addLast after the kept and sideways ones, and slots are
            // matched to buttons by list order, so any column slots go to the last buttons of
            // visibleItems.
            positions = (Vec2[]) fixed.toArray(positions);
        } else if (positions[visibleItems.size() - 1].y + buttonHeight > activity.getPadView().getHeight()) {
            // in this case the buttons are off the bottom of the screen
            float y = positions[0].y;
            boolean flag = false;
            // Mirrors the top case. It walks from the first item down, keeps slots whose bottom
            // edge fits in the pad height, and moves each clipped slot sideways onto the row of
            // the already placed slot before it. Once that fails, the rest stack upward from the
            // first slot's y, one delta apart. They are added with addFirst, so those column slots
            // go to the first buttons.
            for (int i = 0; i < visibleItems.size(); ++i) {
                if (positions[i].y + buttonHeight > activity.getPadView().getHeight()) {
                    if (sx == -1) {
                        float x = positions[i - 1].x - delta;
                        float prevY = positions[i - 1].y;
                        if (x > 0 && !flag) {
                            positions[i].x = x;
                            positions[i].y = prevY;
                            fixed.addLast(new Vec2(x, prevY));
                        } else {
                            flag = true;
                            y -= delta;
                            positions[i].x = positions[0].x;
                            positions[i].y = y;

                            fixed.addFirst(new Vec2(positions[i].x, positions[i].y));
                        }
                    } else {
                        float x = positions[i - 1].x + delta;
                        float prevY = positions[i - 1].y;
                        if (x + buttonWidth < activity.getPadView().getWidth() && !flag) {
                            positions[i].x = x;
                            positions[i].y = prevY;
                            fixed.addLast(new Vec2(x, prevY));
                        } else {
                            flag = true;
                            y -= delta;
                            positions[i].x = positions[0].x;
                            positions[i].y = y;

                            fixed.addFirst(new Vec2(positions[i].x, positions[i].y));
                        }
                    }
                } else
                    fixed.addLast(new Vec2(positions[i].x, positions[i].y));
            }
            positions = (Vec2[]) fixed.toArray(positions);
        }

        // Margins are truncated to whole pixels.
        for (int i = 0; i < visibleItems.size(); ++i) {
            MenuButton button = (MenuButton) visibleItems.get(i);
            button.setLeftMargin((int) positions[i].x);
            button.setTopMargin((int) positions[i].y);
        }
    }

    /**
     * Screen position of the bounds' midpoint. Rect fields are ints, so a width of 41 from left 10
     * gives 10 + 20 = 30. Each axis is clamped to 0..page width or height, so the arc stays
     * anchored on the page when the shape is partly off it.
     */
    private Vec2 getSelectionCenter() {
        Rect bounds = getSelectedShape().getBounds();
        float x = editor.toScreenX(bounds.left + (bounds.right - bounds.left) / 2);
        float y = editor.toScreenY(bounds.top + (bounds.bottom - bounds.top) / 2);
        if (x < 0) {
            x = 0;
        } else if (x > editor.getPageWidth()) {
            x = editor.getPageWidth();
        }
        if (y < 0) {
            y = 0;
        } else if (y > editor.getPageHeight()) {
            y = editor.getPageHeight();
        }
        return new Vec2(x, y);
    }

    /**
     * Reads the overlay on every call, so each listener sees the primary shape as it is at that
     * moment.
     */
    private BaseShape getSelectedShape() {
        return editor.getOverlay().getPrimaryShape();
    }

    /**
     * Half the bounds' diagonal, clamped. For example, a 120×160 box gives 100, which is raised to
     * maxRadius or lowered to defaultRadius. The lower bound is checked first, so if maxRadius
     * exceeds defaultRadius the result is maxRadius. layoutButtons checks bounds before calling
     * this, because it unboxes the result into a float.
     */
    private Float computeRadius() {
        Rect bounds = getSelectedShape().getBounds();
        if (bounds == null) return null;
        float rd = (float) (Math.hypot(bounds.right - bounds.left, bounds.top - bounds.bottom) / 2);
        if (rd < maxRadius) {
            rd = maxRadius;
        } else if (rd > defaultRadius) {
            rd = defaultRadius;
        }

        return rd;
    }

    /**
     * Must run after init has set selectionController: hideMenu uses it, and StyleClickListener's
     * initializer reads its selection. Buttons are created before buildItemGroups because the
     * groups store button references.
     */
    private void initButtons() {
        menuContainer = (RelativeLayout) activity.findViewById(R.id.selection_controls);
        editButton = new MenuButton(activity, R.drawable.editshape_image, "Edit", editListener);
        splitButton = new MenuButton(activity, R.drawable.splitshape_image, "Split", splitListener);
        snapShotButton = new MenuButton(activity, R.drawable.cameraimage_image, "Snap Shot", snapShotListener);
        moreButton = new MenuButton(activity, R.drawable.more_image, "More", new MoreClickListener(multiItems));
        copyButton = new MenuButton(activity, R.drawable.copy_image, "Copy", copyListener);
        deleteButton = new MenuButton(activity, R.drawable.delete_image, "Delete", deleteListener);

        moveToFrontButton = new MenuButton(activity, R.drawable.movetofront_image, "Move To Front", new ZOrderClickListener(true));
        moveToBackButton = new MenuButton(activity, R.drawable.movetoback_image, "Move To Back", new ZOrderClickListener(false));
        goBackButton = new MenuButton(activity, R.drawable.goback_image, "Go Back", new GoBackClickListener());
        styleButton = new MenuButton(activity, R.drawable.formatshape_image, "Style", new StyleClickListener());
        saveShapeButton = new MenuButton(activity, R.drawable.save_shape_image, "Save Shape", saveShapeListener);

        buildItemGroups();

        hideMenu();
        addButtons();

        // menuSpan is sized for editItems, so other groups of the same or smaller size also fit.
        // maxRadius is the inverse of span = r·√3. The button with its word is measured: its
        // layout params say only wrap_content.
        menuSpan = (editItems.size() - 1) * deleteButton.getButton().getLayoutParams().height;
        buttonWidth = deleteButton.getButton().getLayoutParams().width;
        // measure(0, 0) passes UNSPECIFIED specs for both axes, so the container reports its
        // natural size.
        deleteButton.getContainer().measure(0, 0);
        buttonHeight = deleteButton.getContainer().getMeasuredHeight();
        // For example, five edit items 48 px tall give menuSpan 192 and maxRadius ≈ 110.9. At that
        // radius layoutButtons gets span 192 and delta 48, one button height per step.
        maxRadius = (float) (menuSpan / Math.sqrt(3));

        toggleLayout = (RelativeLayout) activity.findViewById(R.id.toggle_layout);

        hideMenu();
    }

    /**
     * Edit's image and label are reset on every call because the same button shows "Browse" for
     * PelvaRa shapes. For other shapes, Split is dimmed to 0.3 alpha and loses its click listener
     * when canSplit is false, and is restored when it is true.
     */
    private void updateButtonsForSelection() {
        if (getSelectedShape() instanceof PelvaRa) {
            editButton.setImage(R.drawable.edit_web_image);
            editButton.setText("Browse");
            setItems(browseItems);
        } else {
            editButton.setImage(R.drawable.editshape_image);
            editButton.setText("Edit");
            setItems(editItems);

            if (splitListener.canSplit()) {
                splitButton.getContainer().setAlpha(1f);
                splitButton.setClickListener(splitListener);
            } else {
                splitButton.getContainer().setAlpha(0.3f);
                splitButton.setClickListener(null);
            }
        }
    }

    /**
     * Only stores references; init must follow before the menu is used.
     */
    public SelectionMenu3(AppController app, MainAndroidActivity activity) {
        this.app = app;
        this.activity = activity;

        defaultRadius = MainAndroidActivity.isTablet ? Workspace.getBaseSize() * 32 : Workspace.getBaseSize() * 16;
    }

    void init() {
        this.editor = app.getEditor();
        this.history = app.getUndoManager();
        this.toolPanel = app.getMenu();
        this.shapeOps = app.getSettings();
        this.documentStore = app.getTaskQueue();
        selectionController = editor.getOverlay();

        initButtons();
    }

    /**
     * Menu handles back click.
     * @return true if back was handled
     */
    public boolean consumeBack() {
        // In EditPoint mode, or when hidden, back is left to the caller.
        if (menuVisible && !editor.isMode(Workspace.EditMode.EditPoint)) {
            hideMenu();
            return true;
        } return false;
    }

    public void enterEditPoint() {
        // The menu is hidden before the mode switch, so no buttons stay on screen during point
        // editing.
        hideMenu();
        editor.setModeAndRemember(Workspace.EditMode.EditPoint);
    }

    View.OnClickListener selectMultiListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only containers enter multi-select; other shapes are ignored.
            if (!(getSelectedShape() instanceof ShapeContainer)) {
                return;
            }
            editor.setModeAndRemember(Workspace.EditMode.SelectMulti);
        }
    };

    View.OnClickListener addShapesListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts the AddShapes action with no callback, then switches to multi-select and
            // closes the tool panels.
            selectionController.startAction(History.HistoryAction.AddShapes, null);
            editor.setModeAndRemember(Workspace.EditMode.SelectMulti);
            toolPanel.dismissPanels();
        }
    };

    void refreshLayout() {
        if (menuVisible) {
            layoutButtons();
        }
    }

    public void onSelectionChanged() {
        // Any selection count other than one leaves the menu exactly as it is, neither shown nor
        // hidden.
        if (editor.getOverlay().getSelection().size() != 1) {
            return;
        }

        if (getSelectedShape() == null || getSelectedShape().getBounds() == null) {
            hideMenu();
            return;
        }

        updateButtonsForSelection();
        showMenu();
    }

    private class GoBackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Returns to the browse or edit group that suits the selected shape, leaving the More,
            // Copy and ordering group.
            updateButtonsForSelection();
        }
    }


    class ZOrderClickListener implements View.OnClickListener {
        /**
         * Chosen at construction: true calls editor.removeShape, false calls editor.deleteShape.
         */
        boolean toFront;

        ZOrderClickListener(boolean toFront) {
            this.toFront = toFront;
        }

        @Override
        public void onClick(View view) {
            BaseShape selected = getSelectedShape();
            if (selected == null) {
                return;
            }
            if (toFront) {
                editor.removeShape(selected);
            } else {
                editor.deleteShape(selected);
            }
        }
    }

    class MoreClickListener implements View.OnClickListener {
        /**
         * Kept by reference, so items added to multiItems after this listener is built are still
         * shown.
         */
        List items;

        MoreClickListener(List items) {
            this.items = items;
        }

        @Override
        public void onClick(View view) {
            setItems(items);
        }
    }

    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // When the toggle layout is hidden, Edit enters point editing; otherwise it only hides
            // the pen controller.
            if (toggleLayout.getVisibility() == View.GONE || toggleLayout.getVisibility() == View.INVISIBLE) {
                enterEditPoint();
            } else {
                toolPanel.getPenController().hide();
            }
        }
    }

    class CopyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Only indexed shapes are copied; anything else is ignored.
            if(getSelectedShape() == null || !getSelectedShape().isIndexed()) return;
            BaseShape newShape = getSelectedShape().copyShape();
            // The copy is moved 20 units right and down so it does not sit exactly on the
            // original.
            newShape.translate(20, 20); // offset the copy from the original

            // The add action is recorded before the shape is added to the editor and updated.
            history.addAction(new AddShapesAction(newShape));
            editor.addShape(newShape, true, false);
            editor.updateShapeNotify(newShape, false, false);

            editor.getOverlay().startAction(History.HistoryAction.NewSet, null);
            editor.getOverlay().select(newShape);
            // Lays the menu out again for whatever the overlay now reports as primary.
            // selectionController was taken from editor.getOverlay() in init.
            layoutButtons();

            selectionController.clear();
            selectionController.select(newShape);
        }
    }

    class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            BaseShape selection = getSelectedShape();
            // Only an indexed primary shape is deleted.
            if (selection == null || !selection.isIndexed()) {
                return;
            }
            selectionController.clear();
            // The selection is cleared before detaching. The list returned by detachShape is what
            // RemoveShapeAction stores, so the action can only be recorded afterwards.
            List children = app.getEditor().detachShape(selection, true);
            toolPanel.dismissPanels();

            history.addAction(new RemoveShapeAction(children));
        }
    }

    /**
     * shape is set by onClick and read later by beginSplit and by the multi-select callback
     * onShapesSelected.
     */
    class SplitListener implements View.OnClickListener, MultiSelectListener {

        CompositeShape shape;

        /**
         * Returns a new mutable set of the container's children, minus any ShapeGroup children.
         */
        private HashSet filterSplittable(ShapeContainer ss) {
            HashSet tf = new HashSet<>();
            Collection integerBaseShapeMap = ss.getChildren2();

            for (Iterator iterator = integerBaseShapeMap.iterator(); iterator.hasNext(); ) {
                BaseShape next = (BaseShape) iterator.next();
                if (next instanceof ShapeGroup)
                    continue;

                tf.add(next);
            }

            return tf;
        }

        @Override
        public void onShapesSelected(BaseShape[] shapes) {
            ShapeTracker tracker = new ShapeTracker();
            ShapeLinker splitter = new ShapeLinker();

            List oldCurves = shapeOps.getLinker().linkToContainer(shapes, shape, tracker, splitter);
            if (oldCurves != null && !oldCurves.isEmpty()) {
                splitter.applyToCanvas(editor, documentStore);

                LineAdjustment action = new LineAdjustment();
                action.setName("splitting shape");
                action.setSolver(tracker);
                action.setAdjustListener(splitter);
                for (ControlPoint.Snapshot a : (List<ControlPoint.Snapshot>) oldCurves) {
                    action.addSnapshot(a);
                }
                documentStore.getDocument().addAction(action);
            }

            // If the composite was emptied, the picked shapes become the selection; otherwise the
            // composite stays selected.
            if (shape.getChildren2().isEmpty()) {
                selectionController.startAction(History.HistoryAction.NewSet, null);
                selectionController.select(shapes);
            } else {
                selectionController.startAction(History.HistoryAction.NewSet, null);
                selectionController.select(shape);
            }

            editor.refresh();
        }

        void splitGroup(GroupShape group) {
            // HashSet copies the children before collapseInto runs, so SplitShapesAction gets the
            // group's members as they were.
            HashSet selection = new HashSet(group.getChildren2());
            ShapeTracker tracker = new ShapeTracker();
            shapeOps.getLinker().collapseInto(group, tracker);
            editor.detachShape(group, false);

            selectionController.clear();
            documentStore.getDocument().addAction(new SplitShapesAction(selection, group, tracker));
            toolPanel.dismissPanels();
        }

        // lets the user pick the shapes to split off in multi-select mode
        void beginSplit() {
            // Only non-group children can be picked as candidates for the split.
            HashSet selection = filterSplittable(shape);
            selectionController.setCandidates(selection);

            hideMenu();
            selectionController.setVisible(true);
            editor.refresh();
            selectionController.startAction(History.HistoryAction.SPLIT, this);
            editor.setModeAndRemember(Workspace.EditMode.SelectMulti);
        }


        /**
         * A GroupShape can always be split; a SimpleComposite only with more than one non-group
         * child. For example, two curves and one ShapeGroup give 2, which is true. Anything else
         * is false.
         */
        boolean canSplit() {
            BaseShape selected = getSelectedShape();
            if(selected == null) return false;
            if(selected instanceof GroupShape) {
                return true;
            }

            if(selected instanceof SimpleComposite) {
                return filterSplittable((SimpleComposite)selected).size() > 1 ? true: false;
            }

            return false;
        }

        @Override
        public void onClick(View view) {
            // Needs an indexed CompositeShape. A GroupShape is split at once; any other composite
            // starts interactive picking.
            if(getSelectedShape() == null || !getSelectedShape().isIndexed()) return;
            if (!(getSelectedShape() instanceof CompositeShape)) return;
            shape = (CompositeShape) getSelectedShape();
            if (shape instanceof GroupShape) {
                splitGroup((GroupShape) shape);
            } else
                beginSplit(); // start split shape interactive mode
        }
    }

    /**
     * selected and collected are filled by collectLeafShapes in onClick; selection holds the
     * overlay's selection at the last click.
     */
    class StyleClickListener implements View.OnClickListener, MultiSelectListener {

        HashSet collected;
        HashSet selected;
        Collection selection;

        {
            // Reads selectionController, so this listener can only be built after init has set it.
            collected = new HashSet();
            selected = new HashSet();

            selection = selectionController.getSelection();
        }

        // Keeps only picked shapes that are top-level selected items; a picked curve counts as its parent.
        @Override
        public void onShapesSelected(BaseShape[] shapesOnly) {
            HashSet topFiltered = new HashSet();
            for (BaseShape set : shapesOnly) {
                BaseShape topLevelItem = set;
                if (!selected.contains(set)) {
                    if (set instanceof BezierCurve) {
                        BaseShape parent = ((BezierCurve) set).parentGroup;
                        if (selected.contains(parent)) {
                            topLevelItem = parent;
                        }
                        else continue;
                    } else
                        continue;

                }
                topFiltered.add(topLevelItem);
            }

            // The overlay's candidates become a copy of topFiltered, so the later reset in
            // applyStyleTo does not touch them.
            hideMenu();
            selectionController.setVisible(true);
            selectionController.setCandidates(new HashSet(topFiltered));

            editor.refresh();

            HashSet updated = new HashSet();
            ShapeManager.collectLeafShapes(selected, updated, (BaseShape[]) selection.toArray(new BaseShape[0]));
            applyStyleTo(topFiltered);
        }

        /**
         * Binds the shapes to the pen controller, then replaces selected with a new set rather
         * than clearing it. The collection just passed to bindShapes keeps its contents.
         */
        void applyStyleTo(Collection topOnly) {
            toolPanel.getPenController().bindShapes(topOnly, selection);
            selected = new HashSet();
        }


        @Override
        public void onClick(View view) {
            // The selection is read again on each click; nothing happens when it is null.
            selection = selectionController.getSelection();
            if(selection == null) {
                return;
            }
            ShapeManager.collectLeafShapes(selected, collected, (BaseShape[]) selection.toArray(new BaseShape[0]));
            if (selected.size() < 2) // too few shapes to pick from, style them directly
            {
                hideMenu();
                applyStyleTo(selected);
                return;
            }

            // With two or more leaf shapes, the user picks which to style in multi-select mode,
            // and onShapesSelected receives the picks.
            selectionController.setCandidates(selected);
            hideMenu();
            selectionController.setVisible(true);
            editor.refresh();
            selectionController.startAction(History.HistoryAction.STYLE, this);
            editor.setModeAndRemember(Workspace.EditMode.SelectMulti);
        }
    }

    class SaveShapeListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(getSelectedShape() == null) {
                return;
            }

            // The storage permission result arrives in the callback. If it is denied, only the
            // export dialog is shown.
            PermissionHelper.requestStoragePermission(activity, new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (!granted) {
                        PermissionHelper.showExportDialog(activity);
                        return;
                    }

                    CreateFileDialog dialog = new CreateFileDialog();
                    dialog.setup(editor, documentStore);
                    // The shape is read when the permission result arrives, not at click time.
                    dialog.setShape(getSelectedShape());
                    dialog.show(activity.getSupportFragmentManager(), "Save shape");
                }
            });
        }
    }

    class SnapShotClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BaseShape selection = getSelectedShape();

            // Only PelvaRa shapes are handled; for any other selection the click does nothing.
            if (selection instanceof PelvaRa) {
                // replaces the web shape with an image item made from it
                PelvaRa web = (PelvaRa) selection;
                ImageItem item = app.getImporter().loadFromSource(web);

                // If the importer returns null, nothing changes and the web shape stays.
                if (item != null) {
                    // The image is inserted and announced through the task queue before the web
                    // shape is detached. It then becomes the selection, and the tool panel's
                    // selection is reset.
                    editor.insertShape(item, false, false, false);
                    app.getTaskQueue().post(new ShapeUpdateEvent(item));
                    selectionController.clear();
                    app.getEditor().detachShape(selection, true);
                    toolPanel.dismissPanels();

                    selectionController.select(item);
                    toolPanel.resetSelection();
                }
            }
        }
    }
}
