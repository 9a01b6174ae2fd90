package scene.bounds;

import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import org.rajawali3d.Geometry3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.primitives.Sphere;

public class BoundingSphere implements BoundingVolume {

  public Sphere sphere;
  public final sn.b_2 tempCenter = new sn.b_2();
  public int color = Color.YELLOW;
  public Geometry3D geometry;
  public final tn.a_2 center = new tn.a_2();
  public final tn.a_2 bounds = new tn.a_2();
  public final double[] coords = new double[3];
  public double radius;
  public double scale;

  public BoundingSphere() {
  }

  public BoundingSphere(Geometry3D geometry) {
    this();
    this.geometry = geometry;
    computeRadius(geometry);
  }

  /**
   * An empty buffer leaves the radius at 0. A float count that isn't a multiple of three makes
   * get() throw BufferUnderflowException.
   */
  public void computeRadius(Geometry3D geometry) {
    double maxLength = 0;
    double length = 0;
    tn.a_2 vertex = new tn.a_2();
    FloatBuffer buffer = geometry.p();
    ((Buffer) buffer).rewind();

    // Reads three floats per vertex, starting from the rewound position.
    while (buffer.hasRemaining()) {
      vertex.a_5 = buffer.get();
      vertex.b = buffer.get();
      vertex.c = buffer.get();
      length = vertex.q();
      if (length > maxLength) {
        maxLength = length;
      }
    }
    radius = maxLength;
  }

  public void render(Camera camera,
                     sn.b_2 vpMatrix, sn.b_2 projMatrix, sn.b_2 vMatrix,
                     sn.b_2 parentMatrix) {
    // Built once on first render and reused. It is a unit sphere sized by setScale.
    if (sphere == null) {
      sphere = new Sphere(1, 8, 8);
      Material material = new Material();
      sphere.setMaterial(material);
      sphere.setColor(Color.YELLOW);
      sphere.setDrawingMode(GLES20.GL_LINE_LOOP);
      sphere.setDoubleSided(true);
    }

    sphere.setPosition(center);
    sphere.setScale(radius * scale);

    sphere.render(camera, vpMatrix, projMatrix, vMatrix, tempCenter, null);
  }

  @Override
  public void updateFromTransform(sn.b_2 worldTransform) {
    center.C(0, 0, 0);
    center.w(worldTransform);

    worldTransform.d(bounds);
    double max = bounds.a_5;
    max = max > bounds.b ? max : bounds.b;
    // scale is the largest of the three bounds components, so (2, 3, 1) gives 3. It stays 0 until
    // the first call.
    scale = max > bounds.c ? max : bounds.c;
  }

  public tn.a_2 getCenter() {
    return center;
  }

  public double getBoundingRadius() {
    // With radius 0.5 and scale 3, this returns 1.5.
    return radius * scale;
  }

  @Override
  public void setColor(int color) {
    this.color = color;
  }

  public org.rajawali3d.d_2 getSphere() {
    return sphere;
  }

  @Override
  public String toString() {
    return "BoundingSphere radius: " + Double.toString(getBoundingRadius());
  }

}
