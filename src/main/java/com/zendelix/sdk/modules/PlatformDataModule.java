package com.zendelix.sdk.modules;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.api.platformdata.PlatformDataApi;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.ElevationProfileMode;
import com.zendelix.sdk.objects.ooi.ElevationProfileModeConfig;
import com.zendelix.sdk.objects.ooi.MediaValue;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.TeamActivityDuration;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.platformdata.CoordinateGrid;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.objects.platformdata.ResolvableView;
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory;
import com.zendelix.sdk.objects.platformdata.ValueHelpText;

import java.util.List;

/**
 * Meta and platform data module.
 */
public interface PlatformDataModule extends BaseModule {

    /**
     * <p>
     * Converts given {@link ApiLocation} to {@link CoordinatesItem}s via the backend.
     *
     * @param coordinates The coordinates to convert
     * @return {@link CoordinatesItem} list
     */
    BaseRequest<List<CoordinatesItem>> convertCoordinate(@NonNull ApiLocation coordinates);

    /**
     * @see #convertCoordinate(ApiLocation)
     */
    BaseRequest<List<CoordinatesItem>> convertCoordinate(@NonNull ApiLocation coordinates,
                                                         @Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Converts given {@link ApiLocation} to {@link CoordinatesItem}s via the backend.
     *
     * @param coordinates The coordinates to convert
     * @param returnElevation If true, return the elevation
     * @return {@link CoordinatesItem} list
     * @see #convertCoordinate(ApiLocation, boolean, CachingOptions)
     */
    BaseRequest<List<CoordinatesItem>> convertCoordinate(@NonNull ApiLocation coordinates,
                                                         boolean returnElevation);

    /**
     * @see #convertCoordinate(ApiLocation, boolean)
     */
    BaseRequest<List<CoordinatesItem>> convertCoordinate(@NonNull ApiLocation coordinates,
                                                         boolean returnElevation,
                                                         @Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Reverse geocodes given {@link ApiLocation} to {@link CoordinatesItem}s via the backend.
     *
     * @param coordinates The coordinates to reverse geocode
     * @return {@link CoordinatesItem} list
     */
    BaseRequest<List<CoordinatesItem>> reverseGeocode(@NonNull ApiLocation coordinates);

    /**
     * @see #reverseGeocode(ApiLocation)
     */
    BaseRequest<List<CoordinatesItem>> reverseGeocode(@NonNull ApiLocation coordinates,
                                                      @Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Generates urls for the icon font image service.
     *
     * @param query The icon query
     * @return The icon font image url from the given arguments
     */
    String iconFontIconUrl(@NonNull IconFontIconQuery query);


    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain country codes.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadCountryCodes();

    /**
     * @see #loadCountryCodes()
     */
    BaseRequest<List<PlatformDataObject>> loadCountryCodes(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain countries.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadCountries();

    /**
     * @see #loadCountries()
     */
    BaseRequest<List<PlatformDataObject>> loadCountries(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain languages.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadLanguages();

    /**
     * @see #loadLanguages()
     */
    BaseRequest<List<PlatformDataObject>> loadLanguages(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain footings.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadFootings();

    /**
     * @see #loadFootings()
     */
    BaseRequest<List<PlatformDataObject>> loadFootings(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain mountings.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadMountings();

    /**
     * @see #loadMountings()
     */
    BaseRequest<List<PlatformDataObject>> loadMountings(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain poles.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadPoles();

    /**
     * @see #loadPoles()
     */
    BaseRequest<List<PlatformDataObject>> loadPoles(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain reachabilities.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadReachabilities();

    /**
     * @see #loadReachabilities()
     */
    BaseRequest<List<PlatformDataObject>> loadReachabilities(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain touristic ways.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadTouristicWays();

    /**
     * @see #loadTouristicWays()
     */
    BaseRequest<List<PlatformDataObject>> loadTouristicWays(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link PlatformDataObject}s which contain image licenses.
     *
     * @return {@link PlatformDataObject} list
     */
    BaseRequest<List<PlatformDataObject>> loadImageLicenses();

    /**
     * @see #loadImageLicenses()
     */
    BaseRequest<List<PlatformDataObject>> loadImageLicenses(@Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link TagGroup}s which contain the available tags.
     *
     * @param language The language to load the platform data for
     * @return {@link TagGroup} list
     */
    BaseRequest<List<TagGroup>> loadTags(@Nullable String language);

    /**
     * @see #loadTags(String)
     */
    BaseRequest<List<TagGroup>> loadTags(@Nullable String language,
                                         @Nullable CachingOptions cachingOptions);

    /**
     * <p>
     * Returns a list of {@link WaypointIcon}s which are possible to use with waypoints.
     *
     * @return {@link WaypointIcon} list
     */
    BaseRequest<List<WaypointIcon>> loadWaypointIcons();

    /**
     * @see #loadWaypointIcons()
     */
    BaseRequest<List<WaypointIcon>> loadWaypointIcons(@Nullable CachingOptions cachingOptions);


    /**
     * Loads all available coordinate grids available via the platform data api.
     *
     * @return {@link CoordinateGrid} list
     */
    BaseRequest<List<CoordinateGrid>> loadCoordinateGrids();

    /**
     * @see #loadCoordinateGrids()
     */
    BaseRequest<List<CoordinateGrid>> loadCoordinateGrids(@Nullable CachingOptions cachingOptions);

    /**
     * Loads all available track-stats categories available via the platform data api.
     *
     * @return {@link TrackStatsCategory} list
     */
    BaseRequest<List<TrackStatsCategory>> loadTrackStatsCategories();

    /**
     * Loads all available track-stats categories available via the platform data api.
     *
     * @return {@link TrackStatsCategory} list
     */
    BaseRequest<List<TrackStatsCategory>> loadTrackStatsCategories(@Nullable CachingOptions cachingOptions);

    /**
     * Loads resolvable view keys for given language code from the backend
     *
     * @param languageCode The language code
     * @return List of view keys
     */
    BaseRequest<List<ResolvableView>> loadResolvableViews(@Nullable String languageCode);

    /**
     * @see #loadResolvableViews(String)
     */
    BaseRequest<List<ResolvableView>> loadResolvableViews(@Nullable String languageCode,
                                                          @Nullable CachingOptions cachingOptions);

    /**
     * Loads the outdoor qualifications per country.
     *
     * @return {@link OutdoorQualificationCountry} list
     */
    BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications();

    /**
     * @see #loadOutdoorQualifications()
     */
    BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications(@Nullable CachingOptions cachingOptions);

    /**
     * Loads all available flight video audios available via the platform data api.
     *
     * @return {@link MediaValue} list
     */
    BaseRequest<List<MediaValue>> loadFlightVideoAudios();

    /**
     * Loads all available flight video audios available via the platform data api.
     *
     * @return {@link MediaValue} list
     * @see #loadFlightVideoAudios()
     */
    BaseRequest<List<MediaValue>> loadFlightVideoAudios(@Nullable CachingOptions cachingOptions);

    /**
     * Loads all default favored sports from the backend.
     *
     * @return {@link com.zendelix.sdk.objects.category.CategoryTree} list
     */
    BaseRequest<List<CategoryTree>> loadFavoredSports();

    /**
     * Loads all default favored sports from the backend.
     *
     * @return {@link com.zendelix.sdk.objects.category.CategoryTree} list
     * @see #loadFavoredSports()
     */
    BaseRequest<List<CategoryTree>> loadFavoredSports(@Nullable CachingOptions cachingOptions);

    /**
     * Loads snow-depth data for the provided {@link GeoJsonFeatureCollection}.
     */
    BaseRequest<GeoJsonFeatureCollection> loadSnowDepth(@NonNull GeoJsonFeatureCollection geoJsonFeatureCollection);

    /**
     * @see #loadSnowDepth(GeoJsonFeatureCollection)
     */
    BaseRequest<GeoJsonFeatureCollection> loadSnowDepth(@NonNull GeoJsonFeatureCollection geoJsonFeatureCollection,
                                                        @Nullable CachingOptions cachingOptions);


    /**
     * <p>
     * Returns a {@link KnowledgePage} based on the specified pageId.
     *
     * @param pageId identification for specified {@link KnowledgePage}
     * @return {@link KnowledgePage}
     */
    BaseRequest<KnowledgePage> lookupKnowledgePage(@NonNull String pageId);

    /**
     * @see #lookupKnowledgePage(String)
     */
    BaseRequest<KnowledgePage> lookupKnowledgePage(@NonNull String pageId,
                                                   @Nullable CachingOptions cachingOptions);


    /**
     * <p>
     * Returns a {@link KnowledgePageSnippet} based on the specified pageId.
     *
     * @param pageId identification for specified {@link KnowledgePageSnippet}
     * @return {@link KnowledgePageSnippet}
     */
    BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(@NonNull String pageId);

    /**
     * @see #lookupKnowledgePageSnippet(String)
     */
    BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(
            @NonNull String pageId,
            @Nullable CachingOptions cachingOptions);


    /**
     * <p>
     * Returns a list of {@link KnowledgePage} based on the specified list of pageIds.
     *
     * @param pageIds list of identifications for specified pages
     * @return Multiple {@link KnowledgePage} in a list
     */
    BaseRequest<List<KnowledgePage>> lookupKnowledgePages(@NonNull List<String> pageIds);

    /**
     * @see #lookupKnowledgePages(List)
     */
    BaseRequest<List<KnowledgePage>> lookupKnowledgePages(@NonNull List<String> pageIds,
                                                          @Nullable CachingOptions cachingOptions);


    /**
     * <p>
     * Returns a list of {@link KnowledgePageSnippet} based on the specified list of pageIds.
     *
     * @param pageIds list of identifications for specified pages
     * @return Multiple {@link KnowledgePageSnippet} in a list
     */
    BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(@NonNull List<String> pageIds);

    /**
     * @see #lookupKnowledgePageSnippets(List)
     */
    BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(
            @NonNull List<String> pageIds,
            @Nullable CachingOptions cachingOptions);


    /**
     * <p>
     * Returns a list of {@link TeamActivityDuration}s which are possible to use with team activities.
     *
     * @return {@link TeamActivityDuration} list
     */
    BaseRequest<List<TeamActivityDuration>> loadTeamActivityDurations();

    /**
     * @see #loadTeamActivityDurations()
     */
    BaseRequest<List<TeamActivityDuration>> loadTeamActivityDurations(@Nullable CachingOptions cachingOptions);


    /**
     * <p>
     * Returns a list of {@link ValueHelpText}s for the given {@link PlatformDataApi.ValueHelpTextType}.
     *
     * @param type The {@link PlatformDataApi.ValueHelpTextType} to load the platform data for
     * @return {@link ValueHelpText} list
     */
    BaseRequest<List<ValueHelpText>> loadValueHelpTexts(
            @Nullable PlatformDataApi.ValueHelpTextType type);

    /**
     * @see #loadValueHelpTexts(PlatformDataApi.ValueHelpTextType)
     */
    BaseRequest<List<ValueHelpText>> loadValueHelpTexts(
            @Nullable PlatformDataApi.ValueHelpTextType type,
            @Nullable CachingOptions cachingOptions);

    /**
     * Returns elevation profile modes
     *
     * @param languageCode The language code
     * @return List of elevation profile modes
     */
    BaseRequest<List<ElevationProfileMode>> loadElevationProfileModes(@Nullable String languageCode);

    /**
     * @see #loadElevationProfileModes(String)
     */
    BaseRequest<List<ElevationProfileMode>> loadElevationProfileModes(@Nullable String languageCode,
                                                                      @Nullable CachingOptions cachingOptions);

    /**
     * Returns elevation profile config for given mode
     *
     * @param mode         Elevation profile mode
     * @return Elevation profile config
     */
    BaseRequest<ElevationProfileModeConfig> loadElevationProfileConfig(@Nullable ElevationProfileMode.Name mode);

    /**
     * @see #loadElevationProfileConfig(ElevationProfileMode.Name)
     */
    BaseRequest<ElevationProfileModeConfig> loadElevationProfileConfig(@Nullable ElevationProfileMode.Name mode,
                                                                       @Nullable CachingOptions cachingOptions);
}
