package geometry;

import app.shape.RawLine;

//--------------------------------------------------------------------------------------------------
// Watches the samples of a stroke that lie off a fitted shape: exceeded is set once one unbroken
// run of them spans more than limit milliseconds of drawing time.
public class ProbeTracker {

    public boolean exceeded;
    private long limit;
    /**
     * -1 means no run is in progress. Times are expected to be non-negative.
     */
    private long runStart = -1;

    public ProbeTracker(long limit) {
        this.limit = limit;
    }

    public void add(RawLine line, int index, boolean out) {
        if (!out) {
            // A sample on the shape ends the run.
            runStart = -1;
            return;
        }
        long time = line.getTimeAt(index);
        if (runStart < 0) {
            runStart = time;
        } else if (time - runStart > limit) {
            // Once set, it is never cleared here.
            exceeded = true;
        }
    }
}
