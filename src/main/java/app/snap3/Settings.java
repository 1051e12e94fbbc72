package app.snap3;

/**
 * Switches of the snap solver: enabled logs each applied constraint and redraws its line at once,
 * debug re-checks the right angles and flushes the debug overlay.
 */
public class Settings {
    /**
     * Static and shared by every solver; both are off by default.
     */
    public static boolean enabled = false;
    public static boolean debug = false;
}
