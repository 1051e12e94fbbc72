package app.snap3;

import geometry.CrashLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Base for constraints registered on a ControlLine.
 * <p>
 * Registered adjusters are tracked per line so they can be removed again,
 * one line at a time or all at once.
 */
abstract class AngleAdjuster extends ScoredItem {
    /** maintain a list of all surviving adjusters, so that they can all be cleared at once */
    private static HashMap pendingAdjustments = new HashMap();

    /**
     * Removes each tracked adjuster from its line, then forgets them all.
     */
    public static void clearAll() {


        for (Iterator i = pendingAdjustments.keySet().iterator(); i.hasNext();) {
            ControlLine l = (ControlLine) i.next();
            l.constraints.remove(pendingAdjustments.get(l));
        }

        pendingAdjustments.clear();
    }

    public static void register(ControlLine line, ControlPoint.MergeState from, ControlPoint.MergeState to, ControlLine.Pair2 hitBox) {
        AngleAdjuster adjuster = new ConnectionConstraint(line, hitBox, from, to);
        // Only one adjuster is tracked per line; registering again replaces it in the map, but the
        // older one stays in the line's constraints.
        pendingAdjustments.put(line, adjuster);
        line.constraints.add(adjuster);
    }

    public static void unregister(ControlLine l) {
        l.constraints.remove(pendingAdjustments.get(l));
        pendingAdjustments.remove(l);
    }

    abstract ControlLine pickLine(ControlLine line, Set skipFrom, Set skipTo);

    /**
     * Handle side state for a control point reached through a control line;
     * when the point belongs to the line, it carries the line's current measure.
     */
    @Override
    public ControlPoint.MergeState stateFor(ControlPoint cpHandle, Connectable byX) {

        if (!(byX instanceof ControlLine)) {
            CrashLog.logStack(this.getClass().getSimpleName(), "angle adjustment in non str control line");
            return cpHandle.new MergeState();
        }

        ControlLine line = (ControlLine) byX;

        if (!line.containsPoint(cpHandle))
            return cpHandle.new MergeState();

        // The handle side carries the line's current length, not an angle, even though this is an
        // angle adjuster.
        return cpHandle.new MergeState(false, line.start.distanceTo(line.end));
    }

}
