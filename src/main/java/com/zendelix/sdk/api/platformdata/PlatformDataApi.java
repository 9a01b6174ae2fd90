/*
 * Builds OkHttp requests for platform-wide reference data, such as countries, tags, knowledge
 * pages, snow depth and coordinate conversion, and wraps each one as a BaseRequest. Each public
 * method without caching options passes null or tuned defaults to its overload. The overload
 * builds a Request through a private create helper that appends segments under "platform" to the
 * base URI. It then pairs that Request with a Jackson TypeReference naming the answer wrapper and
 * element type, plus caching options, and hands all three to createBaseRequest. Many list
 * endpoints route their options through the private getDefaultCachingOptions, which fills in
 * defaults and tags them with the class name and path. The nested answer classes map each
 * endpoint's JSON list key, plus "errors", onto ContentsAnswer.
 */
package com.zendelix.sdk.api.platformdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;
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
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

/**
 * Provides access to data from the platform api.
 */
public class PlatformDataApi extends BaseApi implements PlatformDataModule {

	public PlatformDataApi(OABase oaBase, Configuration configuration) {
		super(oaBase, configuration);
	}

	/**
	 * Baseline caching for this API: data may be served up to 14 days stale (14 × 86,400 =
	 * 1,209,600 seconds, well within int range) and refreshed in the background. Several methods
	 * start from this value and adjust it with newBuilder().
	 */
	@Override
	public CachingOptions getDefaultCachingOptions() {
		return CachingOptions.builder()
			.maxStale((int) TimeUnit.DAYS.toSeconds(14))
			.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
			.build();
	}

	@Override
	public String iconFontIconUrl(IconFontIconQuery iconFontIconQuery) {
		// The URL is the base URI plus the segments platform/iconfont; the query object then
		// contributes its own query parameters.
		UriBuilder uriBuilder = getBaseUriBuilder(false).appendPath("platform").appendPath("iconfont");
		// The result of appendAsParams is reassigned, so the returned builder, not the original,
		// is the one that gets built.
		uriBuilder = iconFontIconQuery.appendAsParams(uriBuilder);

		String uri = uriBuilder.build();
		// Returns null when the builder produces no URI; otherwise the built string is passed
		// through.
		return uri != null ? uri.toString() : null;
	}

