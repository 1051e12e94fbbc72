package config;

/**
 * Sizes of on-screen helpers, in multiples of Workspace.getBaseSize().
 */
public abstract class Sizes {

    /** How far a resize handle sits outside the selection bounds. */
    public static float handleOffset = 2f;
}
