/*
 * Holds one map choice (base map, optional style, active overlays, languages, unit system) and
 * turns it into map sources, a style JSON and a local style URL. buildLocalUrl and buildQuery
 * encode the choice under a fixed prefix, and fromLocalUrl parses such a URL back by looking the
 * base map up through a LocationFix. collectSources builds raster, vector and satellite sources
 * from the base map, style and overlay raster configurations; getRoyaltyMap and toJsonBytes both
 * work from that source list. equals and hashCode use the same fields, and the hash also forms the
 * local URL's path, so changing those fields changes every URL built.
 */
package app.map2;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.MapRasterConfiguration;
import com.zendelix.sdk.objects.project.map.MapRoyalty;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.OAApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.HttpUrl;

import app.ui.fragments.Logger2;

import app.live.MapContentLiveData;

import app.evlanor.MapBackend;
import app.evlanor.DefaultMapBackend;

import app.shell.AppConfig;

import app.units.format.FormatterFactory;

import units.UnitSystem;

public class MapConfig {
    /**
     * Marks the URLs this class builds; fromLocalUrl returns null for any URL that does not start
     * with it.
     */
    final static private String LOCAL_URL_PREFIX = "https://local.mapstyle.example";

    /**
     * Query keys written by buildQuery; fromLocalUrl reads back only base map, style, overlays and
     * the two language codes.
     */
    final static private String QUERY_PARAM_BASE_MAP = "baseMapName";
    final static private String QUERY_PARAM_STYLE = "baseMapStyleName";
    final static private String QUERY_PARAM_OVERLAY = "overlays";
    final static private String QUERY_PARAM_LANGUAGE = "languageCode";
    final static private String QUERY_PARAM_FALLBACK_LANGUAGE = "fallbackLanguageCode";

    /**
     * Written by buildQuery so the same config yields distinct URLs per offline, dark and unit
     * mode, but not read back by fromLocalUrl.
     */
    final static private String QUERY_PARAM_OFFLINE = "offlineStyle";
    final static private String QUERY_PARAM_DARK = "darkStyle";
    final static private String QUERY_PARAM_UNIT_SYSTEM = "unitSystem";
    /**
     * May be null; getters such as getLayerMode and collectSources guard it, while equals,
     * hashCode, buildQuery, getAttributions, getStyleLocation and getTitle expect it to be set.
     */
    @Nullable
    public final BaseMap baseMap;
    @NonNull
    public final String languageCode;
    @NonNull
    public final String fallbackLanguageCode;
    /**
     * Read from string resources; replaces {project} in raster template URLs.
     */
    public final String projectId;
    /**
     * Passed to the satellite source that collectSources adds in hybrid layer mode.
     */
    @Nullable
    public final String mapboxToken;
    @Nullable
    public final BaseMapStyle style;
    /**
     * Active overlays; their order sets the order of overlay names in the query, in equals and in
     * the hash.
     */
    @NonNull
    public final List<BaseMapOverlay> overlays;
    @NonNull
    public final UnitSystem unitSystem;

    /**
     * Needs a Context only to read the project id and access token from string resources; the
     * other arguments are stored as given.
     */
    public MapConfig(
            @NonNull final Context context,
            @NonNull final String languageCode,
            @NonNull final String fallbackLanguageCode,
            @NonNull final UnitSystem unitSystem,
            @Nullable final BaseMap baseMap,
            @Nullable final BaseMapStyle style,
            @NonNull final List<BaseMapOverlay> overlays
    ) {
        this.projectId = context.getString(R.string.app__project_id);
        this.mapboxToken = context.getString(R.string.app__mapbox_access_token);

        this.baseMap = baseMap;
        this.style = style;
        this.overlays = CollectionUtils.safeCopy(overlays);
        this.languageCode = languageCode;
        this.unitSystem = unitSystem;
        this.fallbackLanguageCode = fallbackLanguageCode;
    }

    // removes query parameters and path segments with placeholders, except {x}, {y} and {z}
    public static String stripPlaceholders(final String urlTemplate) {
        // First pass drops query pairs whose value is a placeholder, e.g. "a/{z}?key={k}&x=1"
        // becomes "a/{z}&x=1", and a leading "&" left without "?" becomes "?", giving
        // "a/{z}?x=1"; last pass drops path segments like "/{v}" but keeps "/{x}",
        // "/{y}" and "/{z}".
        return urlTemplate
                .replaceAll("(?i)[?&]?\\w+=\\{\\w+\\}", "")
                .replaceFirst("^([^?&]*)&([^?]*)$", "$1?$2")
                .replaceAll("(?i)/(?!\\{[xyz]\\})\\{\\w+\\}", "");
    }

