package com.zendelix.sdk.modules

import android.location.Location
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.sdk.objects.project.FlightWelveFenResponse
import java.io.InputStream

/**
 * Adds URL builders and flight-video calls on top of ProjectModule.
 */
interface ProjectModuleX : ProjectModule {

    /**
     * Returns the project settings for the CMS System or `null` if there are no project settings available.
     *
     * @return A [BaseRequest] for executing or cancelling
     */
    fun cmsProjectSettings(): BaseRequest<CmsProjectSettings>

    /**
     * Variant of [cmsProjectSettings] with caching options.
     */
    fun cmsProjectSettings(cachingOptions: CachingOptions?): BaseRequest<CmsProjectSettings>

    /**
     * Return an url to access a 3D experience at the given `location` and `zoom`
     */
    fun map3DModeUrl(zoom: Double, location: Location, mapName: String, mapStyleName: String?): BaseRequest<String>

    /**
     * Return an url to access a 3D experience for this `ooiId`
     */
    fun map3DModeUrl(ooiId: String, mapName: String, mapStyleName: String?): BaseRequest<String>

    /**
     * Return an url to access a 3D flight for this `ooiId`.
     */
    fun flight3DUrl(ooiId: String, virtualReality: Boolean): BaseRequest<String>

    /**
     * Returns an inquire url for the given `snippet`.
     */
    fun inquireUrl(snippet: OoiSnippet): String

    /**
     * Returns an url to access a portal page on the CMS System.
     */
    fun portalPageUrl(portalPage: PortalPage): String

    /**
     * Unlike portalPageUrl, this fetches the page body as a stream, which may be null. The caller
     * owns the returned InputStream and should close it.
     */
    fun portalPage(portalPage: PortalPage): BaseRequest<InputStream>
    fun portalPage(portalPage: PortalPage, cachingOptions: CachingOptions?): BaseRequest<InputStream>

    /**
     * Runs the flight video creation process.
     */
    fun requestFlightWelveFen(
        ooiId: String,
        ooiType: String,
        audio: String?,
        oneMinuteVideo: Boolean,
        publishToYouTube: Boolean,
        directDownload: Boolean
    ): BaseRequest<List<FlightWelveFenResponse>>

    /**
     * Returns an url to report a given UGC OOI.
     */
    fun ugcReportUrl(ooiId: String): String

    /**
     * Interface for a project data source.
     */
    interface DataSource {

        /**
         * Data source variant for [map3DModeUrl(String, String, String)].
         */
        fun map3DModeUrl(defaultDataSource: DataSource?, ooiId: String, mapName: String, mapStyleName: String?): BaseRequest<String>

        /**
         * Data source variant for [flight3DUrl].
         */
        fun flight3DUrl(defaultDataSource: DataSource?, ooiId: String, virtualReality: Boolean): BaseRequest<String>

        /**
         * Data source variant for [requestFlightWelveFen].
         */
        fun requestFlightWelveFen(
            defaultDataSource: DataSource?,
            ooiId: String,
            ooiType: String,
            audio: String?,
            oneMinuteVideo: Boolean,
            publishToYouTube: Boolean,
            directDownload: Boolean
        ): BaseRequest<List<FlightWelveFenResponse>>
    }

    /**
     * The set of portal pages accepted by portalPageUrl and portalPage. A new page needs a new
     * constant here.
     */
    enum class PortalPage {
        IMPRINT,
        PRIVACY,
        TERMS_AND_CONDITIONS,
        IMAGE_HANDLING,
        MAP_COPYRIGHT,
        CUSTOMER_INFORMATION,
        RIGHT_OF_REVOCATION,
        PRO,
        PRO_BENEFITS,
        COMMUNITY
    }
}
