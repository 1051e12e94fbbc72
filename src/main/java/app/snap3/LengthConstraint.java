package app.snap3;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class LengthConstraint extends AngleAdjuster{

    private ControlLine shape;
    private AngleSolver solver;
    private double length;

    /**
     * Creates a length constraint.
     *
     * @param adjusted When apply() is called, adjust this line to
     *                 match the given length
     * @param target   the length to match
     * @param weight   weight of the constraint
     */
    public LengthConstraint(ControlLine adjusted, double target, double weight) {
        shape = adjusted;
        this.length = target;
        this.score = weight;
        solver = new AngleSolver();
    }

    @Override
    ControlLine pickLine(ControlLine start, Set visited, Set applyMap) {
        return null;
    }

    public boolean apply() {
        // Solves the line at the stored length with empty constraint and angle sets. A null result
        // means the constraint was not applied.
        ControlLine.Pair2 test = solver.applyAngleToLine(shape, length,
                new HashSet(), new HashSet());
        if(test != null){
            test.getLength();
            // Writes both solved points back; the constraint is only stored on the line after that
            // succeeds.
            test.resetBoth();
            ControlLine line = test.getOwner();
            if (Settings.enabled) {
                line.updateCurve();
            }
            // Adds this constraint to the line on every successful call, so a second call adds it
            // again.
            shape.constraints.add(this);

            if (Settings.enabled) {
                Log.d(getClass().getSimpleName(), "applied");
            }
            return true;
        }
        return false;
    }

}
