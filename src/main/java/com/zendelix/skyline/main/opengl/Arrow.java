package com.zendelix.skyline.main.opengl;

import android.location.Location;

import com.zendelix.skyline.R;
import com.zendelix.skyline.debugsettings.DebugSettings;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;

/**
 * Rajawali class for displaying an arrow
 *
 */

public class Arrow extends Object3D {

    private Object3D model;
    private Material material;

    private RJRenderer renderer;

    /**
     * The model scale is size plus one, so size 0 gives scale 1.
     */
    public Arrow(RJRenderer renderer, float size, rn.d_2 colorTexture, int pickColor) {
        this.renderer = renderer;

        float modelScale = size + 1.0f;

        material = new Material();
        material.setColorInfluence(0);
        material.setDiffuseMethod(new ln.b_2());
        // Any load failure is only printed; the arrow is then never added to the scene or the
        // picker.
        try {
            org.rajawali3d.loader.d_2 loader = new org.rajawali3d.loader.d_2(
                    this.renderer.getContext().getResources(),
                    this.renderer.getTextureManager(), R.raw.arrownew);
            loader.parse();
            // Texture and material belong to the child model, not to this wrapper.
            model = loader.a();
            model.setMaterial(material);
            model.setName("arrow");
            model.setScale(modelScale);
            material.addTexture(colorTexture);

            // Hidden until setData supplies a position.
            setVisible(false);

            // The wrapper gets its own empty material.
            setMaterial(new Material());

            addChild(model);
            this.renderer.getCurrentScene().addChild(this);
            // Only the child model is registered for picking.
            this.renderer.getPicker().registerObject(model);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void render(Camera camera, sn.b_2 vpMatrix,
                       sn.b_2 projMatrix, sn.b_2 vMatrix,
                       sn.b_2 parentMatrix, Material material) {
        // Skipped in screenshots unless the debug setting allows the arrow there.
        if ((this.renderer.getScreenshot()) && (!DebugSettings.getInstance().getVEShowArrowInScreenshot())) {
            return;
        }
        super.render(camera, vpMatrix, projMatrix, vMatrix, parentMatrix, material);
    }

    @Override
    public void renderColorPicking(Camera ignored, Material pickingMaterial) {
    }

    /**
     * Only the scene positions are used; the Location fields are not read here.
     */
    public void setData(ArrowData data) {
        setPosition(data.position);
        setVisible(data.visible);
        setLookAt(data.target);
    }

    public static class ArrowData {
        public tn.a_2 position;
        public tn.a_2 target;
        public Location positionCoord;
        public Location targetCoord;


        public boolean visible = true;

        public ArrowData(Location positionCoord, tn.a_2 position,
                         Location targetCoord, tn.a_2 target) {
            this.positionCoord = positionCoord;
            this.targetCoord = targetCoord;
            this.position = position;
            this.target = target;
        }
    }
}
