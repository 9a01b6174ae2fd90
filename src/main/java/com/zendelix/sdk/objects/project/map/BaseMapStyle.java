/*
 * Models one style variant of a base map parsed from JSON. The constructor defaults absent
 * properties, using SUMMER for the name and FALLBACK_PRO_FEATURE_LEVEL for the pro level, and
 * converts the rasterStack entries of raster styles through the shared validating mapper. A style
 * can also carry its own overlays, which getSpecificOverlayWithName searches by raw name value.
 * BaseMap finds a style by Name through getStyleWithName, and BaseMapOverlay uses Name values to
 * list the styles it applies to.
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

public class BaseMapStyle implements Validatable {

    /**
     * Raw values equal the JSON names, so a constant can be turned back into the string it was
     * parsed from.
     */
    public enum Name {
        @JsonProperty("raster")
        RASTER("raster"),
        @JsonProperty("summer")
        SUMMER("summer"),
        @JsonProperty("winter")
        WINTER("winter"),
        @JsonProperty("hybrid")
        HYBRID("hybrid"),
        @JsonProperty("topo")
        TOPO("topo"),
        @JsonProperty("kompass_topo")
        KOMPASS_TOPO("kompass_topo"),
        @JsonProperty("kompass_touristic")
        KOMPASS_TOURISTIC("kompass_touristic"),
        @JsonProperty("weather")
        WEATHER("weather");

        /**
         * The original raw value.
         */
        public final String mRawValue;

        Name(String rawValue)
        {
            this.mRawValue = rawValue;
        }

        /**
         * Case-sensitive linear scan: "kompass_topo" gives KOMPASS_TOPO, while "Kompass_Topo" or
         * null give null.
         */
        public static Name from(String rawValue)
        {
            for (Name type : Name.values()) {
                if (type.mRawValue.equals(rawValue)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * MapType declares only VECTOR and RASTER, so the middle clause holds whenever type is
     * non-null. The name check cannot fail for parsed objects, because the constructor defaults
     * the name to SUMMER.
     */
    @Override
    public boolean isValid()
    {
        return mType != null &&
                (mType == BaseMap.MapType.VECTOR || mType == BaseMap.MapType.RASTER) &&
                mName != null;
    }

    /**
     * Read by the constructor when proFeature is absent; because the field is not final, each
     * object takes whatever value it holds at its construction time.
     */
    public static int FALLBACK_PRO_FEATURE_LEVEL = -1;

    private final BaseMap.MapType mType;
    private final Name mName;
    private final String mTitle;
    private final String mSubtitle;
    private final String mHelpKey;
    private final String mStyleFile;
    private final String mIconUrl;
    private final boolean mIsPreselected;
    private final List<AttributionEntry> mAttributions;
    private final int mProFeature;
    private final boolean mIsAvailableForOffline;
    private final List<MapRasterConfiguration> mRaster;
    private final List<MapRoyalty> mMapRoyalties;
    private final boolean mAllowOfflineDownloadOverride;
    private final List<BaseMapOverlay> mSpecificOverlays;

    /**
     * Unlike BaseMap, styleFile has no default here and stays null when absent.
     */
    @JsonCreator
    public BaseMapStyle(
            @JsonProperty("type") BaseMap.MapType type,
            @JsonProperty("name") Name name,
            @JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle,
            @JsonProperty("helpKey") String helpKey,
            @JsonProperty("styleFile") String styleFile,
            @JsonProperty("iconUrl") String iconUrl,
            @JsonProperty("isPreselected") Boolean isPreselected,
            @JsonProperty("attributions") List<AttributionEntry> attributions,
            @JsonProperty("proFeature") Integer proFeature,
            @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
            @JsonProperty("raster") ObjectNode raster,
            @JsonProperty("mapRoyalties") List<MapRoyalty> mapRoyalties,
            @JsonProperty("specificOverlays") List<BaseMapOverlay> specificOverlays,
            @JsonProperty("allowOfflineDownloadOverride") Boolean allowOfflineDownloadOverride)

    {
        this.mType = type;
        // A missing name becomes SUMMER, so two unnamed styles in one map both report SUMMER, and
        // BaseMap.getStyleWithName returns only the first of them.
        this.mName = (name != null ? name : Name.SUMMER);
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mHelpKey = helpKey;
        this.mStyleFile = styleFile;
        this.mIconUrl = iconUrl;
        this.mIsPreselected = (isPreselected != null ? isPreselected : false);
        this.mAttributions = CollectionUtils.safeCopy(attributions);
        // For example, JSON without proFeature yields -1 as long as the static fallback is
        // unchanged.
        this.mProFeature = (proFeature != null ? proFeature : FALLBACK_PRO_FEATURE_LEVEL);
        // Offline availability defaults to true, and unlike in overlays, no type forces it off.
        this.mIsAvailableForOffline = (isAvailableForOffline != null ? isAvailableForOffline : true);
        // The list is always non-null. It is filled only for RASTER styles whose JSON has a raster
        // object, and path turns an absent rasterStack into an empty iteration rather than a null.
        this.mRaster = new ArrayList<>();
        if (raster != null && type == BaseMap.MapType.RASTER) {
            for (JsonNode rasterNode : raster.path("rasterStack")) {
                MapRasterConfiguration rasterConfiguration = ObjectMappers.getSharedValidatingMapper().convertValue(rasterNode, MapRasterConfiguration.class);
                if (rasterConfiguration != null) {
                    this.mRaster.add(rasterConfiguration);
                }
            }
        }
        this.mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
        this.mAllowOfflineDownloadOverride = (allowOfflineDownloadOverride != null ? allowOfflineDownloadOverride : false);
        // Overlays that belong to this style only; getSpecificOverlayWithName searches them.
        this.mSpecificOverlays = CollectionUtils.safeCopy(specificOverlays);
    }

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

    public BaseMap.MapType getMapType()
    {
        return mType;
    }

    /**
     * Returns {@link #FALLBACK_PRO_FEATURE_LEVEL} when no pro feature level is set.
     */
    public int getProFeature()
    {
        return mProFeature;
    }

    public List<MapRasterConfiguration> getRaster()
    {
        return mRaster;
    }

    /**
     * Compares raw string values rather than constants and returns the first match in list order,
     * or null. overlayName must be non-null, and every listed overlay must have a name, or the
     * dereference throws NullPointerException.
     */
    public BaseMapOverlay getSpecificOverlayWithName(BaseMapOverlay.Name overlayName)
    {
        for (BaseMapOverlay overlay : getSpecificOverlays()) {
            if (overlay.getOverlayName().mRawValue.equals(overlayName.mRawValue)) {
                return overlay;
            }
        }
        return null;
    }

    public List<BaseMapOverlay> getSpecificOverlays()
    {
        return mSpecificOverlays;
    }

    public String getStyleFile()
    {
        return mStyleFile;
    }

    public Name getStyleName()
    {
        return mName;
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
     * Named explicitly so that the serialized key keeps the "is" prefix and matches the
     * constructor parameter.
     */
    @JsonProperty("isAvailableForOffline")
    public boolean isAvailableForOffline()
    {
        return mIsAvailableForOffline;
    }

    /**
     * Same reason as above: without the annotation, Jackson would serialize this getter as
     * "preselected" instead of "isPreselected".
     */
    @JsonProperty("isPreselected")
    public boolean isPreselected()
    {
        return mIsPreselected;
    }

}
