package com.zendelix.skyline.main.filter;

import android.location.Location;

import tiles.TileNameCollector;

/** Terrain checks along the line of sight between the user and a label. */
final class LabelMath {
    private LabelMath() {
    }

    /**
     * How many meters the terrain rises above the sight line from the camera (eyeHeight above its
     * ground height) to the object, sampled samplesPerKm times a kilometre (at least 8 samples) and
     * leaving out the last ignoreNearObject meters before the object. NaN when a height is unknown.
     */
    static double computeOcclusion(Location camera, double cameraHeight, Location object, double objectHeight,
                                   double ignoreNearObject, double eyeHeight, double samplesPerKm) {
        if (camera == null || object == null || Double.isNaN(cameraHeight) || Double.isNaN(objectHeight))
            return Double.NaN;
        double distance = camera.distanceTo(object);
        double end = distance - ignoreNearObject;
        if (end <= 0)
            return 0;
        int samples = (int) Math.min(200, Math.max(8, distance / 1000 * samplesPerKm));
        double eye = cameraHeight + eyeHeight;
        double worst = 0;
        Location point = new Location("occlusion");
        for (int i = 1; i < samples; i++) {
            double f = i / (double) samples;
            if (f * distance > end)
                break;
            point.setLatitude(camera.getLatitude() + (object.getLatitude() - camera.getLatitude()) * f);
            point.setLongitude(camera.getLongitude() + (object.getLongitude() - camera.getLongitude()) * f);
            double ground = TileNameCollector.getInstance().getElevation(point, false);
            if (Double.isNaN(ground))
                continue;
            worst = Math.max(worst, ground - (eye + (objectHeight - eye) * f));
        }
        return worst;
    }
}
