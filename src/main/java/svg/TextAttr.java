/*
 * Maps text element, tspan and text attribute names to their output strings. The text strings do
 * not share one style: INNER_TEXT prints "inner_text" and BOX_HEIGHT prints "boxheight".
 */
package svg;

public enum TextAttr {
    ASSET_PATH("asset-path"),
    FILE_PATH("file-path"),
    FONT_FAMILY("font-family"),
    FONT_NAME("font-name"),
    FONT_SIZE("font-size"),
    FONT_STYLE("font-style"),
    FONT_WEIGHT("font-weight"),
    GRAVITY("gravity"),
    INNER_TEXT("inner_text"),
    TAG("text"),
    TSPAN("tspan"),
    URL("url"),
    WIDTH("width"),
    X("x"),
    Y("y"),
    TEXT_ANCHOR("text-anchor"),
    BOX_HEIGHT("boxheight");

    String value;
    TextAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