    /**
     * Expands each raster configuration into concrete template URLs, clamps its zoom range, and
     * gathers all resulting tile sources into one RasterSource at the given layer position. The
     * returned list always holds exactly one source, even when every configuration is skipped and
     * the tile source list is empty. A configuration that yields no template URLs is logged and
     * left out.
     */
    public static List<MapSource> buildRasterSources(
            String projectId,
            List<MapRasterConfiguration> rasterMaps,
            RasterSource.LayerPosition layerPosition,
            BaseMap baseMap
    ) {
        List<RasterSource.RasterTileSource> tileSources = new ArrayList<>();
        List<MapSource> res = new ArrayList<>();

        for (MapRasterConfiguration rasterConfiguration : rasterMaps) {
            // These zoom bounds start from the base map for each configuration; its override only
            // narrows them.
            int minZoomLevel = baseMap.getMinZoom();
            int maxZoomLevel = baseMap.getMaxZoom();
            String tileListUrl = rasterConfiguration.getTilelistUrl();
            // HttpUrl.parse returns null for a string it cannot parse, so such a tile list URL
            // skips registration and the tileList parameter, while the raw string is still passed
            // to createRasterSourceEntry.
            HttpUrl httpTileListUrl = tileListUrl != null ? HttpUrl.parse(tileListUrl) : null;
            if (httpTileListUrl != null) {
                // Registers the tile list under its URL with the configuration's name and bounds.
                TileListRegistry.register(
                        httpTileListUrl,
                        rasterConfiguration.getName(),
                        rasterConfiguration.getBounds()
                );
            }


            final List<String> templateUrls = new ArrayList<>();
            // every character of the subdomains string is one subdomain
            final String[] subDomainArray = rasterConfiguration.getSubdomains() != null
                    ? rasterConfiguration.getSubdomains().trim().split("")
                    : new String[]{"0"};

            final List<String> subDomains = new ArrayList<>(Arrays.asList(subDomainArray));
            // split("") can yield empty strings, for example a blank subdomains value gives one
            // empty string; these are dropped so no URL gets an empty subdomain.
            for (final Iterator<String> iter = subDomains.iterator(); iter.hasNext(); ) {
                if (iter.next().isEmpty()) {
                    iter.remove();
                }
            }
            CollectionUtils.removeNulls(subDomains);
            // The fallback "0" makes the loops below run at least once; templates without {s} are
            // unaffected by its value.
            if (subDomains.isEmpty()) {
                subDomains.add("0");
            }

            // Subdomain is the outer loop, so subdomains "ab" with templates T1 and T2 give T1
            // with a, T2 with a, T1 with b, T2 with b.
            for (String subDomain : subDomains) {
                for (String templateUrl : rasterConfiguration.getTemplateUrls()) {
                    // {project} and {s} are replaced before stripping, so stripPlaceholders never
                    // sees them; {x}, {y} and {z} survive for the tile loader.
                    String normalizedUrl = stripPlaceholders(
                            templateUrl.replace("{project}", projectId)
                                    .replace("{s}", subDomain)
                    );
                    if (httpTileListUrl != null) {
                        // Picks the separator from what stripping left, e.g. "t/{z}/{x}/{y}.png"
                        // with name "n" becomes "t/{z}/{x}/{y}.png?tileList=n"; the name is
                        // appended without encoding.
                        String separator = normalizedUrl.contains("?") ? "&" : "?";
                        normalizedUrl = normalizedUrl
                                .concat(separator)
                                .concat("tileList=")
                                .concat(rasterConfiguration.getName());
                    }
                    templateUrls.add(normalizedUrl);
                }
            }

            // An empty list means getTemplateUrls returned nothing for this configuration.
            if (!templateUrls.isEmpty()) {
                int minZoomOverride = rasterConfiguration.getMinZoom();
                int maxZoomOverride = rasterConfiguration.getMaxZoom();

                // Each override only narrows the range: base 0 to 18 with configuration 5 to 20
                // gives 5 to 18.
                if(minZoomOverride > minZoomLevel){
                    minZoomLevel = minZoomOverride;
                }

                if(maxZoomOverride < maxZoomLevel){
                    maxZoomLevel = maxZoomOverride;
                }

                RasterSource.RasterTileSource tileSource = MapSource.createRasterSourceEntry(
                        rasterConfiguration.getName(),
                        minZoomLevel,
                        maxZoomLevel,
                        templateUrls,
                        tileListUrl
                );
                tileSources.add(tileSource);

            } else {
                Logger2.log("BaseMap", "parseMapConfiguration: invalid raster map configuration in " + baseMap.getTitle());
            }

        }

        // All configurations share this single raster source and its layer position.
        MapSource rasterSource = MapSource.createRasterSource(layerPosition, tileSources);
        res.add(rasterSource);

        return res;
    }

