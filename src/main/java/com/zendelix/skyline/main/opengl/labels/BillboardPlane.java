package com.zendelix.skyline.main.opengl.labels;

import org.rajawali3d.primitives.Plane;
import org.rajawali3d.renderer.d_2;

import matrices.Matrix;

import textures.BaseTexture;

import vectors.BuilderAccessMarker;

public class BillboardPlane extends Plane {

    private final BillboardMaterial material;
    private final float size;
    private final d_2 renderer;

    private double scale = 1.0f;
    private BuilderAccessMarker pivot = new BuilderAccessMarker(0.5, 0.5, 0);    //center is 0.5 (default)

    public BillboardPlane(d_2 renderer, float ratio, BaseTexture texture, float billboardSize) {
        // Unit width and height equal to ratio, so width to height matches the label bitmap.
        super(1, ratio, 1, 1);

        size = billboardSize;
        this.renderer = renderer;
        material = new BillboardMaterial(renderer, texture);
        material.setColorInfluence(0);
        setMaterial(material);
    }

    private void renderBillboard(BillboardMaterial material, Matrix viewMatrix) {
        Matrix billboardMatrix = new Matrix();
        // Takes single entries of the view and model matrices as the rotation angle in radians,
        // keeping the label upright against camera roll and model rotation.
        float cameraRot = viewMatrix.getFloatValues()[8];
        cameraRot = cameraRot + mMMatrix.getFloatValues()[4];
        billboardMatrix.rotate(BuilderAccessMarker.Axis.Z, Math.toDegrees(cameraRot));

        // Width divided by the smaller viewport side: it is 1 in portrait and above 1 in
        // landscape, e.g. 1920/1080 is about 1.78.
        float realScale = (float) renderer.getViewportWidth() / Math.min(renderer.getViewportHeight(), renderer.getViewportWidth());
        billboardMatrix.scale(new BuilderAccessMarker(scale * realScale, scale * realScale, scale * realScale));
        material.vertexShader.pivot = pivot;
        // Height over width, passed to the shader to correct for non-square viewports.
        material.vertexShader.mAspectRatio = (float) renderer.getViewportHeight() / (float) renderer.getViewportWidth();
        material.vertexShader.setViewMatrix(viewMatrix.getFloatValues());
        material.vertexShader.setBillboardMatrix(billboardMatrix);
    }

    public void remove() {
        renderer.removeMaterial(material);
    }

    @Override
    public void render(org.rajawali3d.cameras.Camera camera, Matrix projMatrix, Matrix viewMatrix, Matrix vpMatrix, Matrix parentMatrix, org.rajawali3d.materials.Material material) {
        // Vertex shader state must be set before super.render draws with it.
        renderBillboard(this.material, camera.getViewMatrix());
        super.render(camera, projMatrix, viewMatrix, vpMatrix, parentMatrix, material);
    }

    @Override
    public void renderColorPicking(org.rajawali3d.cameras.Camera camera, org.rajawali3d.materials.Material material) {
        // Picking uses the material it is given, so that material must be a BillboardMaterial or
        // the cast fails.
        renderBillboard((BillboardMaterial) material, camera.getViewMatrix());
        super.renderColorPicking(camera, material);
    }

    public void setBillboardScale(double newScale) {
        scale = newScale;
    }

    /**
     * Values are fractions of the plane size; 0.5 is the centre.
     */
    public void setPivot(float x, float y) {
        pivot.x = x;
        pivot.y = y;
    }

    @Override
    public void render(org.rajawali3d.cameras.Camera camera, Matrix projMatrix, Matrix viewMatrix, Matrix vpMatrix, org.rajawali3d.materials.Material material) {
        renderBillboard(this.material, camera.getViewMatrix());
        super.render(camera, projMatrix, viewMatrix, vpMatrix, material);
    }
}
