/*
 * Builds a textured, camera-facing label from a marker view model. The constructor sizes a
 * BillboardPlane from the model's bitmap dimensions, sets its pivot from the alignment values and
 * registers it for picking. It then places the label and starts rendering its bitmap. Each call to
 * update() moves the wrapper along the direction of the model's spherical coordinate, and for
 * route waypoint markers it also shrinks the plane as distance grows.
 */
package com.zendelix.skyline.main.opengl.labels;

import android.graphics.Color;

import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.main.viewmodels.VERouteWaypointMarkerViewModel;
import com.zendelix.skyline.misc.ScreenUtils;

import org.rajawali3d.materials.Material;
import org.rajawali3d.primitives.Sphere;

import org.rajawali3d.materials.methods.DiffuseMethod;

import org.rajawali3d.materials.textures.Texture;

import org.rajawali3d.math.vector.Vector3;

public class BillboardLabel extends Label3D {

    private float baseScale = 1;

    public BillboardLabel(RJRenderer renderer, VEBaseMarkerViewModel model) {
        super(renderer, model);

        texture = new Texture("label");
        // Height over width, so the plane is 1 unit wide and ratio units tall; a 600x200 bitmap
        // gives a ratio of 0.333.
        float ratio = (float) model.viewBitmapHeight / (float) model.viewBitmapWidth;
        // Compares the bitmap width to 300 dp, so a bitmap exactly 300 dp wide gives a scale of 1
        // and wider bitmaps give more.
        baseScale = (float) model.viewBitmapWidth / (float) ScreenUtils.dp(300.0, renderer.getContext());

        plane = new BillboardPlane(renderer, ratio, texture, baseScale);
        plane.setName("plane " + model.titleString);
        plane.setTransparent(true);
        plane.setDoubleSided(true);
        plane.setPosition(0, 0, 0);
        addChild(plane);
        setName("wrapper " + model.titleString);

        setTransparent(true);
        setMaterial(new Material());
        // Must be true before updateBitmap() at the end, because Label3D only queues and applies
        // bitmaps while attached.
        attached = true;

        if (DebugSettings.getInstance().getVEShowLabelPos()) {
            dbgPointMaterial = new Material();
            dbgPointMaterial.setColor(Color.RED);
            dbgPointMaterial.setDiffuseMethod(new DiffuseMethod.Lambert());
            dbgPointMaterial.enableLighting(true);
            dbgPoint = new Sphere(0.01f, 10, 10);
            dbgPoint.setMaterial(dbgPointMaterial);
            addChild(dbgPoint);
        }

        plane.setRotation(Vector3.Axis.Z, -model.getRotation());
        ((BillboardPlane) plane).setBillboardScale(baseScale);
        // The default pivot is centred horizontally and at half the plane's height.
        float x = 0.5f;
        float y = ratio / 2f;

        // Alignment 2 moves the pivot left by half the share of the bitmap the view occupies; a
        // viewWidth of 300 in a 600-wide bitmap gives x = 0.5 - 0.25 = 0.25.
        if (model.getHorizontalAlignment() == 2) {
            x = 0.5f - (model.viewWidth / (float) model.viewBitmapWidth) / 2f;
        }
        if (model.getVerticalAlignment() == 2) {
            y = 0f;
        }

        ((BillboardPlane) plane).setPivot(x, y);
        // Picking is registered on the plane, not on this wrapper, and Label3D.remove()
        // unregisters that same plane.
        renderer.getPicker().registerObject(plane);
        update();
        updateBitmap();
    }

    @Override
    public void update() {

        Vector3 tempPos = model.SphericalCoord.clone();

        // The radius the label sits at comes from the scaled field of view and the viewport
        // height, plus a small distance term.
        double fovScale = Math.toRadians(renderer.getScaledFov()) / 2d;
        double height = Math.tan(Math.toRadians(fovScale)) * 2 / 8.0;
        height = renderer.getViewportHeight() / 8.0 / (height * 25000.0);
        // Gives farther markers a slightly larger radius; a distance of 1000 adds 0.001.
        double distDelta = model.distance * 1e-06;
        double scale = height + distDelta;
        // Only the direction of the cloned coordinate is kept, and the model's own vector is left
        // unchanged.
        tempPos.normalize();
        tempPos.multiply(scale);

        setPosition(tempPos.x, tempPos.y, tempPos.z);

        if (model instanceof VERouteWaypointMarkerViewModel) {
            //now resize arrow
            double minDist = 200;
            double maxDist = 1600;

            float minScale = 0.7f;
            float maxScale = 1.0f;

            // Clamps distance to 200..1600 and maps it linearly from 1.0 down to 0.7; at 900 this
            // gives 0.3 - 0.15 + 0.7 = 0.85.
            double arrowScale = (maxScale - minScale) - (Math.min(Math.max(model.distance, minDist), maxDist) - minDist) * (maxScale - minScale) / (maxDist - minDist) + minScale;

            ((BillboardPlane) plane).setBillboardScale(baseScale * arrowScale);
        }
    }
}
