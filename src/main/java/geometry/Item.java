package geometry;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------------------------------------
// The pending result of a background job, such as a file write: the job resolves or rejects it.
// The steps chained on its TaskResult run once the job resolved and the chain was executed.
public class Item {

    /**
     * One result per item, settled at most once.
     */
    private final TaskResult result = new TaskResult();

    public void resolve(Object value) {
        result.settle(false, value);
    }

    public void reject(String message) {
        result.settle(true, message);
    }

    public TaskResult getResult() {
        return result;
    }

    //----------------------------------------------------------------------------------------------
    // One step of a chain: gets the value the previous step returned (the job's value first).
    public interface Continuation {
        Object resume(Object value);
    }

    //----------------------------------------------------------------------------------------------
    // The steps run in the order they were added, on the main thread, so a step may touch views.
    // A rejected job, or a step that throws, stops the chain and is reported to the crash log.
    public static class TaskResult {

        private final List<Continuation> steps = new ArrayList<>();
        private boolean settled, failed, executed, started;
        private Object value;

        /**
         * Returns this, so steps can be chained.
         */
        public synchronized TaskResult then(Continuation step) {
            steps.add(step);
            return this;
        }

        // Closes the chain; it runs as soon as the job has settled.
        public void execute() {
            synchronized (this) {
                // execute and settle may come in either order and from any thread. Whichever comes
                // second starts the chain.
                executed = true;
            }
            runIfReady();
        }

        // Only the first outcome counts: a job may reject again after it failed.
        void settle(boolean failure, Object outcome) {
            synchronized (this) {
                if (settled) return;
                settled = true;
                failed = failure;
                value = outcome;
            }
            runIfReady();
        }

        private void runIfReady() {
            synchronized (this) {
                // started makes sure the chain is posted once, even if execute is called again or
                // both calls race.
                if (!settled || !executed || started) return;
                started = true;
            }
            // Posted even when already on the main thread, so steps never run inside the resolve
            // or execute call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runSteps();
                }
            });
        }

        private void runSteps() {
            // A failed job runs none of the steps.
            if (failed) {
                CrashLog.logStack("Item", "task failed: " + value);
                return;
            }
            Object current = value;
            for (Continuation step : steps) {
                try {
                    // Each step's return value, null included, is passed to the next.
                    current = step.resume(current);
                } catch (RuntimeException e) {
                    CrashLog.logStack("Item", "step failed: " + e);
                    return;
                }
            }
        }
    }
}
