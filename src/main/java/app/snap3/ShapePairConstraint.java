package app.snap3;

import geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * the class which defines a cross-line connection, and also
 * has all operations needed for applying the given connection.
 */
class ShapePairConstraint extends AngleAdjuster {

    private ControlLine startShape;
    private ControlLine endShape;
    /**
     * connection between the two lines
     */
    private Connection pair;
    private AngleSolver solver;

    /**
     * Creates a constraint between the two given lines.
     */
    ShapePairConstraint(ControlLine shape1,
                        ControlLine shape2, double weight) {
        this.startShape = shape1;
        this.endShape = shape2;
        pair = new Connection(startShape, endShape);
        this.score = weight;
        solver = new AngleSolver();
    }

    /**
     * solve the given line at the requested angle
     * @param shape shape to transform
     * @param gotoAngle angle to rotate to
     * @param constraints known constraints
     * @param angleMap map of fixed angles
     * @return null on fail
     */
    private ControlLine.Pair2 solveAtAngle(ControlLine shape,
                                           double gotoAngle,
                                           Set constraints, Set angleMap){
        // Same use of length() as a rotation as in AngleUtil; the difference is normalised so that
        // the solve goes to gotoAngle along the shortest turn.
        double ang = GeometryUtil.normalizeAngle(shape.length() - gotoAngle);
        return solver.applyAngleToLine(shape, shape.length()-ang,
                constraints, angleMap);
    }

    /**
     * @param start constraints connected to the start shape
     * @param end constraints connected to the end shape
     * @return the solutions, or null if not possible
     */
    private ArrayList solveLengths(HashSet start, HashSet end){
        // A side with no other constraints uses deltaX() in place of length() as its rotation.
        double startRot = start.isEmpty() ? startShape.deltaX(): startShape.length();
        double endRot = end.isEmpty() ? endShape.deltaX(): endShape.length();
        //wrap rotations
        startRot = GeometryUtil.wrapAngleHalfTurn(startRot);
        endRot = GeometryUtil.wrapAngleHalfTurn(endRot);

        //the common rotation - the group with more lines gets more weight.
        double targetAngle = GeometryUtil.interpolateAngle(
                startRot, start.size() + 1, endRot, end.size() + 1);

        ArrayList matches = new ArrayList();
        ArrayList first = solveSide(targetAngle, startShape, start);
        ArrayList second;
        if(first == null){
            // If the start side fails at the shared angle, the end side is solved at startRot.
            second = solveSide(startRot, endShape, end);
            if(second == null) return null;
        }else{
            second = solveSide(targetAngle, endShape, end);
            if(second == null) {
                //discard the current solution and solve at endRot
                AngleAdjuster.clearAll();
                first = solveSide(endRot, startShape, start);
                if (first == null)
                    return null;
            }
        }
        if(first != null)
            matches.addAll(first);
        if(second != null)
            matches.addAll(second);
        if(matches.isEmpty())
            return null;
        return matches;
    }


    /**
     * recursively add the connected constraints to the collected list
     * @param target line whose constraints are searched
     */
    private void collectConnected(ControlLine target, Set counting){
        for (Object test: target.constraints) {
            if(test instanceof AngleAdjuster){
                if (test instanceof ShapePairConstraint){
                    // The counting set keeps cycles in the constraint graph from recursing
                    // forever.
                    if(!counting.contains(test)){
                        counting.add(test);
                        ShapePairConstraint testC = (ShapePairConstraint) test;
                        //search the lines, skipping the current line
                        if(target != testC.startShape)
                            collectConnected(testC.startShape, counting);
                        if(target != testC.endShape)
                            collectConnected(testC.endShape, counting);
                    }
                }
            }
        }
    }

    /**
     * check that all lines of the given constraints and the given line are
     * solvable at the target angle. Run solveAtAngle on all lines.
     * @param target angle to solve over
     * @param end side you are solving at
     * @return the solutions, or null if one fails
     */
    private ArrayList solveSide(double target, ControlLine end, Set startG){
        ArrayList solutions = new ArrayList();
        HashSet collected = new HashSet();
        // Every element must be a ShapePairConstraint; anything else fails the cast.
        for (Object test: startG) {
            ShapePairConstraint testC = (ShapePairConstraint) test;
                // Each call gets a fresh copy of the group, while collected is shared across all
                // solves for this side.
                ControlLine.Pair2 testing = solveAtAngle(testC.startShape, target, new HashSet(startG), collected);
                ControlLine.Pair2 testing2 = solveAtAngle(testC.endShape, target, new HashSet(startG), collected);
                if(testing != null && testing2 != null){
                    solutions.add(testing);
                    solutions.add(testing2);
                }else
                    return null;
        }
        ControlLine.Pair2 testing = solveAtAngle(end, target, new HashSet(startG), collected);
        if(testing != null)
            solutions.add(testing);
        else
            return null;

        return solutions;
    }

    /**
     * @param owner the line to start from
     * @param known constraints already in use
     * @param preApplied connections already applied
     * @return the other line of the pair, or null
     */
    @Override
    ControlLine pickLine(ControlLine owner, Set known, Set preApplied) {
        if(pair.hasEndpoint(owner)){
                // Only follows the pair when it was already applied or this constraint is not yet
                // known, which keeps the walk from returning through the same link.
                if((preApplied != null && preApplied.contains(pair))
                        || known == null || !known.contains(this))
                    return pair.getOtherEnd(owner);
        }
        return null;
    }

    public boolean apply() {
        HashSet counters = new HashSet();
        collectConnected(startShape, counters);
        //try to get two groups
        HashSet counters2 = new HashSet();
        collectConnected(endShape, counters2);
        // Removes the constraints shared with the end side. If nothing is left, both lines belong
        // to one group, and the pair is refused.
        if(counters.size() != 0){
            counters.removeAll(counters2);
            if(counters.isEmpty())
                return false;
        }

        ArrayList solutions = solveLengths(counters, counters2);
        if(solutions == null) return false;
        //do apply to effected shapes
        for (Object solution : solutions) {
            ControlLine.Pair2 targets = (ControlLine.Pair2) solution;

            //really apply the changes.
            targets.resetBoth();
            ControlLine owner = targets.getOwner();
            if(Settings.enabled)
                owner.updateCurve();
        }

        startShape.constraints.add(this);
        endShape.constraints.add(this);
        return true;
    }
}
