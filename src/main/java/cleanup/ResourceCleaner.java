package cleanup;

import app.shape.BaseShape;
import app.shape2.PointNode;
import debug.DebugDraw;

/**
 * Resets the editor state that lives in static fields and so outlives the activity: the debug
 * overlay's drawing and the shape and node counters, as Workspace.clear does, so the next activity
 * starts from a clean slate.
 */
public class ResourceCleaner {

    public static void release() {
        // The overlay may not exist yet; the counters are reset either way.
        if (DebugDraw.getInstance() != null) {
            DebugDraw.getInstance().clear();
        }
        BaseShape.clearCounts();
        PointNode.resetSerial();
    }
}
