/*
 * Holds three integer resource identifiers as public static constants.
 */
package app.ids;

public abstract class ResourceIds {

  // Values of resources used
  public static final int first = 2131165319;
  public static final int second = 2131165320;
  public static final int third = 2131165321;
}
