/*
 * Greedily selects labels inside one horizontal window. calculate sorts its own copy of the models
 * by rank, then walks them in that order. It keeps each model that lies in the window and whose
 * angular span overlaps no span already taken; the span is the view width in pixels divided by
 * pixelPerRadian. VERouteWaypointMarkerViewModel instances are kept even when they overlap.
 * getResult returns the selection in rank order. centerAngle is only passed through.
 */
package com.zendelix.skyline.main;

import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.main.viewmodels.VERouteWaypointMarkerViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import util.CancelToken;

/**
 * Picks the labels to draw for one view direction: those whose azimuth lies in the window from
 * minAzimuth over angleWidth (radians), without two labels overlapping on screen. The
 * navigation target comes first, then items by priority, then the nearer ones.
 */
public class VELabelPlacement {
    private final List<VEBaseMarkerViewModel> models;
    private final double centerAngle;
    private final double minAzimuth;
    private final double angleWidth;
    private final double pixelPerRadian;
    private final List<VEBaseMarkerViewModel> result = new ArrayList<>();

    public VELabelPlacement(Collection<VEBaseMarkerViewModel> models, double centerAngle, double minAzimuth, double angleWidth, double pixelPerRadian) {
        this.models = new ArrayList<>(models);
        this.centerAngle = centerAngle;
        this.minAzimuth = minAzimuth;
        this.angleWidth = angleWidth;
        this.pixelPerRadian = pixelPerRadian;
    }

    public void calculate(CancelToken cancelToken) {
        result.clear();
        Collections.sort(models, new Comparator<VEBaseMarkerViewModel>() {
            @Override
            public int compare(VEBaseMarkerViewModel a, VEBaseMarkerViewModel b) {
                // Ranking: VERouteWaypointMarkerViewModel first, then higher priority, then
                // smaller distance. Double.compare sorts a NaN distance last.
                boolean wa = a instanceof VERouteWaypointMarkerViewModel, wb = b instanceof VERouteWaypointMarkerViewModel;
                if (wa != wb)
                    return wa ? -1 : 1;
                if (a.object.getPriority() != b.object.getPriority())
                    return Integer.compare(b.object.getPriority(), a.object.getPriority());
                return Double.compare(a.distance, b.distance);
            }
        });
        List<double[]> taken = new ArrayList<>();
        for (VEBaseMarkerViewModel model : models) {
            // On cancel, result keeps the labels placed so far.
            if (cancelToken != null && cancelToken.isCancelled())
                return;
            // The offset is the clockwise angle from the window's left edge, in [0, 2π). For
            // example, a window starting at 350° and a label at 10° give an offset of 20°, so
            // windows that cross north work.
            double offset = normalize(azimuth(model) - minAzimuth);
            if (Double.isNaN(model.distance) || offset > angleWidth)
                continue;
            // Half the label width in radians. For example, 120 px at 1000 px per radian gives
            // 0.06.
            double half = model.viewWidth / pixelPerRadian / 2;
            boolean free = true;
            for (double[] t : taken)
                if (offset + half > t[0] && offset - half < t[1]) {
                    free = false;
                    break;
                }
            // A waypoint model also reserves its span, which blocks models that come after it.
            if (free || model instanceof VERouteWaypointMarkerViewModel) {
                taken.add(new double[] { offset - half, offset + half });
                result.add(model);
            }
        }
    }

    public Double getCenterAngle() {
        return centerAngle;
    }

    public Collection<VEBaseMarkerViewModel> getResult() {
        return result;
    }

    /** Azimuth of the model from north, clockwise, in radians; the scene axes are (-east, -north, -up). */
    private static double azimuth(VEBaseMarkerViewModel model) {
        // atan2(east, north) gives the clockwise angle from north.
        return normalize(Math.atan2(-model.SphericalCoord.x, -model.SphericalCoord.y));
    }

    private static double normalize(double radians) {
        // Java's % keeps the sign, so a negative remainder is shifted up. For example, -π/2
        // becomes 3π/2.
        double r = radians % (2 * Math.PI);
        return r < 0 ? r + 2 * Math.PI : r;
    }
}
