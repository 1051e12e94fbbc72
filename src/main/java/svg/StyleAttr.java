/*
 * Holds style property names used as keys in SvgNode style maps. applyStyle writes the fill and
 * stroke entries and DISPLAY, and documentToSvg reads BACKGROUND from the page node.
 * STROKE_LINE_CAP and STROKE_LINE_JOIN print the same text as PathAttr.STROKECAP and STROKEJOIN.
 */
package svg;

public enum StyleAttr {
    CLASS("class"),
    DISPLAY("display"),
    FILL_COLOR("fill"),
    FILL_OPACITY("fill-opacity"),
    ID("id"),
    STROKE_COLOR("stroke"),
    STROKE_DASH_ARRAY("stroke-dasharray"),
    STROKE_DASH_OFFSET("stroke-dashoffset"),
    STROKE_LINE_CAP("stroke-linecap"),
    STROKE_LINE_JOIN("stroke-linejoin"),
    STROKE_MITER_LIMIT("stroke-miterlimit"),
    STROKE_OPACITY("stroke-opacity"),
    STROKE_WIDTH("stroke-width"),
    BACKGROUND("background");
    String value;
    StyleAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
