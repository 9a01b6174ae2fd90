package util;

/** Angle helpers; degrees unless a name says radians. */
public final class AngleUtil {
    public static final double QUARTER_PI = Math.PI / 4.0;

    private AngleUtil() {
    }

    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    public static double toDegrees(double radians) {
        return radians * 180.0 / Math.PI;
    }

    /** The angle within [0, 360). */
    public static double normalize(double degrees) {
        double result = degrees % 360.0;
        return result < 0 ? result + 360.0 : result;
    }

    public static double normalizeDegrees(double degrees) {
        return normalize(degrees);
    }

    /** Whether the angle lies in the arc from start clockwise over width degrees. */
    public static boolean isInRange(double degrees, double start, double width) {
        return normalize(degrees - start) <= width;
    }
}
