/*
 * Groups three fixed integer constants that Java inlines into each caller at compile time.
 */
package app.ids.two;

public abstract class ResourceIdsThree {
    public static final int resIdFirst =
                2130968717;
    public static final int resIdSecond =
                2130968720;
    public static final int resIdThird =
                2130968874;
}
