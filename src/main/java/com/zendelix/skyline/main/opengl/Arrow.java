/*
 * Draws a 3D arrow in the Rajawali scene. The constructor loads the model from a raw OBJ resource,
 * applies the texture and scale, attaches it as a hidden child of this object, adds itself to the
 * current scene and registers the model with the picker. setData then places, shows or hides, and
 * aims the arrow, and render leaves it out of screenshots unless a debug setting allows it.
 */
package com.zendelix.skyline.main.opengl;

import android.location.Location;

import com.zendelix.skyline.R;
import com.zendelix.skyline.debugsettings.DebugSettings;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.loader.LoaderOBJ;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.materials.Material;

/**
 * Rajawali class for displaying an arrow
 *
 */

public class Arrow extends Object3D {

    private Object3D model;
    private Material material;

    private RJRenderer renderer;

    public Arrow(RJRenderer renderer, float size, ATexture colorTexture, int pickColor) {
        this.renderer = renderer;

        // The scale is the requested size plus one, so a size of 0 still draws the model at its
        // native scale.
        float modelScale = size + 1.0f;

        material = new Material();
        // A color influence of 0 lets the added texture alone set the color, lit with Lambert
        // diffuse.
        material.setColorInfluence(0);
        material.setDiffuseMethod(new DiffuseMethod.Lambert());
        try {
            LoaderOBJ loader = new LoaderOBJ(
                    this.renderer.getContext().getResources(),
                    this.renderer.getTextureManager(), R.raw.arrownew);
            loader.parse();
            model = loader.getParsedObject();
            model.setMaterial(material);
            model.setName("arrow");
            model.setScale(modelScale);
            material.addTexture(colorTexture);

            // The arrow starts hidden until setData makes it visible.
            setVisible(false);

            setMaterial(new Material());

            addChild(model);
            this.renderer.getCurrentScene().addChild(this);
            this.renderer.getPicker().registerObject(model);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void render(Camera camera, Matrix4 vpMatrix,
                       Matrix4 projMatrix, Matrix4 vMatrix,
                       Matrix4 parentMatrix, Material material) {
        if ((this.renderer.getScreenshot()) && (!DebugSettings.getInstance().getVEShowArrowInScreenshot())) {
            return;
        }
        super.render(camera, vpMatrix, projMatrix, vMatrix, parentMatrix, material);
    }

    @Override
    public void renderColorPicking(Camera ignored, Material pickingMaterial) {
    }

    public void setData(ArrowData data) {
        setPosition(data.position);
        setVisible(data.visible);
        // Look-at uses the target vector, so the arrow points from its position toward the target.
        setLookAt(data.target);
    }

    public static class ArrowData {
        public Vector3 position;
        public Vector3 target;
        public Location positionCoord;
        public Location targetCoord;


        public boolean visible = true;

        public ArrowData(Location positionCoord, Vector3 position,
                         Location targetCoord, Vector3 target) {
            this.positionCoord = positionCoord;
            this.targetCoord = targetCoord;
            this.position = position;
            this.target = target;
        }
    }
}
