package platform;

import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.Workspace;
import com.alsatro.android.PaperBackgroundView;

import drawing.model.FlagReader;
import drawing.model.ResourceProvider;
import drawing.model.ToolProvider;
import drawing.model.ViewMetrics;
import drawing.model.Viewport;
import geom.Bounds;
import viewport.Units;

/**
 * The activity's side of the editor: screen metrics, preference flags, the zoom scale for the
 * views and the viewport over the pad view. It is built before the controller and only reaches the
 * controller, once setController has handed it over, when the view is scrolled.
 */
public class AppBuilder implements ToolProvider {
    /**
     * Null until setController. scrollBy, getZoom and show depend on it.
     */
    private MainAndroidActivity activity;
    private AppController controller;
    private PaperBackgroundView background;

    private final ViewMetrics screen = new ViewMetrics() {
        // Read on every call, so a configuration change such as a rotation is picked up.
        private DisplayMetrics metrics() {
            return activity.getResources().getDisplayMetrics();
        }

        public int getWidth() {
            return metrics().widthPixels;
        }

        public int getHeight() {
            return metrics().heightPixels;
        }

        public float toPixels(float value) {
            // Density-independent pixels to pixels: 10 at density 3 gives 30.
            return value * metrics().density;
        }

        public float getDensity() {
            return metrics().density;
        }

        public float getScaledDensity() {
            // Includes the user's font scale setting.
            return metrics().scaledDensity;
        }

        /**
         * The workspace's base size, its unit for touch tolerances and the grid: 10 density
         * independent pixels, so 10 px at density 1 and 30 px at density 3.
         */
        public float getScale() {
            return 10f * metrics().density;
        }
    };

    private final FlagReader flags = new FlagReader() {
        public boolean getFlag(String key, boolean defaultValue) {
            // Read on every call, so a changed setting applies without a restart.
            return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, defaultValue);
        }
    };

    // The zoom set by the tool manager; the pad view reads it from Units to size the page frame.
    private final ResourceProvider resources = new ResourceProvider() {
        public void setScale(float scale) {
            // A static field, so every view reading Units sees this scale.
            Units.scale = scale;
        }
    };

    private final Viewport viewport = new Viewport() {
        // Depth of beginUpdate calls not yet ended; redraws wait until it is back at 0.
        private int updates = 0;

        /**
         * Posted, because the event queue's thread refreshes the workspace too.
         */
        public void refresh() {
            // Refreshes during an update are dropped, and endUpdate makes one refresh in their
            // place.
            if (updates > 0) return;
            // postInvalidate may be called from any thread.
            activity.getPadView().postInvalidate();
            // The layout may have no paper background.
            if (background != null) background.postInvalidate();
        }

        // 0 until the pad view is laid out; the workspace then uses the screen size.
        public int getWidth() {
            return activity.getPadView().getWidth();
        }

        public int getHeight() {
            return activity.getPadView().getHeight();
        }

        public void beginUpdate() {
            updates++;
        }

        public void endUpdate() {
            // An extra endUpdate at 0 is ignored, so the count never goes negative. begin, begin,
            // end, end refreshes once, at the second end.
            if (updates > 0 && --updates == 0) refresh();
        }

        // Pans the page by a screen distance; the workspace redraws through onViewChanged.
        public void scrollBy(float dx, float dy) {
            controller.getEditor().pan(dx, dy);
        }

        // The zoom in percent.
        public int getZoom() {
            // Scale 1.4 reads as 140, 0.35 as 35.
            return Math.round(controller.getEditor().scale * 100f);
        }

        /**
         * Stops a fling still moving the page; its stop notice moves a text box being edited to
         * its new place.
         */
        public void reset() {
            // A fling with zero speed stops the one in progress.
            activity.getPadView().fling(0f, 0f);
        }

        public void onViewChanged() {
            refresh();
        }

        public void onPageChanged() {
            refresh();
        }

        /**
         * Pans so that the centre of the area, in page units, comes to the centre of the view.
         */
        public void show(Bounds area) {
            Workspace editor = controller.getEditor();
            // In a 1000 wide view, an area centred at screen x 300 is panned by 200.
            editor.pan(getWidth() / 2f - editor.toScreenX((area.left + area.right) / 2f),
                    getHeight() / 2f - editor.toScreenY((area.top + area.bottom) / 2f));
        }
    };

    public AppBuilder(MainAndroidActivity activity) {
        this.activity = activity;
    }

    /**
     * Hands the built controller to the views that draw it. This must run before the controller
     * is initialised, since restoring the last page may already add web shapes to the pad view.
     */
    public void setController(AppController controller) {
        this.controller = controller;
        // The pad view is set up before the background is looked up.
        activity.getPadView().setup(controller, activity);
        // The whole window is searched, so the background may sit anywhere in the layout.
        background = findBackground(activity.getWindow().getDecorView());
        if (background != null) {
            background.setPadWorkSpace(controller.getEditor());
        }
    }

    // The paper background has no id; it is found by its type, and a layout may have none.
    private static PaperBackgroundView findBackground(View view) {
        // Depth first: the first background found wins.
        if (view instanceof PaperBackgroundView) return (PaperBackgroundView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                PaperBackgroundView found = findBackground(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    public ViewMetrics getViewMetrics() {
        return screen;
    }

    @Override
    public FlagReader getFlagReader() {
        return flags;
    }

    @Override
    public ResourceProvider getResourceProvider() {
        return resources;
    }

    @Override
    public Viewport getViewport() {
        return viewport;
    }
}
