/*
 * Holds the polygon tag and its "points" attribute name, whose value toPointsString formats.
 */
package svg;

public enum PolygonAttr {
    POINTS("points"),
    TAG("polygon");
    String value;
    PolygonAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
