package geometry;

import java.util.ArrayList;

//--------------------------------------------------------------------------------------------------
// Finds the turning points of a stroke's height profile (sample indices): where the smoothed
// direction stops raising the height (high, a largest height) and stops lowering it (low).
// A turn counts only once the height moved more than the stroke width from the last one kept.
public class CurveFitter {

    /**
     * The lists hold Integer sample indices.
     */
    public ArrayList high = new ArrayList();
    public ArrayList low = new ArrayList();
    private double[] heights;
    private float width;
    private double[] angles;

    public CurveFitter(double[] heights, float scaledWidth, double[] smoothedAngles) {
        this.heights = heights;
        this.width = scaledWidth;
        this.angles = smoothedAngles;
    }

    public void fit() {
        high.clear();
        low.clear();
        // When the arrays differ in length, only the shorter length is scanned.
        int n = Math.min(heights.length, angles.length);
        // The first height is the first reference, so a turn near the start counts only once it is
        // more than width away from it.
        double lastKept = n > 0 ? heights[0] : 0;
        for (int i = 1; i < n; i++) {
            double before = Math.sin(angles[i - 1]);
            double now = Math.sin(angles[i]);
            // Tested before the turn. A skipped turn is not remembered, so later wiggles still
            // compare against the last kept height.
            if (Math.abs(heights[i] - lastKept) <= width) continue;
            // The vertical part of the direction turns from rising to not rising. A zero sine ends
            // the rise, so signs +, +, 0 record a high at the 0.
            if (before > 0 && now <= 0) {
                high.add(i);
                lastKept = heights[i];
            } else if (before < 0 && now >= 0) {
                low.add(i);
                lastKept = heights[i];
            }
        }
    }
}
