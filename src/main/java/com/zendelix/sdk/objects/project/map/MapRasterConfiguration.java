package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * One raster tile layer of a map: its tile url templates, subdomains, zoom range and royalties.
 */
public class MapRasterConfiguration
{
    private final String mName;
    private final List<String> mTemplateUrls;
    private final String mSubdomains;
    private final String mTilelistUrl;
    private final BoundingBox mBounds;
    private final int mMinZoom;
    private final int mMaxZoom;
    private final List<MapRoyalty> mMapRoyalties;

    /**
     * Absent zoom bounds default to 0 and 20, the range of a base map without bounds.
     */
    @JsonCreator
    public MapRasterConfiguration(
            @JsonProperty("name") String name,
            @JsonProperty("templateUrls") List<String> templateUrls,
            @JsonProperty("subdomains") String subdomains,
            @JsonProperty("tilelistUrl") String tilelistUrl,
            @JsonProperty("bounds") BoundingBox bounds,
            @JsonProperty("minZoom") Integer minZoom,
            @JsonProperty("maxZoom") Integer maxZoom,
            @JsonProperty("mapRoyalties") List<MapRoyalty> mapRoyalties)
    {
        this.mName = name;
        this.mTemplateUrls = CollectionUtils.safeCopy(templateUrls);
        this.mSubdomains = subdomains;
        this.mTilelistUrl = tilelistUrl;
        this.mBounds = bounds;
        this.mMinZoom = (minZoom != null ? minZoom : 0);
        this.mMaxZoom = (maxZoom != null ? maxZoom : 20);
        this.mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Never null; may hold {project}, {s}, {z}, {x} and {y} placeholders.
     */
    public List<String> getTemplateUrls()
    {
        return mTemplateUrls;
    }

    /**
     * Every character is one subdomain, e.g. "abc".
     */
    public String getSubdomains()
    {
        return mSubdomains;
    }

    public String getTilelistUrl()
    {
        return mTilelistUrl;
    }

    public BoundingBox getBounds()
    {
        return mBounds;
    }

    public int getMinZoom()
    {
        return mMinZoom;
    }

    public int getMaxZoom()
    {
        return mMaxZoom;
    }

    public List<MapRoyalty> getMapRoyalties()
    {
        return mMapRoyalties;
    }
}
