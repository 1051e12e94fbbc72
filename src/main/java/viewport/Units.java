package viewport;

/**
 * Multipliers of Workspace.getBaseSize() for drawing around the page.
 */
public abstract class Units {

    /** The gap between the page and its dashed border, and between the border and the shadow. */
    public static float scale = 1f;
}
