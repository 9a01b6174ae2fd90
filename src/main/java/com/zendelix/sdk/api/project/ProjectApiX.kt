/*
 * Builds requests and web portal URLs for project-level features: CMS settings, map configuration,
 * portal pages, 3D map and flight views, and flight video orders. Portal URLs start from the
 * inherited portal builder, and a session token is appended wherever the code reads one. For the
 * 3D flight URL, the 3D map URL by object id, and flight video orders, the inner RemoteDataSource
 * builds a request first. An optional external DataSource is then asked, with the remote source
 * passed in. A null answer from it falls back to the remote request. HTTP-backed calls use the
 * caller's caching options or defaults chosen here.
 */
package com.zendelix.sdk.api.project

import android.location.Location
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.modules.ProjectModuleX.DataSource
import com.zendelix.sdk.modules.ProjectModuleX.PortalPage
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.sdk.objects.project.FlightWelveFenResponse
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.io.InputStream

/**
 * The external data source defaults to null through the JvmOverloads constructor, so Java callers
 * can leave it out and get only the remote behaviour.
 */
class ProjectApiX @JvmOverloads constructor(
    oa: OABase,
    configuration: Configuration,
    private val mExternalDataSource: DataSource? = null
) : ProjectApi(oa, configuration), ProjectModuleX {

    /**
     * Built from this instance's own inner class, so it shares the enclosing API's portal
     * builders, configuration and session lookup.
     */
    private val mRemoteDataSource: DataSource = RemoteDataSource()

    override fun cmsProjectSettings(): BaseRequest<CmsProjectSettings> =
        cmsProjectSettings(null)

    /**
     * Without caller options, settings use maxStale -1 and the UPDATE policy, and stale data is
     * not served before a failure. The response is typed as a list and handed to
     * createSingleResultRequest.
     */
    override fun cmsProjectSettings(cachingOptions: CachingOptions?): BaseRequest<CmsProjectSettings> =
        RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createCmsProjectSettingsRequest(),
                object : TypeReference<List<CmsProjectSettings>>() {},
                cachingOptions ?: CachingOptions.builder()
                    .maxStale(-1)
                    .policy(CachingOptions.Policy.UPDATE)
                    .allowStaleDataBeforeFailing(false)
                    .build()
            )
        )

    /**
     * The remote request is built before the external source is asked, so it is ready as the
     * fallback. With no external source it is returned as is. When the external source returns a
     * request, its result is chained: a null result swaps back to the remote request, and a
     * non-null string becomes a finished result request.
     */
    override fun flight3DUrl(ooiId: String, virtualReality: Boolean): BaseRequest<String> =
        mRemoteDataSource.flight3DUrl(null, ooiId, virtualReality)
            .let { request ->
                mExternalDataSource
                    ?.flight3DUrl(mRemoteDataSource, ooiId, virtualReality)
                    ?.let { it.chainOptional { response -> response?.let { RequestFactory.createResultRequest(it) } ?: request } }
                    ?: request
            }

    /**
     * Built anew on every read, allowing 604800 seconds of staleness with background updates.
     * portalPage streams use it when the caller passes no options.
     */
    override val defaultCachingOptions: CachingOptions get() =
        CachingOptions.builder()
            .maxStale(604800) // 1 week
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build()

    /**
     * Unlike ugcReportUrl, no session token is added, so the URL carries only the snippet id.
     */
    override fun inquireUrl(snippet: OoiSnippet): String {
        val uriBuilder =
            basePortalUriBuilder
                .appendPath("app-touchpoint-dialog.html")
                .appendQueryParameter("i", snippet.id)

        return uriBuilder.build().toString()
    }

    /**
     * Same fallback as flight3DUrl: the remote request by object id is built first, and a non-null
     * answer from the external source replaces it.
     */
    override fun map3DModeUrl(
        ooiId: String,
        mapName: String,
        mapStyleName: String?
    ): BaseRequest<String> =
        mRemoteDataSource.map3DModeUrl(null, ooiId, mapName, mapStyleName)
            .let { request ->
                mExternalDataSource
                    ?.map3DModeUrl(mRemoteDataSource, ooiId, mapName, mapStyleName)
                    ?.let { it.chainOptional { response -> response?.let { RequestFactory.createResultRequest(it) } ?: request } }
                    ?: request
            }

    override fun mapConfiguration(): BaseRequest<MapConfiguration> =
        mapConfiguration(null)

    /**
     * The session may be null. In that case createMapConfigurationRequest leaves the account out
     * of the cache key and builds headers from a null token. Null caching options are passed on
     * unchanged rather than replaced by defaults.
     */
    override fun mapConfiguration(cachingOptions: CachingOptions?): BaseRequest<MapConfiguration> =
        RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createMapConfigurationRequest(session),
                    object : TypeReference<List<MapConfiguration>>() {},
                    cachingOptions
                )
            )
        }

    override fun portalPage(portalPage: PortalPage): BaseRequest<InputStream> =
        portalPage(portalPage, null)

    /**
     * A null cachingOptions is replaced by defaultCachingOptions inside createHttpStreamRequest.
     */
    override fun portalPage(
        portalPage: PortalPage,
        cachingOptions: CachingOptions?
    ): BaseRequest<InputStream> =
        createHttpStreamRequest(createPortalPageRequest(portalPage), cachingOptions)

    /**
     * Yields the same URL that portalPage fetches, since both go through portalPageUrlBuilder.
     */
    override fun portalPageUrl(portalPage: PortalPage): String =
        portalPageUrlBuilder(portalPage).build().toString()

    /**
     * Places the map by zoom and coordinates instead of by object id, so no id check and no
     * external data source are involved. The token of an optional session is appended when
     * present.
     */
    override fun map3DModeUrl(zoom: Double, location: Location, mapName: String, mapStyleName: String?): BaseRequest<String> =
        RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
            RequestFactory.createResultRequest(
                create3DMapUrl(
                    null,
                    zoom,
                    location,
                    mapName,
                    mapStyleName,
                    session?.token
                )
            )
        }

    /**
     * Same remote-first, external-override pattern as flight3DUrl. The remote path needs a
     * signed-in session and a numeric id.
     */
    override fun requestFlightWelveFen(
        ooiId: String,
        ooiType: String,
        audio: String?,
        oneMinuteVideo: Boolean,
        publishToYouTube: Boolean,
        directDownload: Boolean
    ): BaseRequest<List<FlightWelveFenResponse>> =
        mRemoteDataSource.requestFlightWelveFen(
            null,
            ooiId,
            ooiType,
            audio,
            oneMinuteVideo,
            publishToYouTube,
            directDownload
        )
            .let { request ->
                mExternalDataSource
                    ?.requestFlightWelveFen(
                        mRemoteDataSource,
                        ooiId,
                        ooiType,
                        audio,
                        oneMinuteVideo,
                        publishToYouTube,
                        directDownload
                    )
                    ?.let { it.chainOptional { response -> response?.let { RequestFactory.createResultRequest(it) } ?: request } }
                    ?: request
            }

    override fun ugcReportUrl(ooiId: String): String {
        val uriBuilder =
            basePortalUriBuilder
                .appendPath("app-ugc-report-dialog.html")
                .appendQueryParameter("i", ooiId)

        // The token is appended only when the community user has an active session. Without one,
        // the URL holds only the object id.
        getOA().community().user().activeSession?.let { session ->
            uriBuilder.appendQueryParameter("token", session.token)
        }

        return uriBuilder.build().toString()
    }

    private fun createMapConfigurationRequest(session: Session?): Request {
        val uriBuilder = basePortalUriBuilder
            .appendPath(MAP_CONFIG_PATH)
            .appendQueryParameter(
                "apiCacheKey",
                when (session) {
                    // A signed-in user gets the account id in the cache key, keeping cached
                    // entries apart per account. For example, account 42 with language en gives
                    // mapConfig.json-42-en, while an anonymous call gives mapConfig.json-en.
                    null -> "$MAP_CONFIG_PATH-${BaseApi.getLanguageFromLocale(configuration.locale)}"
                    else -> "$MAP_CONFIG_PATH-${session.accountId}-${BaseApi.getLanguageFromLocale(configuration.locale)}"
                }
            )

        return createHttpGet(uriBuilder, RequestFactory.createHeaders(session?.token))
    }

    private fun create3DMapUrl(
        ooiId: String?,
        zoom: Double?,
        location: Location?,
        mapName: String,
        mapStyleName: String?,
        token: String?
    ): String {
        // The style half of maptypeid falls back to the map name, so mapName summer with a null
        // style gives summer:summer. The chain ends in a non-local return from let, which hands
        // the built string back as the function's result.
        basePortalUriBuilder
            .appendPath("app-mali-map.html")
            .appendQueryParameter("relief_force", "1")
            .appendQueryParameter("mali_init3d", "1")
            .appendQueryParameter(
                "maptypeid",
                "$mapName:${mapStyleName ?: mapName}"
            )
            .appendQueryParameter("mali_maxpitch", "85").also { uriBuilder ->
                if (ooiId != null) {
                    // Only the object-based callers pass an id. The coordinate-based map3DModeUrl
                    // passes null, so no i parameter is added.
                    uriBuilder.appendQueryParameter("i", ooiId)
                }

                // Both zoom and location must be present, or the zc parameter is left out
                // entirely.
                if (location != null && zoom != null) {
                    // The order is zoom, then longitude, then latitude. For example, zoom 12.0 at
                    // longitude 11.5, latitude 47.3 gives 12.0,11.5,47.3.
                    uriBuilder.appendQueryParameter("zc", "$zoom,${location.longitude},${location.latitude}")
                }

                if (token != null) {
                    uriBuilder.appendQueryParameter("token", token)
                }
            }.build()
            .toString()
            .let { return it }
    }

    private fun createFlight3DUrl(ooiId: String, virtualReality: Boolean, token: String?): String {
        basePortalUriBuilder
            .appendPath("app-fly-ooi.html")
            .appendQueryParameter("i", ooiId).also { uriBuilder ->
                if (virtualReality) {
                    // vr=1 is added only for virtual reality. Otherwise the parameter is absent
                    // rather than set to 0.
                    uriBuilder.appendQueryParameter("vr", "1")
                }

                if (token != null) {
                    uriBuilder.appendQueryParameter("token", token)
                }
            }.build()
            .toString()
            .let { return it }
    }

    private fun createPortalPageRequest(portalPage: PortalPage): Request =
        createHttpGet(portalPageUrlBuilder(portalPage))

    /**
     * inlineScripts is always true. The apiCacheKey joins page path and language, so PRIVACY with
     * language en gives app-privacy.html-en, and each page and language pair is cached separately.
     */
    private fun portalPageUrlBuilder(portalPage: PortalPage): UriBuilder {
        val path = pathForPortalPage(portalPage)
        return basePortalUriBuilder
            .appendPath(path)
            .appendQueryParameter("inlineScripts", "true")
            .appendQueryParameter("apiCacheKey", "$path-${BaseApi.getLanguageFromLocale(configuration.locale)}")
    }

    /**
     * Falls back to defaultCachingOptions when the caller passes null.
     */
    private fun createHttpStreamRequest(
        request: Request,
        cachingOptions: CachingOptions?
    ): BaseRequest<InputStream> =
        BaseApiX.createHttpStreamRequest(this, request, cachingOptions ?: defaultCachingOptions)

    /**
     * Settings come from the base API builder, not the portal builder used for pages and maps.
     */
    private fun createCmsProjectSettingsRequest(): Request =
        getBaseUriBuilder()
            .appendPath("settings")
            .let { createHttpGet(it) }

    /**
     * Posts the JSON body to flightvideo/{ooiType}/{ooiId} under the base API path, with headers
     * built from the user token.
     */
    private fun createFlightWelveFenRequest(
        userToken: String,
        ooiId: String,
        ooiType: String,
        paramJson: ObjectNode
    ): Request =
        getBaseUriBuilder()
            .appendPath("flightvideo")
            .appendPath(ooiType)
            .appendPath(ooiId)
            .let { createHttpPost(it, RequestFactory.createHeaders(userToken), paramJson) }

    /**
     * The when is an expression over every PortalPage value, so a new enum entry must be given a
     * path here before the code builds.
     */
    private fun pathForPortalPage(portalPage: PortalPage) =
        when (portalPage) {
            PortalPage.IMPRINT -> "app-imprint.html"
            PortalPage.PRIVACY -> "app-privacy.html"
            PortalPage.TERMS_AND_CONDITIONS -> "app-terms-and-conditions.html"
            PortalPage.IMAGE_HANDLING -> "app-image-handling.html"
            PortalPage.MAP_COPYRIGHT -> "app-map-copyright.html"
            PortalPage.CUSTOMER_INFORMATION -> "app-customer-information.html"
            PortalPage.RIGHT_OF_REVOCATION -> "app-right-of-revocation.html"
            PortalPage.PRO -> "app-pro.html"
            PortalPage.PRO_BENEFITS -> "app-pro-benefits.html"
            // The only entry that is not an .html file name.
            PortalPage.COMMUNITY -> "community"
        }

    /* Data Source */

    inner class RemoteDataSource : DataSource {

        override fun flight3DUrl(
            defaultDataSource: DataSource?,
            ooiId: String,
            virtualReality: Boolean
        ): BaseRequest<String> {
            // matches needs the whole id to be digits, so an empty id or one like 12a fails. The
            // error is returned inside a result request instead of being thrown.
            return if (ooiId.matches("[0-9]+".toRegex())) {
                // The session is optional, so anonymous users get a URL without a token.
                RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
                    RequestFactory.createResultRequest(
                        createFlight3DUrl(
                            ooiId,
                            virtualReality,
                            session?.token
                        )
                    )
                }
            } else {
                RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }
        }

        override fun map3DModeUrl(defaultDataSource: DataSource?, ooiId: String, mapName: String, mapStyleName: String?): BaseRequest<String> =
            if (ooiId.matches("[0-9]+".toRegex())) {
                RequestFactory.createOptionalSessionBasedRequest(getOA()) { session ->
                    RequestFactory.createResultRequest(
                        create3DMapUrl(
                            ooiId,
                            null,
                            null,
                            mapName,
                            mapStyleName,
                            session?.token
                        )
                    )
                }
            } else {
                RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }

        override fun requestFlightWelveFen(
            defaultDataSource: DataSource?,
            ooiId: String,
            ooiType: String,
            audio: String?,
            oneMinuteVideo: Boolean,
            publishToYouTube: Boolean,
            directDownload: Boolean
        ): BaseRequest<List<FlightWelveFenResponse>> =
            if (ooiId.matches("[0-9]+".toRegex())) {
                // Unlike the URL methods, this needs a session, and its token goes into the
                // request headers.
                RequestFactory.createSessionBasedRequest(getOA()) { session ->
                    val requestBody = ObjectMappers.getSharedMapper()
                        .createObjectNode()
                        .put("oneMinuteVideo", oneMinuteVideo)
                        .put("publishToYouTube", publishToYouTube)
                        .put("directDownload", directDownload)
                        .also { audio?.let { music -> it.put("audio", music) } }

                    // The three flags are always sent, while audio enters the body only when it is
                    // non-null.
                    val request = createFlightWelveFenRequest(
                        session.token,
                        ooiId,
                        ooiType,
                        requestBody
                    )

                    // Uses the same maxStale -1 and UPDATE policy as the CMS settings default.
                    createBaseRequest(
                        request,
                        object : TypeReference<List<FlightWelveFenResponse>>() {},
                        CachingOptions.builder()
                            .maxStale(-1)
                            .policy(CachingOptions.Policy.UPDATE)
                            .build()
                    )
                }
            } else {
                RequestFactory.createResultRequest(InvalidParameterException("Id must be numeric"))
            }
    }

    companion object {
        private const val MAP_CONFIG_PATH = "mapConfig.json"
    }
}
