/*
 * Models one overlay entry parsed from JSON. The creator constructor fills defaults for absent
 * properties, converts the rasterStack entries of raster overlays through the shared validating
 * mapper, and fixes the base map style names the overlay is offered on and active by default on.
 * Those two style lists drive isAvailableOnMapStyle and isDefaultActiveOnMapStyle, which callers
 * query per style name. BaseMap and BaseMapStyle hold lists of these objects and find them by the
 * Name enum. All fields are final, and isValid requires only a type and a name.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseMapOverlay implements Validatable {

    /**
     * Only type and name are checked; both pass through the constructor without defaults, so an
     * entry missing either is still built but reported invalid.
     */
    @Override
    public boolean isValid()
    {
        return mType != null && mName != null;
    }

    /**
     * Each constant's raw value equals its JSON name, which lets from map a stored string back to
     * the constant. Raw values do not always follow the constant name: "athm" is
     * AVALANCHE_TERRAIN_HAZARD_MAP, and "exolabs" is EXOLABS_SNOWDEPTH, which is distinct from
     * "exolabs_snow".
     */
    public enum Name {
        @JsonProperty("alerts")
        ALERTS("alerts"),
        @JsonProperty("avalancheInfo")
        AVALANCHE_INFO("avalancheInfo"),
        @JsonProperty("athm")
        AVALANCHE_TERRAIN_HAZARD_MAP("athm"),
        @JsonProperty("buddy_beacon")
        BUDDY_BEACON("buddy_beacon"),
        @JsonProperty("contour")
        CONTOUR("contour"),
        @JsonProperty("cycling")
        CYCLING("cycling"),
        @JsonProperty("exolabs_snow")
        EXOLABS_SNOW("exolabs_snow"),
        @JsonProperty("exolabs")
        EXOLABS_SNOWDEPTH("exolabs"),
        @JsonProperty("hiking")
        HIKING("hiking"),
        @JsonProperty("horse")
        HORSE("horse"),
        @JsonProperty("images")
        IMAGES("images"),
        @JsonProperty("mtb")
        MTB("mtb"),
        @JsonProperty("public_transport")
        PUBLIC_TRANSPORT("public_transport"),
        @JsonProperty("shading")
        SHADING("shading"),
        @JsonProperty("slope")
        SLOPE("slope"),
        @JsonProperty("webcams")
        WEBCAM("webcams"),
        @JsonProperty("winter_alpine")
        WINTER_ALPINE("winter_alpine"),
        @JsonProperty("slope_avk")
        SLOPE_AVK("slope_avk"),
        @JsonProperty("terrain_aspect")
        TERRAIN_ASPECT("terrain_aspect"),
        @JsonProperty("mtb_avk")
        MTB_AVK("mtb_avk"),
        ;

        /**
         * The original raw value.
         */
        public final String mRawValue;

        Name(String rawValue)
        {
            this.mRawValue = rawValue;
        }

        /**
         * Linear scan over all constants using a case-sensitive equals. For example, "webcams"
         * gives WEBCAM, while "webcam", "Webcams" or null give null, since equals against null is
         * false.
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
     * PROGRAMMATIC overlays are never available offline, whatever the JSON says, and only RASTER
     * overlays get raster configurations.
     */
    public enum Type {
        @JsonProperty("vector")
        VECTOR("vector"),
        @JsonProperty("raster")
        RASTER("raster"),
        @JsonProperty("programmatic")
        PROGRAMMATIC("programmatic");

        /**
         * The original raw value.
         */
        public final String mRawValue;

        Type(String rawValue)
        {
            this.mRawValue = rawValue;
        }
    }

    private final Type mType;
    private final List<Property> mProperties;
    private final Name mName;
    private final String mTitle;
    private final String mSubtitle;
    private final String mIconUrl;
    private final String mHelpKey;
    private final boolean mWithLegend;
    /**
     * Style names this overlay may appear on; this holds every style name when the JSON omits the
     * list.
     */
    private final List<BaseMapStyle.Name> mAvailableForStyles;
    private final List<BaseMapStyle.Name> mPreselectedForStyles;
    private final List<AttributionEntry> mAttributions;
    private final List<MapRasterConfiguration> mRaster;
    private final boolean mIsChangeable;
    private final boolean mIsInteractive;
    private final boolean mIsActivity;
    private final boolean mIsAvailableForOffline;
    private final int mMinZoom;
    private final int mMaxZoom;
    private final int mProFeature;
    private final boolean mAllowOfflineDownloadOverride;
    private final String mUrlTemplate;

    /**
     * Jackson passes null for absent properties, and the boxed parameters let each default apply
     * only when the key is missing, not when it is explicitly false or zero.
     */
    @JsonCreator
    public BaseMapOverlay(@JsonProperty("type") Type type,
                          @JsonProperty("properties") List<Property> properties,
                          @JsonProperty("name") Name name,
                          @JsonProperty("title") String title,
                          @JsonProperty("subtitle") String subtitle,
                          @JsonProperty("iconUrl") String iconUrl,
                          @JsonProperty("helpKey") String helpKey,
                          @JsonProperty("withLegend") Boolean withLegend,
                          @JsonProperty("urlTemplate") String urlTemplate,
                          @JsonProperty("availableForStyles") List<BaseMapStyle.Name> availableForStyles,
                          @JsonProperty("preselectedForStyles") List<BaseMapStyle.Name> preselectedForStyles,
                          @JsonProperty("raster") ObjectNode raster,
                          @JsonProperty("attributions") List<AttributionEntry> attributions,
                          @JsonProperty("isChangeable") Boolean isChangeable,
                          @JsonProperty("isInteractive") Boolean isInteractive,
                          @JsonProperty("isActivity") Boolean isActivity,
                          @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
                          @JsonProperty("proFeature") Integer proFeature,
                          @JsonProperty("minZoom") Integer minZoom,
                          @JsonProperty("maxZoom") Integer maxZoom,
                          @JsonProperty("allowOfflineDownloadOverride") Boolean allowOfflineDownloadOverride)
    {
        this.mType = type;
        this.mProperties = CollectionUtils.safeCopy(properties);
        this.mName = name;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mIconUrl = iconUrl;
        this.mHelpKey = helpKey;
        this.mWithLegend = (withLegend != null ? withLegend : false);
        // An absent list means the overlay is available on every style, but an explicit empty list
        // means it is available on none. Arrays.asList returns a fixed-size list, so this default
        // cannot grow or shrink through the getter.
        this.mAvailableForStyles = (availableForStyles != null)
                ? CollectionUtils.safeCopy(availableForStyles)
                : Arrays.asList(BaseMapStyle.Name.values());
        // An absent preselection list means the overlay starts inactive on every style.
        this.mPreselectedForStyles = (preselectedForStyles != null)
                ? CollectionUtils.safeCopy(preselectedForStyles)
                : new ArrayList<>();
        this.mAttributions = CollectionUtils.safeCopy(attributions);
        // The list is always non-null and stays empty unless the type is RASTER and a raster
        // object is present; null conversion results are skipped.
        this.mRaster = new ArrayList<>();
        if (raster != null && type == Type.RASTER) {
            // path yields a missing node rather than null when rasterStack is absent, and
            // iterating that node yields no elements.
            for (JsonNode rasterNode : raster.path("rasterStack")) {
                MapRasterConfiguration rasterConfiguration = ObjectMappers.getSharedValidatingMapper().convertValue(rasterNode, MapRasterConfiguration.class);
                if (rasterConfiguration != null) {
                    this.mRaster.add(rasterConfiguration);
                }
            }
        }
        // Among the interaction flags, only isChangeable defaults to true; isInteractive and
        // isActivity default to false.
        this.mIsChangeable = (isChangeable != null ? isChangeable : true);
        this.mIsInteractive = (isInteractive != null ? isInteractive : false);
        this.mIsActivity = (isActivity != null ? isActivity : false);
        // An absent value means available, but a programmatic type always forces false. True with
        // PROGRAMMATIC gives false, null with VECTOR gives true, and false with any type gives
        // false. A null type counts as not programmatic.
        this.mIsAvailableForOffline = ((isAvailableForOffline == null || isAvailableForOffline) && type != Type.PROGRAMMATIC);
        this.mMinZoom = (minZoom != null ? minZoom : 0);
        this.mMaxZoom = (maxZoom != null ? maxZoom : 20);
        // Set to -1 when absent, the same fallback BaseMap uses.
        this.mProFeature = (proFeature != null ? proFeature : -1);
        this.mAllowOfflineDownloadOverride = (allowOfflineDownloadOverride != null ? allowOfflineDownloadOverride : false);
        this.mUrlTemplate = urlTemplate;
    }

    /**
     * The explicit name is needed because Jackson does not detect a boolean method without an is
     * or get prefix as a getter.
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

    public List<BaseMapStyle.Name> getAvailableForStyles()
    {
        return mAvailableForStyles;
    }

    public String getHelpKey()
    {
        return mHelpKey;
    }

    public String getIconUrl()
    {
        return mIconUrl;
    }

    public int getMaxZoom()
    {
        return mMaxZoom;
    }

    public int getMinZoom()
    {
        return mMinZoom;
    }

    public Name getOverlayName()
    {
        return mName;
    }

    public Type getOverlayType()
    {
        return mType;
    }

    public List<BaseMapStyle.Name> getPreselectedForStyles()
    {
        return mPreselectedForStyles;
    }

    public int getProFeature()
    {
        return mProFeature;
    }

    public List<Property> getProperties()
    {
        return mProperties;
    }

    public List<MapRasterConfiguration> getRaster()
    {
        return mRaster;
    }

    public String getSubtitle()
    {
        return mSubtitle;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getUrlTemplate()
    {
        return mUrlTemplate;
    }

    @JsonProperty("isActivity")
    public boolean isActivity()
    {
        return mIsActivity;
    }

    /**
     * Reports the value computed in the constructor, so a programmatic overlay serializes as false
     * even if its JSON said true.
     */
    @JsonProperty("isAvailableForOffline")
    public boolean isAvailableForOffline()
    {
        return mIsAvailableForOffline;
    }

    /**
     * A null style returns false. With the default list, any non-null style returns true; with
     * JSON ["summer"], WINTER returns false.
     */
    public boolean isAvailableOnMapStyle(BaseMapStyle.Name mapStyle)
    {
        if (mapStyle == null) {
            return false;
        }
        return getAvailableForStyles().contains(mapStyle);
    }

    @JsonProperty("isChangeable")
    public boolean isChangeable()
    {
        return mIsChangeable;
    }

    /**
     * A null style returns false; with the default empty preselection list, every style returns
     * false.
     */
    public boolean isDefaultActiveOnMapStyle(BaseMapStyle.Name mapStyle)
    {
        if (mapStyle == null) {
            return false;
        }
        return getPreselectedForStyles().contains(mapStyle);
    }

    @JsonProperty("isInteractive")
    public boolean isInteractive()
    {
        return mIsInteractive;
    }

    @JsonIgnore
    public boolean isWeather()
    {
        return mName == Name.EXOLABS_SNOWDEPTH;
    }

    /**
     * Serialized under "withLegend", the same key the constructor reads.
     */
    @JsonProperty("withLegend")
    public boolean isWithLegend()
    {
        return mWithLegend;
    }

}
