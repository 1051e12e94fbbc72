/*
 * Inflates the app's layouts under its theme and checks the resource facts that other code relies
 * on where the compiler cannot check them. The first test pins numeric ids that appear as
 * literals: each must equal its R field and have the resource type the code loads it as, and a few
 * are then loaded. The other tests inflate layouts and check that views found by id or tag exist,
 * have the classes they are cast to, and carry the layout sizes, visibility and transitions the
 * code reads. A failure means a resource change would break code that still compiles.
 */
package com.alsatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsatro.ui.CoverView;
import com.alsatro.ui.PadView;
import com.alsatro.ui.insert.InsertObjectPanel;
import com.alsatro.ui.menu.EditButtonGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resources the code reaches by number keep their values and types, and the layouts it inflates
 * hold the views it looks up, of the classes it casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private Context context;

    @Before
    public void setUp() {
        // Wraps the application in AppTheme so attributes the layouts take from the theme resolve
        // during inflation.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    private View inflate(int layout) {
        // With no parent the root gets no layout params; the tests read layout params only on
        // child views, which keep theirs.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void numericIdsKeepTheirValuesAndTypes() {
        // {R field, the literal in the code, the type the code uses it as}
        Object[][] pins = {
                {R.anim.hint_example_in, 2130771986, "anim"},       // HintController
                {R.id.touch_blocker, 2131296488, "id"},             // MainAndroidActivity
                {R.layout.text_button, 2131492896, "layout"},       // SelectionMenu2
                {R.layout.activity_file_loader_tablet, 2131492920, "layout"},
                {R.layout.activity_file_loader, 2131492921, "layout"},
                {R.drawable.ic_tool_menu, 2131230929, "drawable"},  // EditorMenu
                {R.drawable.hint_example_1, 2131230890, "drawable"},
                {R.drawable.hint_example_9, 2131230913, "drawable"},
                {R.drawable.paper_shadow, 2131230958, "drawable"},  // PaperBackgroundView
                {R.attr.res_ids_one, 2130968737, "attr"},           // app/ids holders
                {R.dimen.res_ids_first, 2131165319, "dimen"},
                {R.string.res_ids_two, 2131689978, "string"},
        };
        Resources res = context.getResources();
        for (Object[] pin : pins) {
            // Both sides are boxed Integers, so the literal must equal the R field's value; a
            // mismatch means the literal in the class named in that row reaches another resource.
            assertEquals(pin[1], pin[0]);
            // getResourceTypeName gives the type part of the resource name, e.g. layout for
            // text_button.
            assertEquals(pin[2], res.getResourceTypeName((Integer) pin[1]));
        }
        // Loading by the literal itself shows it resolves to a usable animation, not only a
        // matching number.
        assertNotNull(AnimationUtils.loadAnimation(context, 2130771986));
        // The shadow must stay a nine-patch, not merely some drawable.
        assertTrue(res.getDrawable(2131230958, null) instanceof NinePatchDrawable);
        // InsertObjectPanel draws these as bitmaps
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.no_symbol_normal));
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.no_symbol_highlighted));
        // The SVG export entry is expected at index 2 of the share options, in the default
        // strings.
        assertEquals("Export as SVG", res.getStringArray(R.array.share_dialog_options)[2]);
    }

    @Test
    public void dialogRowAndHandleLayoutsHoldTheCastViews() {
        // Each instanceof check below fails on a missing view as well as a wrong class, since
        // instanceof is false for null.
        View save = inflate(R.layout.content_save_dialog);
        assertTrue(save instanceof LinearLayout);
        assertTrue(save.findViewById(R.id.file_save_holder) instanceof EditText);

        View namer = inflate(R.layout.file_namer);
        assertTrue(namer.findViewById(R.id.cb_save_png) instanceof CheckBox);
        assertTrue(namer.findViewById(R.id.name_edit_text) instanceof EditText);

        View page = inflate(R.layout.page_size);
        // All three page-size inputs must be text fields.
        for (int id : new int[] {R.id.width_input, R.id.height_input, R.id.margin_input}) {
            assertTrue(page.findViewById(id) instanceof EditText);
        }
        assertTrue(page.findViewById(R.id.btn_apply) instanceof AppCompatButton);
        // PaperSizeDialog sizes the preview from these layout sizes
        assertTrue(page.findViewById(R.id.paper_size_image).getLayoutParams().width > 0);
        // The > 0 checks require fixed sizes, since match_parent and wrap_content are the negative
        // values -1 and -2.
        assertTrue(page.findViewById(R.id.ruler_view).getLayoutParams().height > 0);
        assertTrue(page.findViewById(R.id.side_frame) instanceof ImageView);
        assertTrue(page.findViewById(R.id.top_bottom_frame) instanceof ImageView);

        assertTrue(inflate(R.layout.paper_item).findViewById(R.id.item_text) instanceof TextView);
        assertTrue(inflate(R.layout.spinner).findViewById(R.id.spinnerText) instanceof TextView);
        // Inflated by the same literal the menu code uses, pinned to text_button in the first
        // test.
        assertTrue(inflate(2131492896) instanceof Button);
        assertTrue(inflate(R.layout.text_inline_enable) instanceof Button);
        assertTrue(inflate(R.layout.move_resize_handle) instanceof ImageButton);
        assertTrue(inflate(R.layout.resize_width_handle) instanceof ImageButton);
        assertTrue(inflate(R.layout.circle_handle) instanceof ImageView);
        assertTrue(inflate(R.layout.point_handle) instanceof ImageView);
        // Only checks that this layout inflates at all.
        assertNotNull(inflate(R.layout.video_loading_progress));

        for (int layout : new int[] {R.layout.action_menu_button, R.layout.tablet_action_menu_button}) {
            LinearLayout container = (LinearLayout) inflate(layout);
            // Found by tag, not id, so both the phone and tablet variants must carry the tags
            // button_image and button_text.
            ImageButton button = (ImageButton) container.findViewWithTag("button_image");
            // MenuButton places the menus by these sizes
            assertTrue(button.getLayoutParams().width > 0 && button.getLayoutParams().height > 0);
            assertTrue(container.findViewWithTag("button_text") instanceof TextView);
        }
    }

    @Test
    public void fileLoaderLayoutsKeepThePreviewInsideTheZoomFrame() {
        // The two literals are the file loader layouts pinned in the first test.
        for (int layout : new int[] {2131492920, 2131492921}) {
            View root = inflate(layout);
            assertTrue(root.findViewById(R.id.paper_list_view) instanceof RecyclerView);
            assertTrue(root.findViewById(R.id.searchTextBox) instanceof EditText);
            assertTrue(root.findViewById(R.id.totalPaperTextView) instanceof TextView);
            // The delete bar and the full-screen preview overlay must start hidden.
            assertEquals(View.GONE, root.findViewById(R.id.deleteLayout).getVisibility());
            RelativeLayout overlay = (RelativeLayout) root.findViewById(R.id.paperList);
            assertEquals(View.GONE, overlay.getVisibility());
            assertTrue(overlay.findViewById(R.id.full_screen_image_view) instanceof ImageView);
            // full_screen_lay must sit inside zoom; a match elsewhere in the layout does not
            // count.
            assertNotNull(root.findViewById(R.id.zoom).findViewById(R.id.full_screen_lay));
        }
    }

    @Test
    public void editorLayoutsHoldEveryViewTheEditorLooksUp() {
        // Phone and tablet editor layouts are both checked, since the editor may inflate either.
        for (int layout : new int[] {R.layout.activity_main_android, R.layout.activity_main_android_tablet}) {
            View root = inflate(layout);
            assertTrue(root.findViewById(R.id.surfaceView) instanceof PadView);
            assertTrue(root.findViewById(R.id.surfaceView1) instanceof CoverView);
            assertTrue(root.findViewById(R.id.editButtonGroup) instanceof EditButtonGroup);
            assertTrue(root.findViewById(R.id.object_panel) instanceof InsertObjectPanel);
            // The literal pinned to touch_blocker in the first test.
            assertNotNull(root.findViewById(2131296488));
            // HintController reads the transition; ColorPanelController moves the ring by RelativeLayout rules
            assertNotNull(((LinearLayout) root.findViewById(R.id.toolbar)).getLayoutTransition());
            // The ring's params must be RelativeLayout ones, which requires its parent to be a
            // RelativeLayout.
            assertTrue(root.findViewById(R.id.q_color_selected).getLayoutParams() instanceof RelativeLayout.LayoutParams);
            // PadView reads this height as the top of the page area
            assertTrue(root.findViewById(R.id.page_properties_container).getLayoutParams().height > 0);
            // The swatches are tinted through their drawable
            for (int id : new int[] {R.id.colorBlack, R.id.colorPurple, R.id.q_color_one, R.id.q_color_six}) {
                assertTrue(((ImageView) root.findViewById(id)).getDrawable() instanceof GradientDrawable);
            }
            // EditorMenu searches these inside their panels
            View menu = root.findViewById(R.id.mainPop);
            // Looked up under mainPop, so each button must sit inside that panel, not just
            // somewhere in the layout.
            for (int id : new int[] {R.id.addBtn, R.id.saveButton, R.id.deleteButton, R.id.newButton,
                    R.id.openButton, R.id.serverButton, R.id.helpButton}) {
                assertNotNull(menu.findViewById(id));
            }
            View colors = root.findViewById(R.id.color_panel_container);
            // The opacity bar and the paper checkbox must sit under the colour panel container.
            assertTrue(colors.findViewById(R.id.q_opacity_bar) instanceof SeekBar);
            assertTrue(colors.findViewById(R.id.q_use_paper) instanceof CheckBox);
            // These last lookups search from the root, so a match anywhere in the layout passes.
            assertTrue(root.findViewById(R.id.spinnerText) instanceof TextView);
            assertTrue(root.findViewById(R.id.container3) instanceof RelativeLayout);
            assertTrue(root.findViewById(R.id.videopanel) instanceof FrameLayout);
        }
    }
}
