/*
 * Fits label creation into Rajawali's loader interface: parse() builds a BillboardLabel for the
 * stored renderer and model, and getLabel() returns it, null until parse has run.
 */
package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.loader.ALoader;
import org.rajawali3d.loader.ILoader;

public class LabelLoader extends ALoader {

    private final VEBaseMarkerViewModel model;
    private final RJRenderer renderer;
    private IAnimatedObject label;

    public LabelLoader(RJRenderer renderer, VEBaseMarkerViewModel model) {
        super("");
        this.model = model;
        this.renderer = renderer;
    }

    public IAnimatedObject getLabel() {
        return label;
    }

    @Override
    public ILoader parse() {
        // Each call builds a new label and replaces the previous reference; construction also
        // registers the plane for picking and starts rendering its bitmap.
        label = new BillboardLabel(renderer, model);
        return this;
    }
}
