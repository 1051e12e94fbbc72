/*
 * Runs a fixed sequence of passes over score-sorted sets of constraints supplied through the
 * setters, applying items in each set's order and ending a pass at the first item whose score
 * exceeds that pass's limit. After every applied angle-type item the adjusters registered on
 * control lines are removed through AngleAdjuster.clearAll, and after every spacing item through
 * LengthAdjuster.clearAll, so each apply starts without the previous item's adjusters. In debug
 * mode, lines whose apply reports a right angle are rechecked after each step.
 */
package app.snap3;

import app.shape.Vec2;
import geometry.CrashLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Applies sorted sets of angle and length constraints between control lines.
 * <p>
 * Each set is applied in order of score until the first item whose score
 * exceeds the threshold of that pass.
 */
class AngleConstraintSolver {
    private Collection lines;
    private Collection otherLines;

    private TreeSet lengthItems = new TreeSet();

    private TreeSet angleHintsB = new TreeSet();
    private TreeSet angleHintsA = new TreeSet();
    private TreeSet narrowAngles = new TreeSet();
    private TreeSet wideAngles;
    private Vec2 center = null;
    /**
     * Lines whose apply reported a right angle; filled only while Settings.debug is on, and
     * emptied before the narrow-angle pass.
     */
    private List flaggedItems = new ArrayList();

    public AngleConstraintSolver(Collection lines, Collection linesOther) {
        this.lines = lines;
        otherLines = linesOther;
        // center stays null when lines is empty, since no endpoint widens the bounds.
        center = ControlLine.centerOf(lines);
    }

    // check that every flagged item is still at a right angle.
    private boolean verifyRightAngles() {
        for (Iterator i = flaggedItems.iterator(); i.hasNext();) {
            Connection conn = (Connection) i.next();

            // An item counts as right-angled when its getLength is within 0.01 of PI/2; the first
            // one that is not is logged and ends the check.
            if (Math.abs(conn.getLength() - Math.PI / 2) > 0.01) {
                CrashLog.logStack(this.getClass().getSimpleName(), "corrupted");
                return false;
            }
        }

        return true;
    }


    public void applyConstraints() {
        boolean projectRight;


        // wideAngles starts without a set, so setWideAngles must be called before this method
        // runs; scores are compared as radians, 30 degrees being about 0.524.
        for (Iterator i = wideAngles.iterator(); i.hasNext();) {
            LengthConstraint l = (LengthConstraint) i.next();
            if (l.score > 30 * (Math.PI / 180)) break;
            projectRight = l.apply();

            if (projectRight && Settings.debug)
                verifyRightAngles();


            AngleAdjuster.clearAll();
        }

        flaggedItems.clear();

        // this iterator is continued by the later cleanup pass
        Iterator i = narrowAngles.iterator();
        // Holds the first narrow angle over 10 degrees so it is not lost when the loop breaks; the
        // cleanup pass below applies it first and then resumes the same iterator with a 15 degree
        // limit. For scores of 4, 12 and 20 degrees, 4 is applied here, 12 after the hint passes,
        // and 20 ends the cleanup.
        AngleConstraint pending = null;
        while (i.hasNext()) {
            AngleConstraint a = (AngleConstraint) i.next();
            if (a.score > 10 * (Math.PI / 180)) {
                pending = a;
                break;
            }
            projectRight = a.apply();

            if (projectRight && Settings.debug) {
                flaggedItems.add(a.line);
                verifyRightAngles();
            }

            AngleAdjuster.clearAll();
        }


        for (Iterator it = angleHintsA.iterator(); it.hasNext();) {
            ShapePairConstraint a = (ShapePairConstraint) it.next();
            if (a.score > 15 * (Math.PI / 180)) break;
            a.apply();

            AngleAdjuster.clearAll();
        }


        for (Iterator it = angleHintsB.iterator(); it.hasNext();) {
            AnglePair a = (AnglePair) it.next();
            if (a.score > 15 * (Math.PI / 180)) break;
            a.apply();

            AngleAdjuster.clearAll();
        }

        // further angle cleanups
        while (pending != null || i.hasNext()) {
            AngleConstraint a = pending != null ? pending : (AngleConstraint) i.next();
            pending = null;
            if (a.score > 15 * (Math.PI / 180)) break;

            projectRight = a.apply();
            if (projectRight && Settings.debug) {
                flaggedItems.add(a.line);
                verifyRightAngles();
            }

            AngleAdjuster.clearAll();
        }


        for (Iterator it = lengthItems.iterator(); it.hasNext();) {
            SpacingPair c = (SpacingPair) it.next();
            // Spacing scores use a plain limit of 100 rather than an angle.
            if (c.score > 100)
                break;

            c.apply();
            LengthAdjuster.clearAll();
        }

    }


    public void setAngleHintsA(TreeSet angleHintsA) {
        this.angleHintsA = angleHintsA;
    }

    public void setWideAngles(TreeSet wideAngles) {
        this.wideAngles = wideAngles;
    }

    public void setNarrowAngles(TreeSet narrowAngles) {
        this.narrowAngles = narrowAngles;
    }

    public void setAngleHintsB(TreeSet angleHintsB) {
        this.angleHintsB = angleHintsB;
    }

    public void setLengthItems(TreeSet lengthItems) {
        this.lengthItems = lengthItems;
    }
}
