/*
 * Holds two resource id values as compile-time int constants.
 */
package mapmodule;

/**
 * Resource ids.
 */
public final class IdsBatchThree {
  public static final int ids_3_1 = 2131624255;
  public static final int ids_3_2 = 2131624256;
}