    // turns a template url into a pattern matching the concrete tile urls
    public static String toTileUrlPattern(String templateUrl) {
        // Each remaining {x}, {y} or {z} becomes \d+, so ".../{z}/{x}/{y}/t.pbf" matches
        // ".../12/2170/1426/t.pbf"; other characters such as "." are left as they are and keep
        // their regex meaning.
        return stripPlaceholders(templateUrl).replaceAll("\\{[xyz]\\}", "\\\\d+");
    }

    /**
     * Merges all given sources into one VectorSource, so the list always has one element, even for
     * an empty input.
     */
    public static List<MapSource> buildVectorSources(List<BaseMap.Source> sources) {
        List<MapSource> res = new ArrayList<>();

        VectorSource source = MapSource.createVectorSource(MapSource.convertSources(sources));
        res.add(source);

        return res;
    }

    /**
     * Parses a URL built by buildLocalUrl back into a config. Returns null when the URL is null,
     * lacks the prefix, misses the language, fallback language or base map parameter, or names a
     * base map that locationFix cannot find. The hash in the path is not checked.
     */
    public static MapConfig fromLocalUrl(Context context, LocationFix locationFix, String url) {
        if (url == null || !url.startsWith(LOCAL_URL_PREFIX)) {
            return null;
        }

        Uri parsedUri = Uri.parse(url);
        String language = parsedUri.getQueryParameter(QUERY_PARAM_LANGUAGE);
        String fallbackLanguage = parsedUri.getQueryParameter(QUERY_PARAM_FALLBACK_LANGUAGE);
        String baseMapName = parsedUri.getQueryParameter(QUERY_PARAM_BASE_MAP);

        if (language == null || fallbackLanguage == null || baseMapName == null) {
            return null;
        }

        BaseMap baseMap = locationFix.findBaseMap(baseMapName);
        if (baseMap == null) {
            return null;
        }

        String baseMapStyleName = parsedUri.getQueryParameter(QUERY_PARAM_STYLE);
        String overlaysQuery = parsedUri.getQueryParameter(QUERY_PARAM_OVERLAY);
        // A missing overlays parameter gives an empty set, so no overlay is selected.
        final String[] overlayParts = overlaysQuery != null ? overlaysQuery.split(",") : new String[]{};
        final Set<String> overlays = new HashSet<>(Arrays.asList(overlayParts));

        // A missing style parameter is passed on as null; when no style matches, the config is
        // built without a style.
        BaseMapStyle style = baseMap.getStyleWithName(BaseMapStyle.Name.from(baseMapStyleName));

        List<BaseMapOverlay> parsedOverlays = new ArrayList<>();
        // Selected overlays follow the order of the base map's list and then the style's list, not
        // the order in the URL.
        for (BaseMapOverlay overlay : baseMap.getOverlays()) {
            if (overlays.contains(overlay.getOverlayName().mRawValue)) {
                parsedOverlays.add(overlay);
            }
        }
        if (style != null && style.getSpecificOverlays() != null) {
            for (BaseMapOverlay overlay : style.getSpecificOverlays()) {
                if (overlays.contains(overlay.getOverlayName().mRawValue)) {
                    parsedOverlays.add(overlay);
                }
            }
        }

        // The unit system comes from the current formatter for this context, not from the
        // unitSystem query parameter.
        return new MapConfig(
                context,
                language,
                fallbackLanguage,
                FormatterFactory.create(context).getDistanceUnitSystem(),
                baseMap,
                style,
                parsedOverlays
        );

    }

    /**
     * Includes vector sources from every part of collectSources, overlays included.
     */
    public List<VectorSource> getVectorSources() {
        List<VectorSource> vectorSources = new ArrayList<>();
        for (final MapSource source : getAllSources()) {
            if (source instanceof VectorSource) {
                vectorSources.add((VectorSource) source);
            }
        }
        return vectorSources;
    }

    /**
     * True when the base map and any style both allow offline use, or when the download override
     * applies; without a base map both parts are false.
     */
    public boolean isAvailableOffline() {
        BaseMap baseMap = getBaseMap();
        BaseMapStyle style = getStyle();
        return (baseMap != null && baseMap.isAvailableForOffline() && (style == null || style.isAvailableForOffline())) || isOfflineDownloadAllowed();
    }

    /**
     * True for a dark seasonal style or the HYBRID style.
     */
    public boolean usesHybridStyle(Context context) {
        return usesDarkStyle(context) || (this.getStyleName() == BaseMapStyle.Name.HYBRID);
    }

    /**
     * For a raster base map this is always true, since collectSources always adds one raster
     * source for it; for a vector base map it depends on style-specific overlay rasters and the
     * hybrid satellite source.
     */
    public boolean hasExtraSources() {
        return !getRasterSources(true).isEmpty()
                || !getSatelliteSources().isEmpty()
                ;
    }

