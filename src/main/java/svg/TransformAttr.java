/*
 * Holds the transform attribute name and the transform function names. matrixToString prints
 * MATRIX followed by the matrix values.
 */
package svg;

public enum TransformAttr {
    MATRIX("matrix"),
    ROTATE("rotate"),
    SCALE("scale"),
    TRANSFORM("transform"),
    TRANSLATE("translate");
    String value;
    TransformAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
