/*
 * Models one base map read from JSON by Jackson. The creator constructor takes the raw properties
 * and substitutes defaults for absent scalars, and for raster maps it turns the rasterStack
 * entries into raster configurations through the shared validating mapper. After construction
 * every field is final and is read only through getters, while isValid checks that type, name,
 * title and style file are set. Styles and overlays are nested objects of the sibling classes,
 * which callers look up by enum name through getStyleWithName and getOverlayWithName.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseMap implements Validatable {

    /**
     * Name and title get no default in the constructor, and type is passed through unchanged, so a
     * JSON object missing any of them is still built but reported invalid here.
     */
    @Override
    public boolean isValid()
    {
        return mType != null && mName != null && mTitle != null && mStyleFile != null;
    }

    /**
     * JSON values "vector" and "raster"; only RASTER makes the constructor read the raster block.
     */
    public enum MapType {
        @JsonProperty("vector")
        VECTOR,
        @JsonProperty("raster")
        RASTER
    }

    /**
     * Each constant's raw value equals its JSON name, so mRawValue gives back the string the
     * constant was parsed from.
     */
    public enum Source {
        @JsonProperty("osm")
        OSM("osm"),
        @JsonProperty("oac")
        OAC("oac"),
        @JsonProperty("swisstopo")
        SWISSTOPO("swisstopo"),
        @JsonProperty("ign")
        IGN("ign");

        /**
         * The original raw value.
         */
        public final String mRawValue;

        Source(String rawValue)
        {
            this.mRawValue = rawValue;
        }
    }

    private final MapType mType;
    private final String mName;
    private final String mTitle;
    private final String mSubtitle;
    private final String mIconUrl;
    private final String mStyleFile;
    private final String mHelpKey;
    private final boolean mIsPreselected;
    private final List<AttributionEntry> mAttributions;
    private final List<MapRasterConfiguration> mRaster;
    /**
     * Set to -1 when proFeature is absent; see getProFeature.
     */
    private final int mProFeature;
    private final String mPayFeature;
    private final List<Source> mSources;
    private final List<BaseMapStyle> mStyles;
    private final List<BaseMapOverlay> mOverlays;
    private final boolean mIsAvailableForOffline;
    /**
     * The zoom range defaults to 0 and 20 when the bounds are absent; each bound is defaulted on
     * its own, independent of the other.
     */
    private final int mMinZoom;
    private final int mMaxZoom;
    private final List<MapRoyalty> mMapRoyalties;
    private final boolean mAllowOfflineDownloadOverride;

    /**
     * Jackson passes null for every absent property, and the boxed parameters let each scalar tell
     * "absent" apart from false or zero, which is how the defaults below are chosen. Example:
     * {"type":"raster","name":"n","title":"t"} yields style file "zendelix", not preselected, pro
     * feature -1, available offline, zoom 0 to 20, no override and an empty raster list.
     */
    @JsonCreator
    public BaseMap(
            @JsonProperty("type") MapType type,
            @JsonProperty("name") String name,
            @JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle,
            @JsonProperty("styleFile") String styleFile,
            @JsonProperty("helpKey") String helpKey,
            @JsonProperty("iconUrl") String iconUrl,
            @JsonProperty("isPreselected") Boolean isPreselected,
            @JsonProperty("attributions") List<AttributionEntry> attributions,
            @JsonProperty("raster") ObjectNode raster,
            @JsonProperty("proFeature") Integer proFeature,
            @JsonProperty("payFeature") String payFeature,
            @JsonProperty("sources") List<Source> sources,
            @JsonProperty("styles") List<BaseMapStyle> styles,
            @JsonProperty("overlays") List<BaseMapOverlay> overlays,
            @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
            @JsonProperty("minZoom") Integer minZoom,
            @JsonProperty("maxZoom") Integer maxZoom,
            @JsonProperty("mapRoyalties") List<MapRoyalty> mapRoyalties,
            @JsonProperty("allowOfflineDownloadOverride") Boolean allowOfflineDownloadOverride)
    {
        this.mType = type;
        this.mName = name;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mIconUrl = iconUrl;
        // A missing style file falls back to "zendelix", so isValid never fails on this field
        // for parsed input.
        this.mStyleFile = (styleFile != null ? styleFile : "zendelix");
        this.mHelpKey = helpKey;
        this.mIsPreselected = (isPreselected != null ? isPreselected : false);
        this.mAttributions = CollectionUtils.safeCopy(attributions);
        // The list is always created, so getRaster returns an empty list for vector maps or when
        // no raster object is given, even if a vector map's JSON carries a raster block.
        this.mRaster = new ArrayList<>();
        if (raster != null && type == MapType.RASTER) {
            // path returns a missing node rather than null when rasterStack is absent, and
            // iterating that yields nothing, so a raster object without a stack leaves the list
            // empty. Each element is converted separately, and null results are dropped.
            for (JsonNode rasterNode : raster.path("rasterStack")) {
                MapRasterConfiguration rasterConfiguration = ObjectMappers.getSharedValidatingMapper().convertValue(rasterNode, MapRasterConfiguration.class);
                if (rasterConfiguration != null) {
                    this.mRaster.add(rasterConfiguration);
                }
            }
        }
        this.mProFeature = (proFeature != null ? proFeature : -1);
        this.mPayFeature = payFeature;
        this.mSources = CollectionUtils.safeCopy(sources);
        this.mStyles = CollectionUtils.safeCopy(styles);
        this.mOverlays = CollectionUtils.safeCopy(overlays);
        // Offline availability defaults to true, unlike the other boolean flags, which default to
        // false.
        this.mIsAvailableForOffline = (isAvailableForOffline != null ? isAvailableForOffline : true);
        this.mMinZoom = (minZoom != null ? minZoom : 0);
        this.mMaxZoom = (maxZoom != null ? maxZoom : 20);
        this.mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
        this.mAllowOfflineDownloadOverride = (allowOfflineDownloadOverride != null ? allowOfflineDownloadOverride : false);
    }

    /**
     * Jackson does not detect a boolean method without an is or get prefix as a getter, so this
     * annotation is what puts the flag into serialized output under the key the constructor reads.
     */
    @JsonProperty("allowOfflineDownloadOverride")
    public boolean allowOfflineDownloadOverride()
    {
        return mAllowOfflineDownloadOverride;
    }

    public List<AttributionEntry> getAttributions()
    {
        return mAttributions;
    }

    public String getHelpKey()
    {
        return mHelpKey;
    }

    public String getIconUrl()
    {
        return mIconUrl;
    }

    public List<MapRoyalty> getMapRoyalties()
    {
        return mMapRoyalties;
    }

    public MapType getMapType()
    {
        return mType;
    }

    public int getMaxZoom()
    {
        return mMaxZoom;
    }

    public int getMinZoom()
    {
        return mMinZoom;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Linear scan that compares enum constants by identity and returns the first overlay in list
     * order with the given name, or null when none matches.
     */
    public BaseMapOverlay getOverlayWithName(BaseMapOverlay.Name overlayName)
    {
        for (BaseMapOverlay overlay : getOverlays()) {
            if (overlay.getOverlayName() == overlayName) {
                return overlay;
            }
        }
        return null;
    }

    public List<BaseMapOverlay> getOverlays()
    {
        return mOverlays;
    }

    public String getPayFeature()
    {
        return mPayFeature;
    }

    /**
     * Returns <code>-1</code> when no pro feature level is set.
     */
    public int getProFeature()
    {
        return mProFeature;
    }

    public List<MapRasterConfiguration> getRaster()
    {
        return mRaster;
    }

    public List<Source> getSources()
    {
        return mSources;
    }

    public String getStyleFile()
    {
        return mStyleFile;
    }

    /**
     * Same scan over the styles list; if several styles share a name, only the first is ever
     * returned.
     */
    public BaseMapStyle getStyleWithName(BaseMapStyle.Name styleName)
    {
        for (BaseMapStyle style : getStyles()) {
            if (style.getStyleName() == styleName) {
                return style;
            }
        }
        return null;
    }

    public List<BaseMapStyle> getStyles()
    {
        return mStyles;
    }

    public String getSubtitle()
    {
        return mSubtitle;
    }

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * The explicit name keeps the "is" prefix; otherwise Jackson would derive
     * "availableForOffline" from this getter, which would not match the constructor's
     * "isAvailableForOffline" parameter.
     */
    @JsonProperty("isAvailableForOffline")
    public boolean isAvailableForOffline()
    {
        return mIsAvailableForOffline;
    }

    @JsonProperty("isPreselected")
    public boolean isPreselected()
    {
        return mIsPreselected;
    }

}
