package com.zendelix.skyline.main.filter;

import android.location.Location;

import app.geodata.Item;

/**
 * Interface for all labelFilter classes
 */
public interface LabelFilter {

    /**
     * Checks if the given item is filtered out when seen from the camera location.
     *
     * @param cameraLocation the Location of the Camera
     * @param objectLocation the item to check
     * @return true if the object is filtered else false
     */
    boolean isFiltered(Location cameraLocation, Item objectLocation);
}
