/*
 * A latitude/longitude box in degrees that can be grown by a distance in metres. around starts
 * from a zero-size box at a point and expands it. expand turns metres into degrees using a fixed
 * length per degree of latitude. For longitude, that length is scaled by the cosine of the box's
 * middle latitude. contains includes points on the edges.
 */
package geo;

/** A latitude/longitude rectangle in degrees. */
public class TileRectangle {
    private static final double METRES_PER_DEGREE = 111320.0;

    public final double southLatitude;
    public final double westLongitude;
    public final double northLatitude;
    public final double eastLongitude;

    public TileRectangle(double southLatitude, double westLongitude, double northLatitude, double eastLongitude) {
        this.southLatitude = southLatitude;
        this.westLongitude = westLongitude;
        this.northLatitude = northLatitude;
        this.eastLongitude = eastLongitude;
    }

    /** The rectangle reaching radiusMetres from the point in each direction. */
    public static TileRectangle around(double latitude, double longitude, double radiusMetres) {
        return new TileRectangle(latitude, longitude, latitude, longitude).expand(radiusMetres);
    }

    /** This rectangle grown by metres on every side. */
    public TileRectangle expand(double metres) {
        // Metres per degree of latitude are taken as constant.
        double dLat = metres / METRES_PER_DEGREE;
        double cos = Math.cos(Math.toRadians((southLatitude + northLatitude) / 2.0));
        // At 60° the cosine is 0.5. 1000 m gives about 0.00898° of latitude and 0.01797° of
        // longitude. The 1e-6 floor keeps the division finite near the poles.
        double dLon = metres / (METRES_PER_DEGREE * Math.max(cos, 1e-6));
        // Latitude is clamped to −90..90, so a box near a pole stops at the pole.
        return new TileRectangle(Math.max(-90.0, southLatitude - dLat), westLongitude - dLon,
                Math.min(90.0, northLatitude + dLat), eastLongitude + dLon);
    }

    public boolean contains(double latitude, double longitude) {
        return latitude >= southLatitude && latitude <= northLatitude
                && longitude >= westLongitude && longitude <= eastLongitude;
    }
}
