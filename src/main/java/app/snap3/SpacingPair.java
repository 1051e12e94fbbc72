package app.snap3;

import java.util.HashSet;

/**
 * Makes two lines of about the same span equally long: the second line takes the span of the
 * first, or, when it cannot move, the first takes the span of the second.
 */
class SpacingPair extends LengthAdjuster {

    private ControlLine first;
    private ControlLine second;

    SpacingPair(ControlLine first, ControlLine second, double spanDiff) {
        this.first = first;
        this.second = second;
        this.score = spanDiff;
    }

    public boolean apply() {
        // The second line is changed first; the first only if that fails.
        return match(second, first.getSpan()) || match(first, second.getSpan());
    }

    private boolean match(ControlLine line, double span) {
        // A fixed line is never resized.
        if (line.fixed) return false;
        HashSet known = new HashSet();
        HashSet applied = new HashSet();
        // Fresh known and applied sets are shared by the three probes of this attempt.
        ControlLine.Pair2 pair = line.resolveRight(span, line.start.probe(line, known, applied),
                line.end.probe(line, known, applied), line.measure(known, applied));
        if (pair == null) return false;
        pair.resetBoth();
        if (Settings.enabled)
            line.updateCurve();
        // Registered on both lines only after a successful change.
        first.constraints.add(this);
        second.constraints.add(this);
        return true;
    }
}
