/*
 * Bounds a Rajawali geometry with a sphere: computeRadius takes the largest distance from the
 * local origin to any vertex. updateFromTransform moves the center to the transformed origin and
 * keeps the largest axis scaling, so the world radius is radius times scale. render draws a
 * wireframe unit sphere, created on first use, placed and scaled to match.
 */
package scene.bounds;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import org.rajawali3d.Geometry3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Sphere;

public class BoundingSphere implements BoundingVolume {

  public Sphere sphere;
  public final Matrix4 tempCenter = new Matrix4();
  public int color = Color.YELLOW;
  public Geometry3D geometry;
  public final Vector3 center = new Vector3();
  public final Vector3 bounds = new Vector3();
  public final double[] coords = new double[3];
  public double radius;
  /**
   * Stays 0 until updateFromTransform runs, so getBoundingRadius returns 0 before the first
   * update.
   */
  public double scale;

  public BoundingSphere() {
  }

  public BoundingSphere(Geometry3D geometry) {
    this();
    this.geometry = geometry;
    computeRadius(geometry);
  }

  /**
   * Reads the buffer as x, y, z triples from its start; for vertices (3,4,0) and (1,0,0) the
   * lengths are 5 and 1, giving radius 5, and an empty buffer gives 0.
   */
  public void computeRadius(Geometry3D geometry) {
    double maxLength = 0;
    double length = 0;
    Vector3 vertex = new Vector3();
    FloatBuffer buffer = geometry.getVertices();
    ((Buffer) buffer).rewind();

    while (buffer.hasRemaining()) {
      vertex.x = buffer.get();
      vertex.y = buffer.get();
      vertex.z = buffer.get();
      length = vertex.length();
      if (length > maxLength) {
        maxLength = length;
      }
    }
    radius = maxLength;
  }

  public void render(Camera camera,
                     Matrix4 vpMatrix, Matrix4 projMatrix, Matrix4 vMatrix,
                     Matrix4 parentMatrix) {
    // The sphere has radius 1, so setScale with the world radius draws it at exactly the bounding
    // size.
    if (sphere == null) {
      sphere = new Sphere(1, 8, 8);
      Material material = new Material();
      sphere.setMaterial(material);
      sphere.setDrawingMode(GLES20.GL_LINE_LOOP);
      sphere.setDoubleSided(true);
    }

    sphere.setColor(color);
    sphere.setPosition(center);
    sphere.setScale(radius * scale);

    sphere.render(camera, vpMatrix, projMatrix, vMatrix, tempCenter, null);
  }

  @Override
  public void updateFromTransform(Matrix4 worldTransform) {
    // Multiplying the origin by the transform yields its translation. With scaling (2,3,1) scale
    // becomes 3, and radius 5 gives world radius 15.
    center.setAll(0, 0, 0);
    center.multiply(worldTransform);

    worldTransform.getScaling(bounds);
    double max = bounds.x;
    max = max > bounds.y ? max : bounds.y;
    scale = max > bounds.z ? max : bounds.z;
  }

  public Vector3 getCenter() {
    return center;
  }

  public double getBoundingRadius() {
    return radius * scale;
  }

  @Override
  public void setColor(int color) {
    this.color = color;
  }

  public Object3D getSphere() {
    return sphere;
  }

  @Override
  public String toString() {
    return "BoundingSphere radius: " + Double.toString(getBoundingRadius());
  }

}