    /**
     * Maps tile URL regex patterns, built with toTileUrlPattern, to the royalties shown for tiles
     * matching them. Vector sources take style royalties, else base map royalties; raster tile
     * sources are handled per tile source as below. Without a base map the map is empty.
     */
    public Map<String, List<MapRoyalty>> getRoyaltyMap() {

        Map<String, List<MapRoyalty>> result = new HashMap<>();

        BaseMap baseMap = getBaseMap();
        if (baseMap == null) {
            return result;
        }

        for (MapSource mapSource : getAllSources()) {
            if (mapSource.getSourceType() == MapSource.SourceType.VECTOR) {
                List<MapRoyalty> royalties = new ArrayList<>();

                if (style != null && style.getMapRoyalties() != null && !style.getMapRoyalties().isEmpty()) {
                    royalties.addAll(style.getMapRoyalties());
                } else if (baseMap.getMapRoyalties() != null && !baseMap.getMapRoyalties().isEmpty()) {
                    royalties.addAll(baseMap.getMapRoyalties());
                }

                // Layer names are joined with "_", so layers "a" and "b" give tile set id "a_b",
                // which is put into the fixed tile server template with \d+ for {z}, {x} and {y};
                // an empty id skips the source.
                final String tileSetId = UriBuilder.joinTokens("_", ((VectorSource) mapSource).getLayerNames());
                if (tileSetId.isEmpty()) {
                    continue;
                }
                final String baseUrl = "http://tileserver/map/v1/pbf/%s/{z}/{x}/{y}/t.pbf";
                final String templateUrl = String.format(Locale.ENGLISH, baseUrl, tileSetId);

                // A later source with the same pattern replaces an earlier entry.
                result.put(toTileUrlPattern(templateUrl), royalties);
            } else if (mapSource.getSourceType() == MapSource.SourceType.RASTER) {

                // royalties of the matching raster configuration come before those of the style and the base map
                for (RasterSource.RasterTileSource tileSource : ((RasterSource) mapSource).getSources()) {
                    List<String> templateUrls = tileSource.getTemplateUrls();

                    if(templateUrls == null || templateUrls.isEmpty()){
                        continue;
                    }

                    final List<MapRasterConfiguration> mapRasterConfigurations;

                    // Raster configurations are taken from the style when one exists, otherwise
                    // from the base map, matching where collectSources took the bottom raster
                    // layer from.
                    if (style != null) {
                        mapRasterConfigurations = style.getRaster();
                    } else {
                        mapRasterConfigurations = baseMap.getRaster();
                    }

                    List<MapRoyalty> sourceRoyalties = null;

                    final String tileSourceName = tileSource.getName();
                    if(tileSourceName != null && mapRasterConfigurations != null){
                        // The loop does not stop at a match, so the last configuration with this
                        // name and non-empty royalties wins.
                        for (MapRasterConfiguration currentRasterConfiguration : mapRasterConfigurations) {

                            if(currentRasterConfiguration == null || currentRasterConfiguration.getName() == null){
                                continue;
                            }

                            if (currentRasterConfiguration.getName().equals(tileSource.getName())
                                    && currentRasterConfiguration.getMapRoyalties() != null
                                    && !currentRasterConfiguration.getMapRoyalties().isEmpty()
                            ) {
                                sourceRoyalties = currentRasterConfiguration.getMapRoyalties();
                            }
                        }
                    }

                    // One list is shared by every pattern of this tile source.
                    final List<MapRoyalty> royalties = new ArrayList<>();

                    if (sourceRoyalties != null && !sourceRoyalties.isEmpty()) {
                        royalties.addAll(sourceRoyalties);
                    } else if (style != null && style.getMapRoyalties() != null && !style.getMapRoyalties().isEmpty()) {
                        royalties.addAll(style.getMapRoyalties());
                    } else if (baseMap.getMapRoyalties() != null && !baseMap.getMapRoyalties().isEmpty()) {
                        royalties.addAll(baseMap.getMapRoyalties());
                    }

                    // Each template URL of the tile source becomes its own key, so any of its
                    // subdomain variants finds the royalties.
                    for(String templateUrl: templateUrls) {
                        result.put(toTileUrlPattern(templateUrl), royalties);
                    }
                }
            }


        }

        return result;
    }

    public void onMapCreated(
            MapboxMap mapboxMap,
            Context context
    ) {
    }