	/**
	 * This and the following no-argument overloads pass null caching options, so the real defaults
	 * are chosen in the matching overload.
	 */
	@Override
	public BaseRequest<List<CoordinateGrid>> loadCoordinateGrids() {
		return loadCoordinateGrids(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadCountries() {
		return loadCountries(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadCountryCodes() {
		return loadCountryCodes(null);
	}

	@Override
	public BaseRequest<ElevationProfileModeConfig> loadElevationProfileConfig(ElevationProfileMode.Name name) {
		// Starts from the 14-day background-update defaults and also allows stale data to be
		// returned before failing. The two-argument overload passes these options on unchanged,
		// without adding a tag.
		CachingOptions staleElevationProfileConfigOptions = getDefaultCachingOptions().newBuilder()
			.allowStaleDataBeforeFailing(true)
			.build();
		return loadElevationProfileConfig(name, staleElevationProfileConfigOptions);
	}

	@Override
	public BaseRequest<List<ElevationProfileMode>> loadElevationProfileModes(String category) {
		return loadElevationProfileModes(category, null);
	}

	@Override
	public BaseRequest<List<CategoryTree>> loadFavoredSports() {
		return loadFavoredSports(null);
	}

	@Override
	public BaseRequest<List<MediaValue>> loadFlightVideoAudios() {
		return loadFlightVideoAudios(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadFootings() {
		return loadFootings(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadImageLicenses() {
		return loadImageLicenses(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadLanguages() {
		return loadLanguages(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadMountings() {
		return loadMountings(null);
	}

	@Override
	public BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications() {
		return loadOutdoorQualifications(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadPoles() {
		return loadPoles(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadReachabilities() {
		return loadReachabilities(null);
	}

	@Override
	public BaseRequest<List<ResolvableView>> loadResolvableViews(String categoryId) {
		return loadResolvableViews(categoryId, null);
	}

	@Override
	public BaseRequest<GeoJsonFeatureCollection> loadSnowDepth(GeoJsonFeatureCollection geoJson) {
		// Keeps the default background-update policy but cuts the stale limit to 3,600 seconds
		// (one hour).
		CachingOptions cachingOptions = getDefaultCachingOptions().newBuilder()
			.maxStale((int) TimeUnit.HOURS.toSeconds(1))
			.build();
		return loadSnowDepth(geoJson, cachingOptions);
	}

	@Override
	public BaseRequest<List<TagGroup>> loadTags(String categoryId) {
		return loadTags(categoryId, null);
	}

	@Override
	public BaseRequest<List<TeamActivityDuration>> loadTeamActivityDurations() {
		return loadTeamActivityDurations(null);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadTouristicWays() {
		return loadTouristicWays(null);
	}

	@Override
	public BaseRequest<List<TrackStatsCategory>> loadTrackStatsCategories() {
		return loadTrackStatsCategories(null);
	}

	@Override
	public BaseRequest<List<ValueHelpText>> loadValueHelpTexts(ValueHelpTextType type) {
		return loadValueHelpTexts(type, null);
	}

	@Override
	public BaseRequest<List<WaypointIcon>> loadWaypointIcons() {
		return loadWaypointIcons(null);
	}

	@Override
	public BaseRequest<KnowledgePage> lookupKnowledgePage(String pageId) {
		return lookupKnowledgePage(pageId, null);
	}

	@Override
	public BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(String pageId) {
		return lookupKnowledgePageSnippet(pageId, null);
	}

	@Override
	public BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(List<String> pageIds) {
		return lookupKnowledgePageSnippets(pageIds, null);
	}

	@Override
	public BaseRequest<List<KnowledgePage>> lookupKnowledgePages(List<String> pageIds) {
		return lookupKnowledgePages(pageIds, null);
	}

	@Override
	public BaseRequest<List<CoordinatesItem>> reverseGeocode(ApiLocation location) {
		return reverseGeocode(location, null);
	}

	/**
	 * Null options are replaced by getDefaultCachingOptions(); given options are copied through
	 * newBuilder(), so the caller's object is left as it is and only the copy gets the tag.
	 */
	private CachingOptions getDefaultCachingOptions(CachingOptions cachingOptions, String path) {
		CachingOptions given = (cachingOptions != null ? cachingOptions : getDefaultCachingOptions());
		// The tag is the runtime class name, a colon and the path. For countries on this class it
		// reads "com.zendelix.sdk.api.platformdata.PlatformDataApi:countries". A subclass gets its
		// own class name in the tag, because getClass() is used.
		String tag = getClass().getName().concat(":").concat(path);
		return given.newBuilder().tag(tag).build();
	}

	/**
	 * Builds platform/<path>/<raw type value>, for example
	 * platform/valueHelpText/AvalancheProblems. A null type throws NullPointerException when
	 * mRawValue is read.
	 */
	private Request createPlatformRequestForValueHelpTexts(String path, ValueHelpTextType type) {
		return createHttpGet(getBaseUriBuilder(false).appendPath("platform").appendPath(path).appendPath(type.mRawValue));
	}
	/**
	 * Rejects a null category before any URL is built. The request is
	 * platform/data/resolvableViews?category=<id>.
	 */
	private Request createResolvableViewsRequest(String category) {
		if (category == null) {
			throw new IllegalArgumentException("CategoryId must not be null");
		}

		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("data")
			.appendPath("resolvableViews")
			.appendQueryParameter("category", category);
		return createHttpGet(uriBuilder);
	}

	/**
	 * Sends the GeoJSON text as the body of an HTTP POST, not a GET. The path segment is appended
	 * as one string containing a slash.
	 */
	private Request createSnowDepthRequest(String geoJsonString) {
		if (geoJsonString == null) {
			throw new IllegalArgumentException("geoJsonString must not be null");
		}

		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("exolabs/snowdepth");
		return createHttpPost(uriBuilder, geoJsonString);
	}
	private Request createTagsRequest(String category) {
		if (category == null) {
			throw new IllegalArgumentException("CategoryId must not be null");
		}

		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("data")
			.appendPath("tags")
			.appendQueryParameter("category", category);
		return createHttpGet(uriBuilder);
	}

	/**
	 * All page ids are joined with commas into one path segment. For example, ["a", "b"] gives
	 * platform/knowledgepage/lookup/a,b. The display option's raw value goes into the "display"
	 * query parameter.
	 */
	private Request createLookupKnowledgesPageRequest(List<String> pageIds, DisplayOption displayOption) {
		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("knowledgepage")
			.appendPath("lookup")
			.appendPath(UriBuilder.joinTokens(",", pageIds))
			.appendQueryParameter("display", displayOption.getRawValue());
		return createHttpGet(uriBuilder);
	}

	/**
	 * Latitude and longitude are sent as Double.toString text, for example 47.5 becomes "47.5".
	 * The flag is sent as "true" or "false", so the same endpoint can also return reverse-geocoded
	 * data.
	 */
	private Request createConvertCoordinateRequest(
		double latitude, double longitude, boolean reverseGeocode) {
		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("coordinates")
			.appendPath("convert")
			.appendQueryParameter("lat", Double.toString(latitude))
			.appendQueryParameter("lng", Double.toString(longitude))
			.appendQueryParameter("reverseGeocode", Boolean.toString(reverseGeocode));
		return createHttpGet(uriBuilder);
	}

	/**
	 * Uses the coordinates/reverse endpoint, which takes only lat and lng. convertCoordinate uses
	 * coordinates/convert with an explicit reverseGeocode flag.
	 */
	private Request createReverseGeocodeRequest(double lat, double lng) {
		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("coordinates")
			.appendPath("reverse")
			.appendQueryParameter("lat", Double.toString(lat))
			.appendQueryParameter("lng", Double.toString(lng));
		return createHttpGet(uriBuilder);
	}

	/**
	 * Each constant is both the last URL segment under platform/data (or platform/map for the
	 * elpro paths) and the path part of the cache tag, so the two cannot drift apart.
	 */
	private static final String PATH_COORDINATE_GRIDS = "coordinateGrids";
	private static final String PATH_COUNTRIES = "countries";
	private static final String PATH_COUNTRY_CODES = "countryCodes";
	private static final String PATH_ELPRO_MODE = "elpro/mode";
	private static final String PATH_ELPRO_MODES = "elpro/modes";
	private static final String PATH_FAVORED_SPORTS = "favoredSports";
	private static final String PATH_FLIGHT_VIDEO_AUDIO = "flightVideoAudios";
	private static final String PATH_FOOTINGS = "footings";
	private static final String PATH_IMAGE_LICENSES = "imageLicenses";
	private static final String PATH_LANGUAGES = "languages";
	private static final String PATH_MOUNTINGS = "mountings";
	private static final String PATH_OUTDOOR_QUALIFICATIONS = "outdoorQualifications";
	private static final String PATH_POLES = "poles";
	private static final String PATH_REACHABILITIES = "reachabilities";
	private static final String PATH_RESOLVABLE_VIEWS = "resolvableViews";
	private static final String PATH_TAGS = "tags";
	private static final String PATH_TEAM_ACTIVITY_DURATIONS = "teamactivityDurations";
	private static final String PATH_TOURISTIC_WAYS = "touristicWays";
	private static final String PATH_TRACK_STATS_CATEGORIES = "trackStatsCategories";
	private static final String PATH_VALUE_HELP_TEXTS = "valueHelpText";
	private static final String PATH_WAYPOINT_ICONS = "waypointIcons";
	private static final String PATH_SNOWDEPTH = "exolabs/snowdepth";

	/**
	 * Typical tagged list endpoint: a GET on platform/data/coordinateGrids, deserialized through
	 * CoordinateGridAnswer. The options are defaulted and tagged per path.
	 */
	@Override
	public BaseRequest<List<CoordinateGrid>> loadCoordinateGrids(CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_COORDINATE_GRIDS),
			new TypeReference<Response<CoordinateGridAnswer, CoordinateGrid>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_COORDINATE_GRIDS)
		);
	}

	/**
	 * Countries, country codes and the other plain lookup lists share loadPlatformDataObjects,
	 * because their answers all deserialize through ObjectAnswer.
	 */
	@Override
	public BaseRequest<List<PlatformDataObject>> loadCountries(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_COUNTRIES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadCountryCodes(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_COUNTRY_CODES, cachingOptions);
	}

	/**
	 * Builds a list request and then reduces it to one result. The caching options go to
	 * createBaseRequest exactly as given, with no defaulting or tagging here. name.mRawValue is
	 * read before any check, so a null name fails with NullPointerException.
	 */
	@Override
	public BaseRequest<ElevationProfileModeConfig> loadElevationProfileConfig(ElevationProfileMode.Name name, CachingOptions cachingOptions) {
		BaseRequest<List<ElevationProfileModeConfig>> answerRequest = createBaseRequest(
			createElevationProfileConfigRequest(name.mRawValue),
			new TypeReference<Response<ContentsAnswer<ElevationProfileModeConfig>, ElevationProfileModeConfig>>() {
			},
			cachingOptions
		);

		// createSingleResultRequest turns the list-typed request into one yielding a single
		// ElevationProfileModeConfig.
		return RequestFactory.createSingleResultRequest(answerRequest);
	}

	/**
	 * The category goes into the catid query parameter. The options are passed as given, and the
	 * single-argument overload supplies null.
	 */
	@Override
	public BaseRequest<List<ElevationProfileMode>> loadElevationProfileModes(String category, CachingOptions cachingOptions) {
		return createBaseRequest(
			createElevationProfileModesRequest(category),
			new TypeReference<Response<ContentsAnswer<ElevationProfileMode>, ElevationProfileMode>>() {
			},
			cachingOptions
		);
	}

	@Override
	public BaseRequest<List<CategoryTree>> loadFavoredSports(CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_FAVORED_SPORTS),
			new TypeReference<Response<FavoredSportsAnswer, CategoryTree>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_FAVORED_SPORTS)
		);
	}

	@Override
	public BaseRequest<List<MediaValue>> loadFlightVideoAudios(CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_FLIGHT_VIDEO_AUDIO),
			new TypeReference<Response<FlightVideoAudioAnswer, MediaValue>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_FLIGHT_VIDEO_AUDIO)
		);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadFootings(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_FOOTINGS, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadImageLicenses(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_IMAGE_LICENSES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadLanguages(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_LANGUAGES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadMountings(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_MOUNTINGS, cachingOptions);
	}

	@Override
	public BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications(CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_OUTDOOR_QUALIFICATIONS),
			new TypeReference<Response<OutdoorQualificationsAnswer, OutdoorQualificationCountry>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_OUTDOOR_QUALIFICATIONS)
		);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadPoles(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_POLES, cachingOptions);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadReachabilities(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_REACHABILITIES, cachingOptions);
	}

	/**
	 * The cache tag includes the category id, so each category is tagged separately. For example,
	 * id "42" gives "...PlatformDataApi:resolvableViews:42". A null id throws in
	 * createResolvableViewsRequest before the tag is built, because arguments are evaluated left
	 * to right.
	 */
	@Override
	public BaseRequest<List<ResolvableView>> loadResolvableViews(String categoryId, CachingOptions cachingOptions) {
		return createBaseRequest(
			createResolvableViewsRequest(categoryId),
			new TypeReference<Response<ResolvableViewsAnswer, ResolvableView>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_RESOLVABLE_VIEWS + ":" + categoryId)

		);
	}

	/**
	 * Serializes the feature collection with asJson(), posts it, and reduces the list answer to
	 * one GeoJsonFeatureCollection. A null geoJson fails on the asJson() call, before the null
	 * check in createSnowDepthRequest.
	 */
	@Override
	public BaseRequest<GeoJsonFeatureCollection> loadSnowDepth(GeoJsonFeatureCollection geoJson, CachingOptions cachingOptions) {
		BaseRequest<List<GeoJsonFeatureCollection>> answerRequest = createBaseRequest(
			createSnowDepthRequest(geoJson.asJson()),
			new TypeReference<Response<ContentsAnswer<GeoJsonFeatureCollection>, GeoJsonFeatureCollection>>() {
			},
			cachingOptions
		);

		return RequestFactory.createSingleResultRequest(answerRequest);
	}

	/**
	 * Like resolvable views, the tag is per category, for example "...PlatformDataApi:tags:42". A
	 * null id throws IllegalArgumentException first.
	 */
	@Override
	public BaseRequest<List<TagGroup>> loadTags(String categoryId, CachingOptions cachingOptions) {
		return createBaseRequest(
			createTagsRequest(categoryId),
			new TypeReference<Response<TagsAnswer, TagGroup>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_TAGS + ":" + categoryId)
		);
	}

	@Override
	public BaseRequest<List<TeamActivityDuration>> loadTeamActivityDurations(CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_TEAM_ACTIVITY_DURATIONS),
			new TypeReference<Response<TeamActivityDurationAnswer, TeamActivityDuration>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_TEAM_ACTIVITY_DURATIONS)
		);
	}

	@Override
	public BaseRequest<List<PlatformDataObject>> loadTouristicWays(CachingOptions cachingOptions) {
		return loadPlatformDataObjects(PATH_TOURISTIC_WAYS, cachingOptions);
	}

	@Override
	public BaseRequest<List<TrackStatsCategory>> loadTrackStatsCategories(CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_TRACK_STATS_CATEGORIES),
			new TypeReference<Response<TrackStatsCategoriesAnswer, TrackStatsCategory>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_TRACK_STATS_CATEGORIES)
		);
	}

