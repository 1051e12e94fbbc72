/*
 * Holds the root "svg" tag and its width, height and type attribute names, which both writer
 * methods set on the root element.
 */
package svg;

public enum SvgAttr {
    HEIGHT("height"),
    TAG("svg"),
    TYPE("type"),
    WIDTH("width");
    String value;
    SvgAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
