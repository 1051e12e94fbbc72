package app.snap3;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * defines a rigid angle to enforce given a line (target)
 */
class AngleConstraint extends AngleAdjuster {

    Connection line;
    private ControlLine first;
    private ControlLine second;
    private AngleSolver solver;

    /**
     * defines a rigid angle to enforce given a line (target)
     * @param target connection between the two lines
     * @param weight weight of the constraint
     */
    AngleConstraint(Connection target, double weight){
        line = target;
        first = target.startPoint;
        second = target.endPoint;
        this.score = weight;
        solver = new AngleSolver();
    }

    @Override
    ControlLine pickLine(ControlLine owner, Set known, Set preApplied) {
        if(line.hasEndpoint(owner)) {
            if((preApplied != null && preApplied.contains(line))
                    || known == null || !known.contains(this))
                return line.getOtherEnd(owner);
        }
        return null;
    }

    public boolean apply() {
        // Solves the connection at a right angle, with no known constraints.
        ArrayList targets = solver.applyAngle(Math.PI/2, line,
                new HashSet(), new HashSet());
        if(targets!=null){
            // An empty result means nothing needed to move; the constraint is still stored on the
            // lines.
            if(targets.isEmpty()) {
                first.constraints.add(this);
                second.constraints.add(this);
                return true;
            }

            //really apply the changes.
            for (Object target : targets) {
                ControlLine.Pair2 targets2 = (ControlLine.Pair2) target;
                targets2.resetBoth();
                ControlLine owner = targets2.getOwner();
                if(Settings.enabled)
                    owner.updateCurve();
            }

            first.constraints.add(this);
            second.constraints.add(this);
            if (Settings.enabled) {
                Log.d(getClass().getSimpleName(), "applied");
            }

            return true;
        }
        // Fallback when the solver fails: rotation maps for the two lines are applied directly as
        // point handles.
        Collection targets2 =
                solver.computeRotationMaps(Math.PI / 2,
                        first, second, null, null);
        if (targets2 == null) {
            return false;
        }
        for (Object handle: targets2){
            ControlPoint.Handle handle2 = (ControlPoint.Handle) handle;
            // Null handles are skipped, so only some points may move while the constraint is still
            // stored.
            if(handle2==null)
                continue;
            handle2.applyToPoint();
            handle2.getOwner().refreshAll();
        }

        first.constraints.add(this);
        second.constraints.add(this);
        return true;
    }
}
