/*
 * Groups four fixed integer constants; as compile-time constants they are inlined into each
 * caller.
 */
package app.ids.two;

public abstract class ResourceIdsSix {
    public static final int resIdFirst =
                2131296412;
    public static final int resIdSecond =
                2131296413;
    public static final int resIdThird =
                2131296562;
    public static final int resIdFourth =
                2131296563;
}
