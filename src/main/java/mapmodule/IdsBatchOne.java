/*
 * Holds two resource ids as compile-time int constants.
 */
package mapmodule;

/**
 * Resource ids.
 */
public final class IdsBatchOne {
  public static final int ids_1_1 = 2131100293;
  public static final int ids_1_2 = 2131100295;
}
