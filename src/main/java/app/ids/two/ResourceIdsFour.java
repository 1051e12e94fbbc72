/*
 * Groups four fixed integer constants; as compile-time constants they are inlined into each
 * caller.
 */
package app.ids.two;

public abstract class ResourceIdsFour {
    public static final int resIdFirst =
                2131165286;
    public static final int resIdSecond =
                2131165296;
    public static final int resIdThird =
                2131165309;
    public static final int resIdFourth =
                2131165310;
}
