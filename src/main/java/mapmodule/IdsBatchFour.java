/*
 * Holds one resource id as a compile-time int constant.
 */
package mapmodule;

/**
 * Resource ids.
 */
public final class IdsBatchFour {
  public static final int ids_4_1 = 2132084036;
}
