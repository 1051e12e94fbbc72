/*
 * Exercises the selection History. Each select call is applied according to the pending action set
 * by startAction: add, remove, new set, or a split that hands picks to a listener. Removing a
 * shape from the document drops it from the selection, and clear resets both the selection and the
 * last action. While the overlay is visible, candidates change what getSelectedShapes reports
 * without touching the selection itself.
 */
package selection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.shape.BaseShape;
import app.shape.DotShape;
import app.shape.Vec2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final BaseShape a = new DotShape(new Vec2(0, 0));
    private final BaseShape b = new DotShape(new Vec2(10, 0));
    private final BaseShape c = new DotShape(new Vec2(20, 0));
    /**
     * JUnit creates a new test instance per test method, so each test starts with fresh dots and
     * an empty History.
     */
    private final History history = new History();

    private static Set<BaseShape> set(BaseShape... shapes) {
        return new HashSet<BaseShape>(Arrays.asList(shapes));
    }

    @Test
    public void aLassoAddsRemovesOrReplacesAsThePendingActionSays() {
        // Before any action is started, this select fills the empty selection with a and b.
        history.select(a, b);
        history.startAction(History.HistoryAction.AddShapes, null);
        history.select(c);
        assertEquals(set(a, b, c), history.getSelection());

        history.startAction(History.HistoryAction.RemoveShapes, null);
        // Removing a and c from {a,b,c} leaves b, and the last action reports the removal.
        history.select(a, c);
        assertEquals(set(b), history.getSelection());
        assertEquals(History.HistoryAction.RemoveShapes, history.getLastAction());

        history.startAction(History.HistoryAction.NewSet, null);
        history.select(c);
        assertEquals(set(c), history.getSelection());

        // A shape that leaves the document leaves the selection too.
        history.replaceShape(c, null);
        // Replacing a shape with null removes it from the selection, which here leaves the
        // selection empty.
        assertTrue(history.isEmpty());
    }

    @Test
    public void splitHandsThePicksToItsListenerAndClearEndsIt() {
        history.select(a);
        final BaseShape[][] picked = new BaseShape[1][];
        history.startAction(History.HistoryAction.SPLIT, new MultiSelectListener() {
            @Override
            public void onShapesSelected(BaseShape[] shapes) {
                picked[0] = shapes;
            }
        });
        // Under SPLIT the picked shapes go to the listener in the order given, and the existing
        // selection {a} is left untouched.
        history.select(b, c);
        assertArrayEquals(new BaseShape[] {b, c}, picked[0]);
        assertEquals(set(a), history.getSelection());

        history.clear();
        assertTrue(history.isEmpty());
        // clear empties the selection and resets the last action to NewSet.
        assertEquals(History.HistoryAction.NewSet, history.getLastAction());
    }

    @Test
    public void theOverlayShowsCandidatesInsteadOfTheSelectionOnlyWhileVisible() {
        history.select(a);
        // hasSelection is false while the overlay is hidden even though a is selected, so it
        // depends on visibility.
        assertFalse(history.hasSelection());
        history.setVisible(true);
        assertTrue(history.hasSelection());

        history.setCandidates(Arrays.asList(b, c));
        // While candidates are shown, getSelectedShapes reports them, and getSelection still holds
        // a.
        assertEquals(set(b, c), history.getSelectedShapes());
        assertEquals(set(a), history.getSelection());
        history.select(b);
        // A select made while candidates are shown narrows what getSelectedShapes reports to b.
        assertEquals(set(b), history.getSelectedShapes());
    }
}
