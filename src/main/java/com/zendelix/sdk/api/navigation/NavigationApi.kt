/*
 * Builds HTTPS POST requests for route geometry and way attributes, and reads offline navigation
 * metadata from the local repository. GeoJSON-based calls first turn the geometry into a JSON
 * string in a deferred step, then chain a POST that carries that string as the body. Id-based
 * calls go first to the optional external data source, which gets the remote source to use as its
 * default, and fall back to RemoteDataSource when the external source gives no request or no
 * result. Every URI builder is created fresh and re-reads the authority, so the host index is
 * drawn again for each request.
 */
package com.zendelix.sdk.api.navigation

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.WayAttributes
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.transform
import okhttp3.Request
import java.util.Locale
import java.util.Random

/**
 * Implementation of [NavigationModule] that loads navigation data from the remote API
 * or from an optional external data source.
 */
internal class NavigationApi @JvmOverloads internal constructor(
    oa: OAX,
    configuration: Configuration,
    private val externalDataSource: NavigationModule.DataSource? = null
) : BaseApiX(oa, configuration), NavigationModule {

    companion object {
        /**
         * Filled in by the authority getter with an index from 0 to 3.
         */
        private const val AUTHORITY_TEMPLATE = "w%d.trailnav.example"
    }

    /**
     * Shared across requests; the authority getter draws a new value on each access.
     */
    private val random = Random()

    /**
     * An inner class, so it uses this instance's request helpers and configuration; it is also
     * handed to the external source as its default.
     */
    private val remoteDataSource: NavigationModule.DataSource = RemoteDataSource()

    // Picks one of the numbered hosts at random
    private val authority: String
        get() {
            // A custom server chosen in the developer server setting serves the navigation as well.
            if (configuration.apiServer.isOther) return configuration.apiServer.value
            // nextInt(4) returns 0 to 3, so a draw of 2 puts 2 into the template's placeholder.
            return String.format(Locale.ENGLISH, AUTHORITY_TEMPLATE, random.nextInt(4))
        }

    /**
     * A getter rather than a stored builder, so parameters appended for one request never carry
     * over into the next.
     */
    private val navigationUriBuilder: UriBuilder
        get() = createMapUriBuilder("v4", "navigation")

    private val wayAttributesUriBuilder: UriBuilder
        get() = createMapUriBuilder("v1", "wayattributes")

    /**
     * For example, ("v4", "navigation") gives the path map/v4/navigation, and every request also
     * carries the key, language and project parameters from the configuration.
     */
    private fun createMapUriBuilder(version: String, subPath: String): UriBuilder {
        return UriBuilder()
                .scheme("https")
                .authority(authority)
                .appendPath("map")
                .appendPath(version)
                .appendPath(subPath)
                .appendQueryParameter("key", configuration.apiKey)
                .appendQueryParameter("languageCode", configuration.locale.language)
                .appendQueryParameter("proj", configuration.projectId)
    }

    /**
     * The id and the optional token go in the query string, and the query's own parameters are
     * added to the same builder; no body is passed.
     */
    private fun createNavigationGeoJsonRequest(id: String, token: String?, navigationQuery: NavigationQuery): Request {
        val uriBuilder = navigationUriBuilder
                .appendQueryParameter("id", id)
        // No token parameter is added when there is no session.
        token?.also {
            uriBuilder
                    .appendQueryParameter("token", it)
        }
        return createHttpPost(navigationQuery.appendAsParams(uriBuilder))
    }

    /**
     * The serialized GeoJSON is sent as the POST body.
     */
    private fun createWayAttributesRequest(geoJson: String, query: WayAttributesQuery): Request {
        return createHttpPost(query.appendAsParams(wayAttributesUriBuilder), geoJson)
    }

    private fun createNavigationGeoJsonRequest(geoJson: String, navigationQuery: NavigationQuery): Request {
        return createHttpPost(navigationQuery.appendAsParams(navigationUriBuilder), geoJson)
    }

    override fun availableOfflineNavigation(
        id: String
    ): BaseRequest<NavigationModule.AvailableOfflineNavigation?> {
        // Looks up the offline blob under the id and the "navigation" key; if there is no blob,
        // the result is null.
        return RepositoryManager.instance(getOAX().context)
            .getOffline()
            .getBlob(id, "navigation")
            .transform { blob ->
                if (blob == null) return@transform null
                // An empty profile becomes null, a speed of 0 or less becomes null, and the
                // sources are parsed into a set by the validating mapper; if the metadata is
                // missing, all three are null.
                NavigationModule.AvailableOfflineNavigation(
                    id,
                    blob.metadata
                        ?.get("profile")
                        ?.asText()
                        ?.takeIf { it.isNotEmpty() },
                    blob.metadata
                        ?.get("speed")
                        ?.asDouble()
                        ?.takeIf { it > 0.0 },
                    blob.metadata
                        ?.get("sources")
                        ?.let { node ->
                            ObjectMappers.getSharedValidatingMapper()
                                .readerFor(object : TypeReference<Set<RoutingModule.RoutingSource>>() {})
                                .readValue<Set<RoutingModule.RoutingSource>>(node)
                        }
                )
            }
    }

    /**
     * Accepts cached responses up to 15 minutes stale (900 seconds) and uses the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions get() {
        return CachingOptions.builder()
            .maxStale(15 * 60) // 15min
            .policy(CachingOptions.Policy.UPDATE)
            .build()
    }

    override fun loadNavigationGeoJson(geoJson: GeoJson, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> {
        return loadNavigationGeoJson(geoJson, query, null)
    }

    override fun loadWayAttributes(geoJson: GeoJson, query: WayAttributesQuery): BaseRequest<WayAttributes> {
        return loadWayAttributes(geoJson, query, null)
    }

    override fun loadNavigationGeoJson(geoJson: GeoJson, query: NavigationQuery, cachingOptions: CachingOptions?): BaseRequest<GeoJsonFeatureCollection> {
        // The GeoJSON is serialized inside the deferred block, so the HTTP request is only built
        // once the JSON string exists.
        return getOAX().util().block { geoJson.asJson() }
                .chain { result ->
                    RequestFactory.createSingleResultRequest(createObjectRequest(createNavigationGeoJsonRequest(result, query), object : TypeReference<GeoJsonFeatureCollection>() {}, cachingOptions))
                }
    }

    override fun loadWayAttributes(geoJson: GeoJson, query: WayAttributesQuery, cachingOptions: CachingOptions?): BaseRequest<WayAttributes> {
        return getOAX().util().block { geoJson.asJson() }
            .chain { geoJsonString ->
                RequestFactory.createSingleResultRequest(createObjectRequest(createWayAttributesRequest(geoJsonString, query), object : TypeReference<WayAttributes>() {}, cachingOptions))
            }
    }

    override fun loadNavigationGeoJson(id: String, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> {
        return loadNavigationGeoJson(id, query, null)
    }

    override fun loadNavigationGeoJson(id: String, query: NavigationQuery, cachingOptions: CachingOptions?): BaseRequest<GeoJsonFeatureCollection> {
        // Copied into a local val so the null check smart-casts.
        val externalDataSource = this@NavigationApi.externalDataSource
        if (externalDataSource != null) {
            // If this call returns null, the code falls through to the remote load below; if its
            // request yields a null collection, chainOptional switches to the remote source, and
            // otherwise the collection is wrapped as a finished result.
            externalDataSource.loadNavigationGeoJson(
                remoteDataSource,
                id,
                query,
                cachingOptions
            )?.chainOptional { geoJsonFeatureCollection ->
                geoJsonFeatureCollection?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.loadNavigationGeoJson(
                        null,
                        id,
                        query,
                        cachingOptions
                    )
            }?.let { return it }
        }

        // Called with a null default source, since the remote source has nothing further to
        // delegate to.
        return remoteDataSource.loadNavigationGeoJson(null, id, query, cachingOptions)
    }

    inner class RemoteDataSource : NavigationModule.DataSource {
        override fun loadNavigationGeoJson(
            defaultDataSource: NavigationModule.DataSource?,
            id: String,
            query: NavigationQuery,
            cachingOptions: CachingOptions?
        ): BaseRequest<GeoJsonFeatureCollection> {
            // matches needs the whole string to be digits: "123" passes, while "12a" and "" are
            // refused with an InvalidParameterException result instead of a thrown exception.
            return if (id.matches("[0-9]+".toRegex())) {
                // A session is optional; when one exists, its token is added to the request URI.
                RequestFactory.createOptionalSessionBasedRequest(oa) { session: Session? ->
                    RequestFactory.createSingleResultRequest(
                        createObjectRequest(
                            createNavigationGeoJsonRequest(id, session?.token, query),
                            object : TypeReference<GeoJsonFeatureCollection>() {},
                            cachingOptions
                        )
                    )
                }
            } else {
                RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }
        }
    }
}
