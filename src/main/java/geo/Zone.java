package geo;

import util.Bounds;

/** A grid zone of {@link Projection}: its ellipsoid, projection parameters, grid bounds and area in degrees. */
public class Zone {
    public short ellipsoidID;
    public short paramsID;
    public byte zoneNumber;
    public Bounds bounds;
    public double minLatitude;
    public double maxLatitude;
    public double minLongitude;
    public double maxLongitude;
}
