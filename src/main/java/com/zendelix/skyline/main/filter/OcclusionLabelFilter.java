/*
 * Hides a label when terrain covers it. Point2 items with details and empty items always pass;
 * other items are compared by ground elevation and passed to LabelMath with an occlusion size that
 * grows when the item sits above the camera.
 */
package com.zendelix.skyline.main.filter;

import android.location.Location;

import app.geodata.Item;
import app.geodata.EmptyItem;
import app.geodata.Point2;

import tiles.TileNameCollector;

/**
 * Filter to check for occlusion by mountains
 */
public class OcclusionLabelFilter implements LabelFilter {

    private static final int SIZE_OF_MOUNTAIN = 150;

    @Override
    public boolean isFiltered(Location cameraLocation, Item objectLocation) {
        if (objectLocation instanceof Point2 && objectLocation.getDetails() != null) {
            return false;
        } else if (objectLocation instanceof EmptyItem) {
            return false;
        } else {
            Location objectLoc = objectLocation.getLocation();
            double cameraHeight = TileNameCollector.getInstance().getElevation(cameraLocation, true);
            double objectHeight = TileNameCollector.getInstance().getElevation(objectLoc, true);

            double over = 0.0;
            // Example: a camera at 1000 and an item at 1200 give over 200 and a size of 150 + 400
            // = 550, while an item lower than the camera keeps 150.
            if (cameraHeight < objectHeight) {
                over = objectHeight - cameraHeight;
            }

            double occlusion = LabelMath.computeOcclusion(
                    cameraLocation, cameraHeight,
                    objectLoc, objectHeight,
                    SIZE_OF_MOUNTAIN + over * 2, 10.0, 2.0);

            // A NaN result counts as not hidden.
            return !Double.isNaN(occlusion) && occlusion > 10.0;
        }
    }
}