    /**
     * Pushes the enabled state of each programmatic base map overlay into the app-wide
     * MapContentLiveData, enabled meaning it is among this config's active overlays. Nothing
     * happens when mapboxMap is null; the map is otherwise unused. Needs a base map.
     */
    public void syncOverlayPreferences(Application application, MapboxMap mapboxMap) {
        BaseMap baseMap = getBaseMap();
        if (mapboxMap != null) {
            for (BaseMapOverlay baseMapOverlay : baseMap.getOverlays()) {
                if (baseMapOverlay.getOverlayType() == BaseMapOverlay.Type.PROGRAMMATIC) {
                    boolean enabled = getOverlays().contains(baseMapOverlay);
                    // Only alerts, avalanche info, images and webcams have a setter; other
                    // programmatic overlay names are ignored.
                    switch (baseMapOverlay.getOverlayName()) {
                        case ALERTS:
                            MapContentLiveData.Companion.getInstance(application).setAlertsEnabled(enabled);
                            break;
                        case AVALANCHE_INFO:
                            MapContentLiveData.Companion.getInstance(application).setAvalancheReportEnabled(enabled);
                            break;
                        case IMAGES:
                            MapContentLiveData.Companion.getInstance(application).setImagesEnabled(enabled);
                            break;
                        case WEBCAM:
                            MapContentLiveData.Companion.getInstance(application).setWebcamsEnabled(enabled);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the full royalty map on each call.
     */
    public Set<String> getRoyaltyKeys() {
        return getRoyaltyMap().keySet();
    }

    /**
     * Only SUMMER and WINTER styles can be dark, and only when the app config exists and enables
     * both the seasonal map and the seasonal style; every other style gives false.
     */
    public final boolean usesDarkStyle(Context context) {
        if (getStyleName() == BaseMapStyle.Name.SUMMER || getStyleName() == BaseMapStyle.Name.WINTER) {
            AppConfig appConfig = OAApplication.getAppConfig(context);
            return (appConfig != null && appConfig.isSeasonalMapEnabled() && appConfig.isSeasonalStyleEnabled());
        }
        return false;
    }

    /**
     * Both the base map and any style must allow the override; a missing base map gives false.
     */
    public boolean isOfflineDownloadAllowed() {
        BaseMap baseMap = getBaseMap();
        BaseMapStyle style = getStyle();
        return baseMap != null && baseMap.allowOfflineDownloadOverride() && (style == null || style.allowOfflineDownloadOverride());
    }

    /**
     * Compares by language codes, unit system, base map name, style name and overlay names in
     * order, matching the fields hashCode includes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MapConfig mapConfig = (MapConfig) o;

        // A missing style compares as "", so two configs without a style match on this field.
        String style1 = "";
        String style2 = "";

        if (style != null) {
            style1 = style.getStyleName().mRawValue;
        }

        if (mapConfig.style != null) {
            style2 = mapConfig.style.getStyleName().mRawValue;
        }

        // Unit systems are compared after resolving them for the default locale, so different
        // stored values that resolve the same are equal; overlay names are compared as an ordered
        // string, so the same overlays in another order are not.
        return languageCode.equals(mapConfig.languageCode) &&
                fallbackLanguageCode.equals(mapConfig.fallbackLanguageCode) &&
                Objects.equals(unitSystem.forLocale(Locale.getDefault()),
                        mapConfig.unitSystem.forLocale(Locale.getDefault())) &&
                baseMap.getName().equals(mapConfig.baseMap.getName()) &&
                style1.equals(style2) &&
                TextUtils.join(",", getOverlayNames())
                        .equals(
                                TextUtils.join(",", mapConfig.getOverlayNames())
                        );
    }

    /**
     * Edits the given style root in place and returns it as JSON bytes, or null when the root is
     * null, offline is requested but not available, there is no base map, or serialization fails.
     * Steps run in order: layer filtering, season, language, elevation labels, external overlay
     * sources, all sources, then dark colors last.
     */
    public byte[] toJsonBytes(@NonNull Context context, @Nullable ObjectNode root, boolean offline, boolean darkStyle) {
        if (root == null) {
            return null;
        }

        if (offline && !isAvailableOffline()) {
            return null;
        }

        BaseMap baseMap = getBaseMap();
        if (baseMap == null) {
            return null;
        }

        MapStyleLayers.BaseStyleType layerMode = getLayerMode();
        if (layerMode == null) {
            return null;
        }

        List<MapSource> sources = getAllSources();

        // Copies both lists so the offline filtering below does not touch the base map's or this
        // config's lists.
        List<BaseMapOverlay> overlays = new ArrayList<>(baseMap.getOverlays());
        List<BaseMapOverlay> activeOverlays = new ArrayList<>(getOverlays());

        // Offline, overlays not available offline are removed from both lists, so layer filtering
        // sees only offline-capable ones.
        if (offline) {
            for (Iterator<BaseMapOverlay> iter = overlays.iterator(); iter.hasNext(); ) {
                BaseMapOverlay nextOverlay = iter.next();
                if (!nextOverlay.isAvailableForOffline()) {
                    iter.remove();
                }
            }
            for (Iterator<BaseMapOverlay> iter = activeOverlays.iterator(); iter.hasNext(); ) {
                BaseMapOverlay nextOverlay = iter.next();
                if (!nextOverlay.isAvailableForOffline()) {
                    iter.remove();
                }
            }
        }


        //filter style resources, which based on selected style layers or overlays
        MapStyleLayers.filterLayers(context, root, getStyleName(), overlays, activeOverlays, layerMode);

        //set season to mapstyle root node
        Season2.applyTo(root, getSeason());
        // Sets the label language with the fallback code for labels missing the primary language.
        LanguageStyles.applyLanguage(root, languageCode, fallbackLanguageCode);

        // Uses the unit system of the current formatter for the context, not this config's
        // unitSystem field.
        ElevationTextConverter.convertElevationLabels(root, FormatterFactory.create(context).getDistanceUnitSystem());

        // These three overlays add external raster sources here; the overlays' own raster
        // configurations come from collectSources.
        for (BaseMapOverlay overlay : activeOverlays) {
            if (overlay.getOverlayName() == BaseMapOverlay.Name.AVALANCHE_TERRAIN_HAZARD_MAP) {
                sources.add(new ExternalRasterSource(MapSource.RasterOverlay.AVALANCHE_TERRAIN_HAZARD_MAP));
            }
            if (overlay.getOverlayName() == BaseMapOverlay.Name.EXOLABS_SNOWDEPTH) {
                sources.add(new ExternalRasterSource(MapSource.RasterOverlay.EXOLABS_SNOWDEPTH));
            }
            if (overlay.getOverlayName() == BaseMapOverlay.Name.TERRAIN_ASPECT) {
                sources.add(new ExternalRasterSource(MapSource.RasterOverlay.TERRAIN_ASPECT));
            }


        }

        //add sources to mapstyle root node

        MapSource.applySources(root, sources);

        // Dark colors are resolved only for online styles; the returned node is what gets written.
        if (darkStyle && !offline) {
            root = StyleColorResolver.resolveColors(root);
        }

        // On a JsonProcessingException the stack trace is printed and null is returned.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsBytes(root);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encodes this config as query parameters after a path segment holding hashCode. A missing
     * style is written as "", overlays are joined with commas, and the unit system is resolved for
     * the default locale. The backend's class name is added only for a non-null backend that is
     * not a DefaultMapBackend.
     */
    public final String buildQuery(
            @Nullable final MapBackend backend,
            boolean offline,
            boolean darkStyle
    ) {

        // nicely encode query params
        UriBuilder builder = new UriBuilder();
        builder.appendPath(Integer.toString(hashCode()))
                .appendQueryParameter(QUERY_PARAM_LANGUAGE, languageCode)
                .appendQueryParameter(QUERY_PARAM_FALLBACK_LANGUAGE, fallbackLanguageCode)
                .appendQueryParameter(QUERY_PARAM_BASE_MAP, baseMap.getName())
                .appendQueryParameter(QUERY_PARAM_STYLE, style != null ? style.getStyleName().mRawValue : "")
                .appendQueryParameter(QUERY_PARAM_OVERLAY, UriBuilder.joinTokens(",", getOverlayNames()))
                .appendQueryParameter(QUERY_PARAM_OFFLINE, Boolean.toString(offline))
                .appendQueryParameter(QUERY_PARAM_DARK, Boolean.toString(darkStyle))
                .appendQueryParameter(QUERY_PARAM_UNIT_SYSTEM, unitSystem.forLocale(Locale.getDefault()).name());

        if (backend != null && !(backend instanceof DefaultMapBackend)) {
            builder.appendQueryParameter("backend", backend.getClass().getName());
        }

        return builder.createQuery();
    }

    /**
     * Collects attributions from the base map, the style, the active overlays and every
     * style-specific overlay, whether active or not; the set drops entries that are equal.
     */
    public Set<AttributionEntry> getAttributions() {
        Set<AttributionEntry> all = new HashSet<>();
        all.addAll(baseMap.getAttributions());

        if (style != null) {
            all.addAll(style.getAttributions());
        }

        for (BaseMapOverlay baseMapOverlay : getOverlays()) {
            all.addAll(baseMapOverlay.getAttributions());
        }

        if (getStyle() != null) {
            for (BaseMapOverlay baseMapOverlay : getStyle().getSpecificOverlays()) {
                all.addAll(baseMapOverlay.getAttributions());
            }
        }

        return all;
    }

    /**
     * Uses the same fields as equals; it also becomes part of every local URL, and because the
     * unit system is resolved for the default locale, the hash can change when that locale
     * changes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                languageCode,
                fallbackLanguageCode,
                unitSystem.forLocale(Locale.getDefault()),
                baseMap.getName(),
                style != null ? style.getStyleName().mRawValue : "",
                TextUtils.join(",", getOverlayNames())
        );
    }

    /**
     * NONE for a missing or raster base map, HYBRID for the hybrid style, and BASE for every other
     * case, including no style.
     */
    public final MapStyleLayers.BaseStyleType getLayerMode() {
        BaseMap baseMap = getBaseMap();
        if (baseMap == null || baseMap.getMapType() == BaseMap.MapType.RASTER) {
            return MapStyleLayers.BaseStyleType.NONE;
        }

        if (getStyleName() == BaseMapStyle.Name.HYBRID) {
            return MapStyleLayers.BaseStyleType.HYBRID;
        } else {
            return MapStyleLayers.BaseStyleType.BASE;
        }
    }

    /**
     * Raw names in overlay order, with duplicates removed.
     */
    public final Set<String> getOverlayNames() {
        Set<String> result = new LinkedHashSet<>();
        for (BaseMapOverlay.Name name : getOverlayNameSet()) {
            result.add(name.mRawValue);
        }
        return result;
    }

    @Nullable
    public BaseMap getBaseMap() {
        return baseMap;
    }

    @Nullable
    public BaseMapStyle getStyle() {
        return style;
    }

    @Nullable
    public BaseMapStyle.Name getStyleName() {
        return style != null ? style.getStyleName() : null;
    }

    /**
     * Starts at 20 and takes the base map's maximum; when that is 20 or more and raster
     * configurations exist, it drops to the smallest raster maximum. Base 22 with rasters 18 and
     * 19 gives 18; base 17 stays 17.
     */
    public int getMaxZoom() {
        int result = 20;
        if (baseMap != null) {
            result = getBaseMap().getMaxZoom();
        }
        if (result >= 20 && baseMap != null && !baseMap.getRaster().isEmpty()) {
            for (final MapRasterConfiguration rasterConfiguration : baseMap.getRaster()) {
                result = Math.min(result, rasterConfiguration.getMaxZoom());
            }
        }
        return result;
    }

    /**
     * Mirror of getMaxZoom: a base minimum of 0 or less rises to the largest raster minimum, so
     * base 0 with rasters 3 and 5 gives 5.
     */
    public int getMinZoom() {
        int result = 0;
        if (baseMap != null) {
            result = getBaseMap().getMinZoom();
        }
        if (result <= 0 && baseMap != null && !baseMap.getRaster().isEmpty()) {
            for (final MapRasterConfiguration rasterConfiguration : baseMap.getRaster()) {
                result = Math.max(result, rasterConfiguration.getMinZoom());
            }
        }
        return result;
    }

    /**
     * Builds the URL in offline mode without dark colors; null when the config is not available
     * offline.
     */
    @Nullable
    public String getOfflineUrl(Context context) {
        MapBackend backend = MapBackend.forContext(context);
        return isAvailableOffline() ? buildLocalUrl(backend, true, false) : null;
    }

    /**
     * Skips null overlays and overlays without a name, keeping first-seen order.
     */
    @NonNull
    public Set<BaseMapOverlay.Name> getOverlayNameSet() {
        Set<BaseMapOverlay.Name> result = new LinkedHashSet<>();

        for (BaseMapOverlay overlay : getOverlays()) {
            if (overlay == null || overlay.getOverlayName() == null) {
                continue;
            }
            result.add(overlay.getOverlayName());
        }

        return result;
    }

    @NonNull
    public List<BaseMapOverlay> getOverlays() {
        return overlays;
    }

    /**
     * WINTER maps to WINTER, HYBRID to OVERLAY, and every other case, including no style, to
     * SUMMER.
     */
    @NonNull
    public final Season2 getSeason() {
        if (getStyleName() == BaseMapStyle.Name.WINTER) {
            return Season2.WINTER;
        } else if (getStyleName() == BaseMapStyle.Name.HYBRID) {
            return Season2.OVERLAY;
        } else {
            return Season2.SUMMER;
        }
    }

    /**
     * excludeOverlays only drops base map overlay rasters; style-specific overlay rasters are
     * still included.
     */
    public List<RasterSource> getRasterSources(boolean excludeOverlays) {
        List<RasterSource> rasterSources = new ArrayList<>();
        for (MapSource source : collectSources(excludeOverlays)) {
            if (source instanceof RasterSource) {
                rasterSources.add((RasterSource) source);
            }
        }
        return rasterSources;
    }

    /**
     * Satellite sources exist only in hybrid layer mode.
     */
    public List<SatelliteSource> getSatelliteSources() {
        List<SatelliteSource> satelliteSources = new ArrayList<>();
        for (MapSource source : getAllSources()) {
            if (source instanceof SatelliteSource) {
                satelliteSources.add((SatelliteSource) source);
            }
        }
        return satelliteSources;
    }

    public List<MapSource> getAllSources() {
        return collectSources(false);
    }

    /**
     * Builds a fresh list on each call, so callers such as toJsonBytes may add to it. Order:
     * bottom raster layer, vector sources, base map overlay rasters at the top (unless excluded),
     * style-specific overlay rasters at the top, and finally the satellite source in hybrid mode.
     * Overlays count only when their name is among the active overlay names.
     */
    @NonNull
    public List<MapSource> collectSources(final boolean excludeOverlays) {
        BaseMap baseMap = getBaseMap();
        if (baseMap == null) {
            return new ArrayList<>();
        }

        List<BaseMap.Source> sources = baseMap.getSources();
        List<MapSource> allMapSources = new ArrayList<>();

        switch (baseMap.getMapType()) {
            case RASTER:
                // A style's raster configurations replace the base map's instead of adding to
                // them.
                if (style != null) {
                    allMapSources.addAll(buildRasterSources(
                            projectId,
                            style.getRaster(),
                            RasterSource.LayerPosition.BOTTOM,
                            baseMap
                    ));
                } else {
                    allMapSources.addAll(buildRasterSources(
                            projectId,
                            baseMap.getRaster(),
                            RasterSource.LayerPosition.BOTTOM,
                            baseMap
                    ));
                }
                // A raster base map gets vector sources only when it lists some; a vector base map
                // always gets one vector source, even from an empty list.
                if (!sources.isEmpty()) {
                    allMapSources.addAll(buildVectorSources(sources));
                }
                break;
            case VECTOR:
                allMapSources.addAll(buildVectorSources(sources));
                break;
            default:
                break;
        }

        Set<BaseMapOverlay.Name> overlayNames = getOverlayNameSet();

        if (!excludeOverlays) {
            for (BaseMapOverlay overlay : baseMap.getOverlays()) {
                if (overlay.getRaster() != null && !overlay.getRaster().isEmpty() &&
                        overlayNames.contains(overlay.getOverlayName())) {
                    allMapSources.addAll(buildRasterSources(
                            projectId,
                            overlay.getRaster(),
                            RasterSource.LayerPosition.TOP,
                            baseMap
                    ));
                }
            }
        }

        // Not gated by excludeOverlays, unlike the base map overlays above.
        if (getStyle() != null) {
            for (BaseMapOverlay overlay : getStyle().getSpecificOverlays()) {
                if (overlay.getRaster() != null && !overlay.getRaster().isEmpty() &&
                        overlayNames.contains(overlay.getOverlayName())) {
                    allMapSources.addAll(buildRasterSources(
                            projectId,
                            overlay.getRaster(),
                            RasterSource.LayerPosition.TOP,
                            baseMap
                    ));
                }
            }
        }

        if (getLayerMode() == MapStyleLayers.BaseStyleType.HYBRID) {
            // The token may be null; the satellite source then adds nothing to the style.
            allMapSources.add(MapSource.createSatelliteSource(mapboxToken));
        }

        return allMapSources;
    }

    /**
     * The style's file takes precedence; otherwise the base map's is used.
     */
    public MapStyleFile getStyleLocation() {
        if (style != null && style.getStyleFile() != null) {
            return MapStyleFile.fromName(style.getStyleFile());
        }
        return MapStyleFile.fromName(baseMap.getStyleFile());
    }

    public String getLocalUrl(Context context) {
        MapBackend backend = MapBackend.forContext(context);
        // Online URL whose dark flag comes from usesDarkStyle.
        return buildLocalUrl(backend, false, usesDarkStyle(context));
    }

    public final String buildLocalUrl(
            @Nullable final MapBackend backend,
            boolean offline,
            boolean darkStyle
    ) {
        // Format is prefix, "/", hash, "?" and the query from buildQuery.
        return LOCAL_URL_PREFIX + "/" + hashCode() + "?" + buildQuery(backend, offline, darkStyle);
    }

    public boolean isRaster() {
        return baseMap != null && baseMap.getMapType() == BaseMap.MapType.RASTER;
    }

    /** A map whose download override lets it be saved whole, so any area counts as offline. */
    public boolean isOfflineMap() {
        return isOfflineDownloadAllowed();
    }

    /**
     * Same result as isAvailableOffline.
     */
    public boolean supportsOffline() {
        return isAvailableOffline();
    }

    public boolean isOfflineAvailable() {
        return isAvailableOffline();
    }

    /**
     * Same result as usesDarkStyle.
     */
    public boolean isDark(Context context) {
        return usesDarkStyle(context);
    }

    @Nullable
    public String getMapName() {
        return baseMap != null ? baseMap.getTitle() : null;
    }

    /**
     * The style URL is the local URL, so the style is served from this config.
     */
    public String getStyleUrl(Context context) {
        return getLocalUrl(context);
    }

    public int getMaxZoomLevel() {
        return getMaxZoom();
    }

    public List<MapSource> getSources() {
        return getAllSources();
    }

    /**
     * Regex patterns from getRoyaltyMap, one for each tile URL template.
     */
    public Set<String> getSourcesRegex() {
        return getRoyaltyKeys();
    }

    public BaseMap getAccessLevel() {
        return baseMap;
    }

    /**
     * Needs a base map to be set.
     */
    public String getTitle() {
        return baseMap.getTitle();
    }

}
