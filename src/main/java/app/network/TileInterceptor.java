/*
 * Rewrites outgoing map requests so they reach the map backend chosen in preferences, then passes
 * them to a shared TileRequestHandler. For tile URLs, respond first answers unsupported zoom
 * levels with not-found. It then records hits on the offline maps that cover the tile and collects
 * map royalties unless the user is excluded, and buildTileRequest attaches both as query
 * parameters. The backend config is read at construction and replaced whenever the developer map
 * server preference changes.
 */
package app.network;

import java.io.IOException;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zendelix.gozo.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.map.MapTile;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.MapRoyalty;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.ui.fragments.Logger2;

import app.live.OfflineMapsLiveData;
import app.live.UserProfileLoader;

import app.evlanor.MapBackend;

public class TileInterceptor implements HttpClientInjector.ResponseProvider {

    public static final Random random = new Random();

    public final Context context;
    public final TileRequestHandler helper;
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * The preference listener writes this field and respond reads it on network threads; volatile
     * lets a replaced config reach those threads without locking.
     */
    public volatile MapBackend serverConfig;

    public TileInterceptor(Context context, TileRequestHandler helper) {
        this.context = context;
        this.helper = helper;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.serverConfig = MapBackend.forContext(context);

        // Kept in a field because SharedPreferences holds its listeners only weakly; without that
        // field the method reference could be collected and config changes would stop arriving.
        preferenceListener = this::onPreferenceChanged;
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Returns null if path is not a valid HTTP URL. Otherwise it keeps the path and query, points
     * scheme, host and port at the backend using the no-tile online host, and adds project id, API
     * key and user agent through addAuthParams.
     */
    public static Request buildRequest(Context context, String path) {
        HttpUrl url = HttpUrl.parse(path);
        if (url == null) {
            return null;
        }

        String appProjectId = context.getString(R.string.app__project_id);
        String appApiKey = context.getString(R.string.app__api_key);
        String userAgent = OAX.userAgent(context);
        MapBackend serverConfig = MapBackend.forContext(context);

        HttpUrl.Builder builder = url.newBuilder()
                .scheme(serverConfig.getScheme())
                .host(serverConfig.getHost(null, false))
                .port(serverConfig.getPort());

        Request.Builder requestBuilder = new Request.Builder()
                .url(builder.build());

        return TileRequestHandler.addAuthParams(requestBuilder.build(), appProjectId, appApiKey, userAgent, null);
    }

    public static int randomServerIndex() {
        return random.nextInt(4);
    }

    /**
     * Keeps the original path, query, method and headers and redirects only the scheme, host and
     * port; a null offline is passed to getHost as false.
     */
    public static Request buildTileRequest(MapBackend serverConfig, Request originalRequest, MapTile tile, Boolean offline, List<MapRoyalty> royalties) {
        HttpUrl url = originalRequest.url();

        HttpUrl.Builder builder = url.newBuilder()
                .scheme(serverConfig.getScheme())
                .host(serverConfig.getHost(tile, offline != null && offline))
                .port(serverConfig.getPort());

        // A null offline means the URL was not a tile, so no use parameter is added; true gives
        // use=offline and false gives use=online.
        if (offline != null) {
            builder.addQueryParameter("use", offline ? "offline" : "online");
        }

        if (royalties != null && !royalties.isEmpty()) {
            // The list is sorted as a copy in MapRoyalty's natural order, so the same set given in
            // any order produces the same comma-joined mapRoyalties value.
            List<MapRoyalty> sortedRoyalties = new ArrayList<>(royalties);
            Collections.sort(sortedRoyalties);

            builder.addQueryParameter("mapRoyalties", UriBuilder.joinTokens(",", sortedRoyalties, TileInterceptor::royaltyValue));
        }

        return originalRequest.newBuilder().url(builder.build()).build();
    }

    public static String royaltyValue(MapRoyalty mapRoyalty) {
        return mapRoyalty.mRawValue;
    }

    /**
     * Only the developer map server key reloads the config; a null key is ignored.
     */
    private void onPreferenceChanged(SharedPreferences preferences, String key) {
        if (key == null) {
            return;
        }

        if (key.equals(context.getString(R.string.preference_key_app_developer_map_server))) {
            serverConfig = MapBackend.forContext(context);
        }
    }

    @Override
    public Response respond(Request request, Interceptor.Chain chain) throws IOException {
        final HttpUrl url = request.url();

        Request requestToGo;

        Boolean offline = null;
        MapTile tile = MapTile.from(url.toString());
        if (tile != null) {
            // Reject zoom levels that the tile servers do not provide
            if (tile.getZoom() < 0 || tile.getZoom() > 17) {
                Logger2.warn(TileInterceptor.class.getName(), "Not loading " + url + "): Zoom  " + tile.getZoom() + " is outside of what we have");
                return helper.notFoundResponse(request);
            } else if ((url.encodedPath().contains("pbf") && tile.getZoom() > 14)
                    || (url.encodedPath().contains("topo") && tile.getZoom() > 16)
                    || (url.encodedPath().contains("raster") && tile.getZoom() > 16)
                    || (url.encodedPath().contains("png") && tile.getZoom() > 17)) {
                // The per-format limits are checked by substrings of the encoded path: pbf up to
                // zoom 14, topo and raster up to 16, png up to 17. For example, a pbf tile at zoom
                // 15 gets not-found, while a png tile at 17 passes.
                Logger2.warn(TileInterceptor.class.getName(), "Not loading " + url + "): Zoom  " + tile.getZoom() + " is outside of what we have");
                return helper.notFoundResponse(request);
            }

            // Offline maps live data
            List<OoiSnippet> offlineMaps = OfflineMapsLiveData.getSnippets(helper.getContext(), url.toString(), tile.getBoundingBox());
            // Each offline map whose snippet covers this tile's bounding box gets a hit recorded,
            // and offline becomes true if at least one does.
            if (!offlineMaps.isEmpty()) {
                OfflineMapsRepository offlineMapsRepository = RepositoryManager.instance(helper.getContext()).getOfflineMaps();
                for (OoiSnippet snippet : offlineMaps) {
                    offlineMapsRepository.addHitForMap(snippet.getId());
                }
                offline = true;
            } else {
                offline = false;
            }

            // Royalties live data
            List<MapRoyalty> mapRoyalties;
            UserProfileLoader userProfileLoader = UserProfileLoader.Companion.getInstance((Application) helper.getContext().getApplicationContext());

            User currentUser = null;
            // The lookup is skipped only when a loader exists, a user is loaded and its account
            // settings mark it excluded; if any of these is missing, royalties are looked up.
            boolean doNotTrack = false;
            if (userProfileLoader != null) {
                currentUser = userProfileLoader.getValue();
                if (currentUser != null && currentUser.getAccountSettings() != null && currentUser.getAccountSettings().excludedFromRoyalties()) {
                    doNotTrack = true;
                }
            }

            // An empty list makes buildTileRequest leave out the mapRoyalties parameter.
            if (doNotTrack) {
                // Don't fetch any royalties.
                mapRoyalties = Collections.emptyList();
            } else {
                mapRoyalties = OfflineMapsLiveData.getRoyalties(helper.getContext(), url.toString());
            }

            Logger2.info(TileInterceptor.class.getName(),
                    "found tile-url " + url);

            int serverIndex = (tile.getX() + tile.getY()) % 4;

            requestToGo = buildTileRequest(serverConfig, request, tile, offline, mapRoyalties);
        } else {
            // Non-tile URLs are still redirected to the backend, without tile, offline or royalty
            // data.
            requestToGo = buildTileRequest(serverConfig, request,null, null, null);
            Logger2.warn(TileInterceptor.class.getName(), "found no tile-url " + url);
        }

        return helper.handleTileRequest(requestToGo, chain, true);
    }
}
