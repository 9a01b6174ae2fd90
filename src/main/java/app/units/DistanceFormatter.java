/*
 * Turns a distance in metres into a formatted string in one of nine unit codes. formatDistance and
 * formatDistanceFull call convertAuto, which lets pickUnit swap an automatic code for a concrete
 * unit by magnitude and then has convert scale the metres into it. formatValue then chooses
 * decimal digits by unit and size and appends the name from getUnitName. All methods are static
 * and share no state.
 */
package app.units;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.text.NumberFormat;

// Converts distances given in metres to display units and formats them.
// Unit codes: 0 automatic metric, 1 automatic imperial, 2 automatic nautical,
// 3 kilometres, 4 miles, 5 nautical miles, 6 metres, 7 feet, 8 yards.
public class DistanceFormatter {
    /**
     * U+202F narrow no-break space, keeping number and unit name together on one line.
     */
    public static final char NARROW_SPACE = 0x202F;

    /**
     * Returns the scaled value with the unit actually used; automatic codes 0 to 2 always map to
     * their large unit here, e.g. 500 m with code 0 gives (0.5, 3).
     */
    public static Pair<Double, Integer> convert(double distanceMetres,
                                                int targetUnit) {
        double distance = distanceMetres;
        int unit = targetUnit;

        // automatic units fall through to their large unit
        switch (targetUnit) {
            case 0:
                unit = 3;
            case 3:
                distance = distanceMetres / 1000.0;
                break;
            case 1:
                unit = 4;
            case 4:
                // Metres per international mile; 1852 below is metres per nautical mile.
                distance = distanceMetres / 1609.3440000000003;
                break;
            case 2:
                unit = 5;
            case 5:
                distance = distanceMetres / 1852.0;
                break;
            case 6:
                break;
            case 7:
                // Feet per metre; dividing by 3 gives yards, e.g. 30 m is about 98.4 ft or 32.8
                // yd.
                distance = distanceMetres * 3.280839895013123;
                break;
            case 8:
                distance = distanceMetres * 3.280839895013123 / 3.0;
                break;
            // Unknown codes yield 0 and keep the code as given, which formatValue later turns into
            // null.
            default:
                distance = 0.0;
                break;
        }

        return new Pair<>(Double.valueOf(distance), Integer.valueOf(unit));
    }

    public static Pair<Double, Integer> convertAuto(double distanceMetres,
                                                    int actualUnit) {
        int parsedUnit = pickUnit(distanceMetres, actualUnit);

        return convert(distanceMetres, parsedUnit);
    }

    /**
     * Returns null for automatic or unknown codes; nautical miles and yards use fixed, unlocalised
     * text.
     */
    public static String getUnitName(Context context,
                                     int unit) {
        String unitName = null;

        switch (unit) {
            case 3:
                unitName = context.getString(UnitStringIds.KILOMETERS_UNIT);
                break;

            case 4:
                unitName = context.getString(UnitStringIds.MILES_UNIT);
                break;

            case 5:
                unitName = "nm";
                break;

            case 6:
                unitName = context.getString(UnitStringIds.METERS_UNIT);
                break;

            case 7:
                unitName = context.getString(UnitStringIds.FEET_UNIT);
                break;

            case 8:
                unitName = "yds";
                break;
        }

        return unitName;
    }

    /**
     * Resolves an automatic code and returns any other code unchanged; e.g. 999 m with code 0
     * gives 6, 1000 m gives 3, and 20 m with code 1 or 2 gives 7.
     */
    public static int pickUnit(double distanceMetres,
                               int targetUnit) {
        int parsedUnit = targetUnit;

        distanceMetres = Math.abs(distanceMetres);

        switch (parsedUnit) {
            case 0:
                if (distanceMetres >= 1000) {
                    parsedUnit = 3;
                }
                else {
                    parsedUnit = 6;
                }

                break;

            case 1:
            case 2:
                // Both imperial and nautical drop to feet under 30 m; at or above it the original
                // code picks miles or nautical miles.
                if (distanceMetres < 30) {
                    parsedUnit = 7;
                }
                else if (parsedUnit == 1) {
                    parsedUnit = 4;
                }
                else {
                    parsedUnit = 5;
                }

                break;
        }

        return parsedUnit;
    }

    // Large units get fewer decimals as the value grows; small units get none.
    @Nullable
    public static String formatValue(final Context context, final double value, final int unit, final boolean addUnit, final boolean noDecimals) {
        // Built before the unit check; for codes getUnitName does not know it holds the text null,
        // but those return null below first.
        String unitName = NARROW_SPACE + getUnitName(context, unit);
        NumberFormat numberFormat = NumberFormat.getInstance();

        // The unit switch below sets the digits again and also honours this flag for every unit
        // that formats.
        if (noDecimals) {
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(0);
        }

        switch (unit) {
            case 3:
            case 4:
            case 5:
                // E.g. 3.456 gives 3.46, 45.67 gives 45.7 and 123.4 gives 123; with noDecimals
                // every value takes the last branch.
                if (!noDecimals && value < 10) {
                    numberFormat.setMinimumFractionDigits(2);
                    numberFormat.setMaximumFractionDigits(2);
                } else if (!noDecimals && value < 100) {
                    numberFormat.setMinimumFractionDigits(1);
                    numberFormat.setMaximumFractionDigits(1);
                } else {
                    numberFormat.setMinimumFractionDigits(0);
                    numberFormat.setMaximumFractionDigits(0);
                }

                break;

            case 6:
            case 7:
            case 8:
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(0);

                break;

            default:
                return null;
        }

        return numberFormat.format(value) + (addUnit ? unitName : "");
    }

    @Nullable
    public static String formatDistance(Context context,
                                        double distance,
                                        int unit,
                                        boolean addUnit) {
        return formatDistanceFull(context, distance, unit, addUnit, false);
    }

    @Nullable
    public static String formatDistanceFull(Context context,
                                            double distance,
                                            int unit,
                                            boolean addUnit,
                                            boolean noDecimals) {
        // Example: 1500 m with code 0 resolves to kilometres, converts to 1.5 and formats as 1.50,
        // the narrow space and the kilometre name.
        Pair<Double, Integer> result = convertAuto(distance, unit);

        return formatValue(context, result.first, result.second, addUnit, noDecimals);
    }
}
