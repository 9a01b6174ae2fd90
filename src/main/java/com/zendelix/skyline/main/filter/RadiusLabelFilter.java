package com.zendelix.skyline.main.filter;

import android.location.Location;

import app.geodata.Item;

/**
 * Filter to filter out all objects with a distance longer than given radius
 */
public class RadiusLabelFilter implements LabelFilter {

    private double mRadius;

    /**
     * NaN turns the filter off.
     */
    public RadiusLabelFilter(double radius) {
        mRadius = radius;
    }

    @Override
    public boolean isFiltered(Location cameraLocation, Item objectLocation) {
        if (Double.isNaN(mRadius)) {
            return false;
        }
        double distance = cameraLocation.distanceTo(objectLocation.getLocation());

        // Meters; an object exactly at the radius stays visible.
        return distance > mRadius;
    }
}
