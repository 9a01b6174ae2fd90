package geo;

/** A grid position: easting X and northing Y in metres. */
public class Point2D {
    public double X;
    public double Y;

    public Point2D(double x, double y) {
        X = x;
        Y = y;
    }
}
