package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A {@link MapConfiguration} is the configuration object that will contain basic
 * project map properties and a list of available base maps.
 */
@SuppressWarnings("unused")
public class MapConfiguration implements ApiResponse<MapConfiguration>, Validatable
{
    private final String mMapboxAccessToken;
    private final String mFallbackLanguageCode;
    private final BoundingBox mBounds;
    private final MapCenter mCenter;
    private final List<BaseMap> mMaps;
    private final List<PayFeature> mPayFeatures;
    private final Set<String> mMapRoyaltyCandidates;

    @JsonCreator
    public MapConfiguration(
            @JsonProperty("mapboxAccessToken") String mapboxAccessToken,
            @JsonProperty("fallbackLanguageCode") String fallbackLanguageCode,
            @JsonProperty("maxBounds") BoundingBox bounds,
            @JsonProperty("center") MapCenter center,
            @JsonProperty("maps") List<BaseMap> maps,
            @JsonProperty("payFeatures") List<PayFeature> payFeatures,
            @JsonProperty("mapRoyaltyCandidates") Set<String> mapRoyaltyCandidates)
    {
        this.mMapboxAccessToken = mapboxAccessToken;
        this.mFallbackLanguageCode = fallbackLanguageCode;
        // Missing bounds fall back to a world box clipped at latitude 85 instead of 90, so the box
        // stays finite; longitude still covers the full range from -180 to 180.
        this.mBounds = bounds != null ? bounds : BoundingBox.builder()
                .southWest(new ApiLocation(-85, -180))
                .northEast(new ApiLocation(85, 180))
                .build();
        this.mCenter = center;
        // The list and set fields go through safeCopy, so later changes to the caller's
        // collections do not reach this object.
        this.mMaps = CollectionUtils.safeCopy(maps);
        this.mPayFeatures = CollectionUtils.safeCopy(payFeatures);
        this.mMapRoyaltyCandidates = CollectionUtils.safeCopy(mapRoyaltyCandidates);
    }

    /**
     * @return A valid instance of {@link BoundingBox} representing the
     *         project bounds. If the configured bounds are invalid then the bounding box
     *         will describe the whole world.
     */
    public BoundingBox getBounds()
    {
        // Bounds may be present but still fail isValid; in that case the same world box is
        // returned instead, so callers always get a usable box.
        return mBounds != null && mBounds.isValid() ? mBounds : new BoundingBox(-85, -180, 85, 180);
    }

    /**
     * @return The center zoom level provided in the configuration.
     */
    public int getCenterZoom()
    {
        // Without a center in the configuration, zoom level 11 is used as the default.
        return mCenter != null ? mCenter.getZoom() : 11;
    }

    /**
     * @return A valid language code.
     */
    public String getFallbackLanguageCode()
    {
        return (mFallbackLanguageCode == null) ? "en" : mFallbackLanguageCode;
    }

    /**
     * @return The map royalty candidates declared in the configuration.
     */
    public Set<String> getMapRoyaltyCandidates()
    {
        return mMapRoyaltyCandidates;
    }

    /**
     * @return The Mapbox access token provided in the configuration.
     */
    public String getMapboxAccessToken()
    {
        return mMapboxAccessToken;
    }

    /**
     * @return Available base maps declared in the configuration.
     */
    public List<BaseMap> getMaps()
    {
        return mMaps;
    }

    /**
     * @return This {@link MapConfiguration} as a list.
     */
    @Override
    public List<MapConfiguration> getOrNull()
    {
        List<MapConfiguration> result = new ArrayList<>();
        result.add(this);
        return result;
    }

    /**
     * @return The {@link PayFeature} with the given id or null.
     */
    public PayFeature getPayFeatureForId(String id)
    {
        if (id == null) {
            return null;
        }

        // This loops over getPayFeatures, so a pay feature with a null id would throw here; the
        // first match in list order wins.
        for (PayFeature payFeature : this.getPayFeatures()) {
            if (payFeature.getId().equals(id)) {
                return payFeature;
            }
        }

        return null;
    }

    /**
     * @return Pay features declared in the configuration.
     */
    public List<PayFeature> getPayFeatures()
    {
        return mPayFeatures;
    }

    /**
     * A {@link MapConfiguration} is valid when it contains at least one map definition.
     *
     * @return <code>true</code> if this {@link MapConfiguration} is valid, otherwise <code>false</code>
     */
    @Override
    public boolean isValid()
    {
        // This relies on safeCopy giving back a non-null list for missing "maps" input; if it
        // returned null, this check would throw.
        return !mMaps.isEmpty();
    }

    /**
     * Never fails.
     *
     * @return null
     */
    @Override
    public Throwable exceptionOrNull()
    {
        return null;
    }
}
