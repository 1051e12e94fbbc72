/*
 * Mutable holder of drawing preferences; both snap flags start false and the snap threshold starts
 * at 10.
 */
package app.storage;

public class DrawingOptions {
    public boolean snapToGrid;
    public boolean snapToShape;

    public float snapThreshold = 10;

    public boolean showGuides = false;
    public boolean showHints = false;
}
