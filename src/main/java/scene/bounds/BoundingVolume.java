/*
 * Bounding volume contract: a display color and a world-transform update.
 */
package scene.bounds;

import org.rajawali3d.math.Matrix4;

public interface BoundingVolume {

  void setColor(int color);

  void updateFromTransform(Matrix4 worldTransform);

}
