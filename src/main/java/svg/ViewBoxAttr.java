/*
 * Names the four viewBox components as separate keys; toString returns their camel-case text, such
 * as "vWidth".
 */
package svg;

public enum ViewBoxAttr {
    //viewBox=minX minY vWidth vHeight
    MINX("minX"),
    MINY("minY"),
    VWIDTH("vWidth"),
    VHEIGHT("vHeight");
    String value;
    ViewBoxAttr(String value) {
        this.value = value;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
