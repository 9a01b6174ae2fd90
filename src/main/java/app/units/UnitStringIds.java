package app.units;

/**
 * String resource ids for the distance unit names.
 */
public final class UnitStringIds {
    public static final int FEET_UNIT = 2132018270;

    public static final int KILOMETERS_UNIT = 2132018406;

    public static final int METERS_UNIT = 2132018587;

    public static final int MILES_UNIT = 2132018594;
}