	/**
	 * Does not use the tagging helper. It defaults the options itself and builds a tag from the
	 * text type and the configured locale's language.
	 */
	@Override
	public BaseRequest<List<ValueHelpText>> loadValueHelpTexts(ValueHelpTextType type, CachingOptions cachingOptions) {
		if (cachingOptions == null) {
			cachingOptions = getDefaultCachingOptions();
		}

		// For AVALANCHE_PROBLEMS, when the locale yields the language "de", the tag is
		// "AvalancheProblems.json-de". Different types or languages therefore always get different
		// tags.
		String tag = type.mRawValue.concat(".json-")
			.concat(getLanguageFromLocale(getConfiguration().getLocale()));

		return createBaseRequest(
			createPlatformRequestForValueHelpTexts(PATH_VALUE_HELP_TEXTS, type),
			new TypeReference<Response<ContentsAnswer<ValueHelpText>, ValueHelpText>>() {
			},
			cachingOptions.newBuilder()
				.tag(tag)
				.build()
		);
	}

	@Override
	public BaseRequest<List<WaypointIcon>> loadWaypointIcons(CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(PATH_WAYPOINT_ICONS),
			new TypeReference<Response<WaypointIconsAnswer, WaypointIcon>>() {
			},
			getDefaultCachingOptions(cachingOptions, PATH_WAYPOINT_ICONS)
		);
	}

	/**
	 * Wraps the single id in a list, reuses the multi-page lookup with VERBOSE display, and
	 * reduces the result to one KnowledgePage.
	 */
	@Override
	public BaseRequest<KnowledgePage> lookupKnowledgePage(String pageId, CachingOptions cachingOptions) {
		return RequestFactory.createSingleResultRequest(lookupKnowledgePages(CollectionUtils.wrap(pageId), cachingOptions));
	}

	/**
	 * Same pattern as lookupKnowledgePage, but it goes through the snippet lookup, so the SNIPPET
	 * display option is used.
	 */
	@Override
	public BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(String pageId, CachingOptions cachingOptions) {
		return RequestFactory.createSingleResultRequest(lookupKnowledgePageSnippets(
			CollectionUtils.wrap(pageId), cachingOptions));
	}

	/**
	 * With null options, a shorter 86,400-second (one-day) stale window with background updates
	 * applies instead of the 14-day class default. No tag is added, and given options are used as
	 * they are.
	 */
	@Override
	public BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(List<String> pageIds, CachingOptions cachingOptions) {
		if (cachingOptions == null) {
			cachingOptions = CachingOptions.builder()
				.maxStale((int) TimeUnit.DAYS.toSeconds(1))
				.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
				.build();
		}

		return createBaseRequest(
			createLookupKnowledgesPageRequest(pageIds, DisplayOption.SNIPPET),
			new TypeReference<Response<KnowledgePagesAnswer<KnowledgePageSnippet>, KnowledgePageSnippet>>() {
			},
			cachingOptions
		);
	}

	/**
	 * Mirrors lookupKnowledgePageSnippets, including the one-day default, but requests VERBOSE
	 * display and deserializes full KnowledgePage objects.
	 */
	@Override
	public BaseRequest<List<KnowledgePage>> lookupKnowledgePages(List<String> pageIds, CachingOptions cachingOptions) {
		if (cachingOptions == null) {
			cachingOptions = CachingOptions.builder()
				.maxStale((int) TimeUnit.DAYS.toSeconds(1))
				.policy(CachingOptions.Policy.UPDATE_BACKGROUND)
				.build();
		}
		return createBaseRequest(
			createLookupKnowledgesPageRequest(pageIds, DisplayOption.VERBOSE),
			new TypeReference<Response<KnowledgePagesAnswer<KnowledgePage>, KnowledgePage>>() {
			},
			cachingOptions
		);
	}

	/**
	 * A null location fails with NullPointerException when its coordinates are read. The caching
	 * options are passed through untouched.
	 */
	@Override
	public BaseRequest<List<CoordinatesItem>> reverseGeocode(ApiLocation location, CachingOptions cachingOptions) {
		return createBaseRequest(
			createReverseGeocodeRequest(location.getLatitude(), location.getLongitude()),
			new TypeReference<Response<ContentsAnswer<CoordinatesItem>, CoordinatesItem>>() {
			},
			cachingOptions
		);
	}

	/**
	 * These overloads chain toward the four-argument form. A missing flag becomes false and
	 * missing options become null.
	 */
	@Override
	public BaseRequest<List<CoordinatesItem>> convertCoordinate(ApiLocation location) {
		return convertCoordinate(location, false);
	}

	@Override
	public BaseRequest<List<CoordinatesItem>> convertCoordinate(ApiLocation location, CachingOptions cachingOptions) {
		return convertCoordinate(location, false, cachingOptions);
	}

	@Override
	public BaseRequest<List<CoordinatesItem>> convertCoordinate(ApiLocation location, boolean reverseGeocode) {
		return convertCoordinate(location, reverseGeocode, null);
	}

	/**
	 * Shares the CoordinatesItem answer shape with reverseGeocode but calls the convert endpoint.
	 */
	@Override
	public BaseRequest<List<CoordinatesItem>> convertCoordinate(ApiLocation location, boolean reverseGeocode, CachingOptions cachingOptions) {
		return createBaseRequest(
			createConvertCoordinateRequest(location.getLatitude(), location.getLongitude(), reverseGeocode),
			new TypeReference<Response<ContentsAnswer<CoordinatesItem>, CoordinatesItem>>() {
			},
			cachingOptions
		);
	}

	/**
	 * Shared by every endpoint whose answer is an ObjectAnswer. The type string serves as the URL
	 * segment under platform/data and as the cache-tag path.
	 */
	private BaseRequest<List<PlatformDataObject>> loadPlatformDataObjects(String type, CachingOptions cachingOptions) {
		return createBaseRequest(
			createPlatformDataRequest(type),
			new TypeReference<Response<ObjectAnswer, PlatformDataObject>>() {
			},
			getDefaultCachingOptions(cachingOptions, type)
		);
	}

	/**
	 * The caller passes name.mRawValue, so this check catches a null raw value. The URL is
	 * platform/map/elpro/mode/<name>.
	 */
	private Request createElevationProfileConfigRequest(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name must not be null");
		}

		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("map")
			.appendPath(PATH_ELPRO_MODE)
			.appendPath(name);

		return createHttpGet(uriBuilder);
	}

	/**
	 * The category is required. The URL is platform/map/elpro/modes?catid=<category>, with the
	 * query parameter added on the builder after the path chain.
	 */
	private Request createElevationProfileModesRequest(String category) {
		if (category == null) {
			throw new IllegalArgumentException("Category must not be null");
		}

		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("map")
			.appendPath(PATH_ELPRO_MODES);
		uriBuilder.appendQueryParameter("catid", category);

		return createHttpGet(uriBuilder);
	}

	/**
	 * Common GET URL for plain data lists: platform/data/<path>.
	 */
	private Request createPlatformDataRequest(String path) {
		UriBuilder uriBuilder = getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("data")
			.appendPath(path);

		return createHttpGet(uriBuilder);
	}

	/**
	 * Valid value help text types.
	 */
	public enum ValueHelpTextType {
		/**
		 * Each constant's raw value is used both as the last URL segment and as the start of the
		 * cache tag in loadValueHelpTexts.
		 */
		AVALANCHE_PROBLEMS("AvalancheProblems"),
		PRO_FEATURES("ProFeatures");

		/**
		 * Public and final, so callers can read the wire value directly; it is fixed per constant.
		 */
		public final String mRawValue;

		ValueHelpTextType(String s) {
			this.mRawValue = s;
		}
	}

	/**
	 * Jackson builds this answer through its Builder. The "resolvableViews" key fills the list and
	 * "errors" fills the error list, and both go to ContentsAnswer on build().
	 */
	@JsonDeserialize(builder = ResolvableViewsAnswer.Builder.class)
	public static class ResolvableViewsAnswer extends ContentsAnswer<ResolvableView> {

		private ResolvableViewsAnswer(Builder builder) {
			super(builder.mResolvableViews, builder.mErrors);
		}

		public static class Builder {
			private List<Error> mErrors;
			private List<ResolvableView> mResolvableViews;

			@JsonProperty("errors")
			public Builder errors(List<Error> errors) {
				mErrors = errors;
				return this;
			}

			@JsonProperty("resolvableViews")
			public Builder resolvableViews(List<ResolvableView> resolvableViews) {
				mResolvableViews = resolvableViews;
				return this;
			}

			public ResolvableViewsAnswer build() {
				return new ResolvableViewsAnswer(this);
			}
		}
	}

	/**
	 * One answer type serves many endpoints. Every list-key setter writes the same mObjects field,
	 * so whichever key the response carries becomes the content list. If a response held two such
	 * keys, the one read last would replace the other.
	 */
	@JsonDeserialize(builder = ObjectAnswer.Builder.class)
	public static class ObjectAnswer extends ContentsAnswer<PlatformDataObject> {

		private ObjectAnswer(Builder builder) {
			super(builder.mObjects, builder.mErrors);
		}

		public static class Builder {
			private List<Error> mErrors;
			private List<PlatformDataObject> mObjects;

			@JsonProperty("countries")
			public Builder countries(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			@JsonProperty("countryCodes")
			public Builder countryCodes(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			@JsonProperty("errors")
			public Builder errors(List<Error> errors) {
				mErrors = errors;
				return this;
			}

			@JsonProperty("footings")
			public Builder footings(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			@JsonProperty("imageLicenses")
			public Builder imageLicenses(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			@JsonProperty("languages")
			public Builder languages(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			@JsonProperty("mountings")
			public Builder mountings(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			@JsonProperty("poles")
			public Builder poles(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			@JsonProperty("reachabilities")
			public Builder reachabilities(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			@JsonProperty("touristicWays")
			public Builder touristicWays(List<PlatformDataObject> objects) {
				mObjects = objects;
				return this;
			}

			public ObjectAnswer build() {
				return new ObjectAnswer(this);
			}
		}
	}

	/**
	 * Maps the "teamactivityDurations" key, spelled with a lowercase "a" like
	 * PATH_TEAM_ACTIVITY_DURATIONS, plus "errors", onto ContentsAnswer.
	 */
	public static class TeamActivityDurationAnswer extends ContentsAnswer<TeamActivityDuration> {

		@JsonCreator
		public TeamActivityDurationAnswer(
			@JsonProperty("teamactivityDurations") List<TeamActivityDuration> teamActivityDurations,
			@JsonProperty("errors") List<Error> errors) {
			super(teamActivityDurations, errors);
		}

	}

	public static class TrackStatsCategoriesAnswer extends ContentsAnswer<TrackStatsCategory> {

		@JsonCreator
		public TrackStatsCategoriesAnswer(
			@JsonProperty("trackStatsCategories") List<TrackStatsCategory> trackStatsCategories,
			@JsonProperty("errors") List<Error> errors) {
			super(trackStatsCategories, errors);
		}

	}

	public static class FlightVideoAudioAnswer extends ContentsAnswer<MediaValue> {

		@JsonCreator
		public FlightVideoAudioAnswer(
			@JsonProperty("flightVideoAudios") List<MediaValue> flightVideoAudios,
			@JsonProperty("errors") List<Error> errors) {
			super(flightVideoAudios, errors);
		}

	}

	public static class OutdoorQualificationsAnswer extends ContentsAnswer<OutdoorQualificationCountry> {

		@JsonCreator
		public OutdoorQualificationsAnswer(
			@JsonProperty("outdoorQualifications") List<OutdoorQualificationCountry> outdoorQualifications,
			@JsonProperty("errors") List<Error> errors) {
			super(outdoorQualifications, errors);
		}

	}

	public static class FavoredSportsAnswer extends ContentsAnswer<CategoryTree> {

		@JsonCreator
		public FavoredSportsAnswer(
			@JsonProperty("favoredSports") List<CategoryTree> favoredSports,
			@JsonProperty("errors") List<Error> errors) {
			super(favoredSports, errors);
		}

	}

	/**
	 * Maps the "coordinateGrids" key and "errors" onto ContentsAnswer through the annotated
	 * constructor. The other single-constructor answers follow the same pattern with their own
	 * keys.
	 */
	public static class CoordinateGridAnswer extends ContentsAnswer<CoordinateGrid> {

		@JsonCreator
		public CoordinateGridAnswer(
			@JsonProperty("coordinateGrids") List<CoordinateGrid> coordinateGrids,
			@JsonProperty("errors") List<Error> errors) {
			super(coordinateGrids, errors);
		}

	}

	public static class WaypointIconsAnswer extends ContentsAnswer<WaypointIcon> {

		@JsonCreator
		public WaypointIconsAnswer(
			@JsonProperty("waypointIcons") List<WaypointIcon> waypointIcons,
			@JsonProperty("errors") List<Error> errors) {
			super(waypointIcons, errors);
		}

	}

	public static class TagsAnswer extends ContentsAnswer<TagGroup> {

		public TagsAnswer(
			@JsonProperty("tags") List<TagGroup> tags,
			@JsonProperty("errors") List<Error> errors) {
			super(tags, errors);
		}
	}

	/**
	 * Generic over the element type, so one class reads the "pages" key as snippets or as full
	 * pages. The TypeReference in each lookup method fixes T, and the bound lets both
	 * KnowledgePageSnippet and KnowledgePage be used.
	 */
	public static class KnowledgePagesAnswer<T extends KnowledgePageSnippet> extends ContentsAnswer<T> {

		@JsonCreator
		public KnowledgePagesAnswer(
			@JsonProperty("pages") List<T> knowledgePages,
			@JsonProperty("errors") List<Error> errors) {
			super(knowledgePages, errors);
		}
	}

}
