package drawing.model;

import geom.Bounds;

/**
 * A scrollable view region that reports its size and zoom level.
 */
public interface Viewport {
    void refresh();

    int getWidth();

    void beginUpdate();

    int getHeight();

    void scrollBy(float dx, float dy);

    int getZoom();

    void endUpdate();

    void reset();

    // Called after the view was panned or reset.
    void onViewChanged();

    // Called after a new page was created.
    void onPageChanged();

    // Scrolls the view so that the given page area is shown.
    void show(Bounds area);
}
