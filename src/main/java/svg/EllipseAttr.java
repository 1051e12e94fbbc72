/*
 * Maps ellipse element and attribute names to the strings that toString returns.
 */
package svg;

public enum EllipseAttr {
    CX("cx"),
    CY("cy"),
    RX("rx"),
    RY("ry"),
    TAG("ellipse"),
    AVERAGE("average"),
    PC("pc"),
    SC("sc");

    String value;
    EllipseAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
