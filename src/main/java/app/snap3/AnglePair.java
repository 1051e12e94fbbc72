/*
 * Keeps two connections at one angle as a constraint. apply turns one of them through an
 * AngleSolver and resets every control-line pair the solver returns. When that succeeds, the pair
 * registers itself on all four endpoints of both connections; score keeps the difference given at
 * construction.
 */
package app.snap3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes the angles of two neighbouring connections equal: the first connection is turned to the
 * angle of the second, or, when that fails, the second to the angle of the first.
 */
class AnglePair extends AngleAdjuster {

    private Connection first;
    private Connection second;
    private AngleSolver solver = new AngleSolver();

    AnglePair(Connection first, Connection second, double difference) {
        this.first = first;
        this.second = second;
        this.score = difference;
    }

    @Override
    ControlLine pickLine(ControlLine owner, Set known, Set preApplied) {
        for (Connection c : new Connection[]{first, second}) {
            if (c.hasEndpoint(owner) && ((preApplied != null && preApplied.contains(c))
                    || known == null || !known.contains(this)))
                return c.getOtherEnd(owner);
        }
        return null;
    }

    public boolean apply() {
        // The || short-circuits, so the second connection is turned only when match on the first
        // returns false.
        return match(first, second.getLength()) || match(second, first.getLength());
    }

    private boolean match(Connection conn, double angle) {
        ArrayList targets = solver.applyAngle(angle, conn, new HashSet(), new HashSet());
        // A null from the solver means the turn failed. Nothing is reset or registered then, and
        // the other direction can still be tried.
        if (targets == null) return false;
        for (Object target : targets) {
            ControlLine.Pair2 pair = (ControlLine.Pair2) target;
            pair.resetBoth();
            if (Settings.enabled)
                pair.getOwner().updateCurve();
        }
        for (ControlLine line : new ControlLine[]{first.startPoint, first.endPoint, second.startPoint, second.endPoint})
            line.constraints.add(this);
        return true;
    }
}
