package svg;

/**
 * Maps web element and attribute names to their strings. URL prints "src", and the scroll keys are
 * capitalized as written.
 */
public enum WebViewAttr {
    HEIGHT("height"),
    TAG("web"),
    URL("src"),
    WIDTH("width"),
    X("x"),
    Y("y"),
    SCROLL_X("ScrollX"),
    SCROLL_Y("ScrollY");

    String value;
    WebViewAttr(String s) {
        this.value = s;
    }
    @Override
    public String toString() {
        return this.value;
    }
}
