package scene.bounds;

/**
 * Implementations update themselves from a world transform given by the caller.
 */
public interface BoundingVolume {

  void setColor(int color);

  void updateFromTransform(sn.b_2 worldTransform);

}
