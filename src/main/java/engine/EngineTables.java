package engine;

import org.rajawali3d.math.vector.Vector3;

/** World axes of the skyline scene in the sensors' east-north-up frame: right = east, up = Z, forward = south. */
public final class EngineTables {
    public static final Vector3 rightAxis = new Vector3(1, 0, 0);
    public static final Vector3 upAxis = new Vector3(0, 0, 1);
    public static final Vector3 forwardAxis = new Vector3(0, -1, 0);

    private EngineTables() {
    }
}
