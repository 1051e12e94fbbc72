package svg;

/**
 * SVG line tag and its attribute names.
 */
public enum SvgTags {
    STROKECAP("stroke-linecap"),
    TAG("line"),
    X1("x1"),
    X2("x2"),
    Y1("y1"),
    Y2("y2");
    String value;
    SvgTags(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        // Gives the SVG name, so a constant can be concatenated straight into markup.
        return this.value;
    }
}
