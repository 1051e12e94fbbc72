/*
 * Holds one fixed integer constant, resId, for other code to reference.
 */
package app.ids.two;

public abstract class ResourceIdsEight {
    public static final int resId =
                2131689947;
}
