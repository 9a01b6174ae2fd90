package geo;

/** Three coordinates, e.g. cartesian x, y, z or latitude, longitude, height. */
public class Vector3 {
    public double x;
    public double y;
    public double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
