/*
 * Steps the workspace zoom to both limits and back through its tool manager, checking the editor's
 * scale and the static Units.scale at each stage.
 */
package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsatro.AppDriver;
import com.alsatro.Workspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import viewport.Units;

@RunWith(RobolectricTestRunner.class)
public class ToolManagerTest {

    @Test
    public void zoomStepsStopAtFourTimesAndAQuarterAndResetGoesBackToOne() {
        Workspace editor = new AppDriver().editor();
        ToolManager zoom = editor.getToolManager();

        // zoomIn returns true while it took a step and false once the scale sits at the limit; the
        // empty while loops rely on that to stop. The first step goes from 1 to 1.4.
        assertTrue(zoom.zoomIn());
        assertEquals(1.4f, editor.scale, 0f);
        while (zoom.zoomIn()) { }
        assertEquals(4f, editor.scale, 0f);
        assertFalse(zoom.zoomIn());
        // The static Units.scale is expected to follow the editor's scale.
        assertEquals(4f, Units.scale, 0f);

        while (zoom.zoomOut()) { }
        assertEquals(0.25f, editor.scale, 0f);
        assertFalse(zoom.zoomOut());

        zoom.reset();
        assertEquals(1f, editor.scale, 0f);
        assertEquals(1f, Units.scale, 0f);
    }
}
