package drawing.model;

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
}
