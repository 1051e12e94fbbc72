package cleanup;

import app.shape.BaseShape;
import app.shape2.PointNode;
import debug.DebugDraw;

/**
 * Frees the editor state that lives in static fields and so outlives the activity: the debug
 * overlay and the shape and node counters. The next activity then starts as after a clear.
 */
public class ResourceCleaner {

    public static void release() {
        if (DebugDraw.getInstance() != null) {
            DebugDraw.getInstance().clear();
        }
        BaseShape.clearCounts();
        PointNode.resetSerial();
    }
}
