/*
 * A plane that faces the camera by passing per-draw parameters to its BillboardMaterial's vertex
 * shader. Every render entry point, color picking included, first calls renderBillboard. That
 * method builds a Z rotation and a uniform scale and hands them, with the pivot and viewport
 * aspect, to the shader. It then defers to the library's normal rendering. The owning label sets
 * the scale and pivot.
 */
package com.zendelix.skyline.main.opengl.labels;

import org.rajawali3d.primitives.Plane;
import org.rajawali3d.renderer.Renderer;

import org.rajawali3d.math.Matrix4;

import org.rajawali3d.materials.textures.ATexture;

import org.rajawali3d.math.vector.Vector3;

public class BillboardPlane extends Plane {

    private final BillboardMaterial material;
    private final float size;
    private final Renderer renderer;

    private double scale = 1.0f;
    private Vector3 pivot = new Vector3(0.5, 0.5, 0);    //center is 0.5 (default)

    public BillboardPlane(Renderer renderer, float ratio, ATexture texture, float billboardSize) {
        // One unit wide and ratio units tall, with one segment in each direction.
        super(1, ratio, 1, 1);

        size = billboardSize;
        this.renderer = renderer;
        material = new BillboardMaterial(renderer, texture);
        // A color influence of 0 means only the texture determines the plane's color.
        material.setColorInfluence(0);
        setMaterial(material);
    }

    private void renderBillboard(BillboardMaterial material, Matrix4 viewMatrix) {
        Matrix4 billboardMatrix = new Matrix4();
        // The Z angle is the sum of view matrix element 8 and model matrix element 4, read as
        // radians and converted to degrees for rotate().
        float cameraRot = viewMatrix.getFloatValues()[8];
        cameraRot = cameraRot + mMMatrix.getFloatValues()[4];
        billboardMatrix.rotate(Vector3.Axis.Z, Math.toDegrees(cameraRot));

        // Equals 1 in portrait and width/height in landscape; a 1920x1080 viewport gives 1.78.
        float realScale = (float) renderer.getViewportWidth() / Math.min(renderer.getViewportHeight(), renderer.getViewportWidth());
        billboardMatrix.scale(new Vector3(scale * realScale, scale * realScale, scale * realScale));
        material.vertexShader.pivot = pivot;
        // Height over width, recomputed on every draw so viewport changes take effect immediately.
        material.vertexShader.mAspectRatio = (float) renderer.getViewportHeight() / (float) renderer.getViewportWidth();
        material.vertexShader.setViewMatrix(viewMatrix.getFloatValues());
        material.vertexShader.setBillboardMatrix(billboardMatrix);
    }

    /**
     * Frees only this plane's material; Label3D.remove() handles the scene, the picker and the
     * texture.
     */
    public void remove() {
        renderer.removeMaterial(material);
    }

    @Override
    public void render(org.rajawali3d.cameras.Camera camera, Matrix4 projMatrix, Matrix4 viewMatrix, Matrix4 vpMatrix, Matrix4 parentMatrix, org.rajawali3d.materials.Material material) {
        renderBillboard(this.material, camera.getViewMatrix());
        super.render(camera, projMatrix, viewMatrix, vpMatrix, parentMatrix, material);
    }

    @Override
    public void renderColorPicking(org.rajawali3d.cameras.Camera camera, org.rajawali3d.materials.Material material) {
        // The picker must supply a BillboardMaterial here, otherwise the cast throws
        // ClassCastException.
        renderBillboard((BillboardMaterial) material, camera.getViewMatrix());
        super.renderColorPicking(camera, material);
    }

    public void setBillboardScale(double newScale) {
        // Read by renderBillboard, so a new value applies from the next draw.
        scale = newScale;
    }

    public void setPivot(float x, float y) {
        // Fractions of the plane's size; z stays 0.
        pivot.x = x;
        pivot.y = y;
    }

    @Override
    public void render(org.rajawali3d.cameras.Camera camera, Matrix4 projMatrix, Matrix4 viewMatrix, Matrix4 vpMatrix, org.rajawali3d.materials.Material material) {
        renderBillboard(this.material, camera.getViewMatrix());
        super.render(camera, projMatrix, viewMatrix, vpMatrix, material);
    }
}
