package app.resids;

/**
 * Constant resource ids, read as they stand; nothing here maps them to names.
 */
public final class ResourceIds {
    public static final int resourceIdFirst =2131034120;
    public static final int resourceIdSecond =2131034124;
    public static final int resourceIdThird=2131034131;
}
