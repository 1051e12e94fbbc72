/*
 * Maps image element and attribute names to their output strings, including the prefixed
 * "xlink:href".
 */
package svg;

public enum ImageAttr {
    EXTERNALRESOURCESREQUIRED("externalResourcesRequired"),
    HEIGHT("height"),
    PERSERVEASPECTRATIO("preserveAspectRatio"),
    TAG("image"),
    WIDTH("width"),
    X("x"),
    XLINK("xlink:href"),
    Y("y");
    String value;
    ImageAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
