package selection;

import app.shape.BaseShape;

/**
 * Receives the shapes a lasso picked while the overlay's pending action was SPLIT or STYLE.
 */
public interface MultiSelectListener {
    /**
     * Gets the parts themselves, not their roots, outside the selection's lock.
     */
    void onShapesSelected(BaseShape[] shapes);
}
