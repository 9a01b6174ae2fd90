package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The start view of a project's map; only the zoom level is read.
 */
public class MapCenter
{
    private final int mZoom;

    /**
     * A missing zoom gives 11, the default zoom of a map configuration without a center.
     */
    @JsonCreator
    public MapCenter(@JsonProperty("zoom") Integer zoom)
    {
        this.mZoom = (zoom != null ? zoom : 11);
    }

    public int getZoom()
    {
        return mZoom;
    }
}
