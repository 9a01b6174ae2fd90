/*
 * Holds a pair of resource ids as compile-time int constants.
 */
package mapmodule;

/**
 * Resource ids.
 */
public final class IdsBatchTwo {
  public static final int ids_2_1 = 2131428555;
  public static final int ids_2_2 = 2131428556;
}
