/*
 * Maps circle element and attribute names to the strings they print as.
 */
package svg;

public enum CircleAttr {
    CX("cx"),
    CY("cy"),
    R("r"),
    TAG("circle");
    String value;
    CircleAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
