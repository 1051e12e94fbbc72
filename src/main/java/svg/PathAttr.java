/*
 * Holds two kinds of strings: one-letter path commands (z, C, c, L, l, M, m) and attribute names
 * for path elements. SvgWriter.toPathString builds its path data from MOVE_TO_ABS and
 * CONTROL_POINT_ABS.
 */
package svg;

public enum PathAttr {
    CLOSE_PATH("z"),
    CONTROL_POINT_ABS("C"),
    CONTROL_POINT_REL("c"),
    LINE_TO_ABS("L"),
    LINE_TO_REL("l"),
    MOVE_TO_ABS("M"),
    MOVE_TO_REL("m"),
    PATH_DATA("d"),
    STROKECAP("stroke-linecap"),
    STROKEJOIN("stroke-linejoin"),
    TAG("path"),
    PATH_TYPE("path-type"),
    START_POINT("start-point"),
    END_POINT("end-point"),
    MIDDLE_POINT("middle-point"),
    CIRCLE_CENTER("circle-center"),
    ROUGH_PTS("rough-pts");

    String value;
    PathAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
