/*
 * Holds one fixed integer constant, resId, for other code to reference.
 */
package app.ids.one;

public abstract class ResourceIdsTwo {
    public static final int resId =
                2131689978;
}
