/*
 * Holds the thumbnail tag and its format attribute name. appendThumbnail sets the format to
 * "base64".
 */
package svg;

public enum ThumbnailAttr {
    FORMAT("format"),
    TAG("thumbnail");
    String value;
    ThumbnailAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
