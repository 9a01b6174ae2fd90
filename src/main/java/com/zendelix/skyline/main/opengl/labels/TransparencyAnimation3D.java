/*
 * Animation that sets a texture's influence on every step, interpolating linearly from one opacity
 * to the other.
 */
package com.zendelix.skyline.main.opengl.labels;

import org.rajawali3d.animation.Animation3D;
import org.rajawali3d.materials.textures.ATexture;

/** Fades a label texture between two opacities (its influence, 0 to 1). */
public class TransparencyAnimation3D extends Animation3D {
    private final ATexture texture;
    private final float from;
    private final float to;

    public TransparencyAnimation3D(ATexture texture, float from, float to) {
        this.texture = texture;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation() {
        // For example, a fade from 0 to 1 at interpolated time 0.25 sets an influence of 0.25. The
        // animation's interpolator shapes mInterpolatedTime.
        texture.setInfluence((float) (from + (to - from) * mInterpolatedTime));
    }
}
