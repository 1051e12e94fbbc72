/*
 * Holds one fixed integer constant, resId, for other code to reference.
 */
package app.ids.one;

public abstract class ResourceIdsOne {
    public static final int resId =
                2130968737;
}
