/*
 * Checks that the continuations chained on an Item's result run on the main looper only after the
 * Item is resolved, with each step receiving the previous step's return value. A rejected Item
 * runs none of them and logs the failure reason.
 */
package geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    private final List<Object> seen = new ArrayList<>();

    /**
     * Each step records the value it receives and whether it ran on the main looper, then returns
     * its tag as the value for the next step.
     */
    private Item.Continuation step(final String tag) {
        return new Item.Continuation() {
            @Override
            public Object resume(Object value) {
                seen.add(value);
                seen.add(Looper.myLooper() == Looper.getMainLooper());
                return tag;
            }
        };
    }

    @Test
    public void stepsRunInOrderOnTheMainThreadAfterTheJobResolves() throws Exception {
        final Item job = new Item();
        job.getResult().then(step("first")).then(step("second")).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // Executing before the job resolves must run nothing, even after the main looper is idled.
        assertTrue(seen.isEmpty());

        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                job.resolve("success");
            }
        });
        writer.start();
        // Joining ensures resolve has finished on the background thread before the main looper is
        // idled, and the steps are expected to run there.
        writer.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The first step receives "success" and the second receives the first step's tag "first";
        // both report running on the main thread.
        assertEquals(java.util.Arrays.<Object>asList("success", true, "first", true), seen);
    }

    @Test
    public void aRejectedJobSkipsTheStepsAndIsReported() {
        Item job = new Item();
        job.reject("disk full");
        job.reject("again");
        job.getResult().then(step("first")).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.isEmpty());
        boolean reported = false;
        // ShadowLog collects the log calls, which are scanned for the first rejection reason.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            reported |= item.msg.contains("task failed: disk full");
        }
        assertTrue(reported);
    }
}
