/*
 * A material whose shaders are built by hand: a LabelVertexShader from a raw resource, given the
 * current camera's projection matrix, and a fragment shader that samples the diffuse texture.
 * Automatic rebuilding is turned off so these shaders are used as built. BillboardPlane writes the
 * pivot, aspect, view and billboard matrices into the public vertexShader before each draw.
 */
package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.R;

import java.util.ArrayList;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.renderer.Renderer;

import org.rajawali3d.materials.shaders.fragments.texture.DiffuseTextureFragmentShaderFragment;

import org.rajawali3d.materials.textures.ATexture;

public class BillboardMaterial extends Material {

    public final LabelVertexShader vertexShader;

    public BillboardMaterial(Renderer renderer, ATexture texture) {
        super(false);
        vertexShader = new LabelVertexShader(R.raw.base_vertex_shader);
        // The projection matrix comes from whichever camera is current when the material is
        // constructed.
        vertexShader.projectMatrix = renderer.getCurrentCamera().getProjectionMatrix();
        vertexShader.initialize();

        FragmentShader fragmentShader = new FragmentShader();
        fragmentShader.initialize();
        ArrayList<ATexture> list = new ArrayList<ATexture>();

        // A null texture leaves the list empty, so the diffuse fragment is built with no textures.
        if (texture != null) {
            list.add(texture);
        }

        fragmentShader.addShaderFragment(new DiffuseTextureFragmentShaderFragment(list));
        fragmentShader.buildShader();

        // Disable the automatic build
        fragmentShader.setNeedsBuild(false);
        vertexShader.setNeedsBuild(false);
        fragmentShader.setNeedsBuild(false);
        mCustomVertexShader = vertexShader;
        mCustomFragmentShader = fragmentShader;
    }
}
