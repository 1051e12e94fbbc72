/*
 * Holds the group tag "g" and the "type" attribute name as printable strings.
 */
package svg;

public enum GroupAttr {
    TAG("g"),
    TYPE("type");
    String value;
    GroupAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
