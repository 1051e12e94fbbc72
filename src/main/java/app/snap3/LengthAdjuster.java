/*
 * Keeps a static registry that pairs each registered ControlLine with the RigidConnector that
 * register adds to the line's constraints, so unregister and clearAll can take that same connector
 * off again. stateFor gives an unbounded merge state only for a ControlLine candidate that is
 * adjustable at the point, and a default state in every other case.
 */
package app.snap3;

import geometry.CrashLog;

import java.util.HashMap;
import java.util.Set;

/** Base adjuster that registers rigid connectors on control lines and gives
 * unbounded merge states for control lines that are adjustable at a point.
 */
abstract class LengthAdjuster extends ScoredItem {
    private static HashMap registry = new HashMap();

    public static void clearAll() {
        Set <ControlLine> keys = registry.keySet();
        for (ControlLine s : keys) { s.constraints.remove(registry.get(s)); }
        registry.clear();
    }

    static void register(ControlLine s) {
        RigidConnector rl = new RigidConnector();
        registry.put(s, rl);
        s.constraints.add(rl);
    }
    
    static void unregister(ControlLine s) {
        s.constraints.remove(registry.get(s));
        registry.remove(s);
    }
    
    @Override
    public ControlPoint.MergeState stateFor(ControlPoint p, Connectable cand) {
        // A candidate that is not a ControlLine is logged with a stack trace and gets a default
        // state, so the cast below is never reached.
        if (!(cand instanceof ControlLine)) {
            CrashLog.logStack(getClass().getSimpleName(), "length adjustment in non str control line");
            return p.new MergeState();
        }
        ControlLine st = (ControlLine) cand;
        if (!st.isAdjustableAt(p)) { return p.new MergeState(); }
        return p.new MergeState().setUnbounded();
    }        
}
