/*
 * Gives access to view metrics, flag reading, resources and the viewport.
 */
package drawing.model;

public interface ToolProvider {
    ViewMetrics getViewMetrics();

    FlagReader getFlagReader();

    ResourceProvider getResourceProvider();

    Viewport getViewport();
}
