package com.zendelix.sdk

import com.zendelix.sdk.api.adscampaign.AdsCampaignApi
import com.zendelix.sdk.api.avalanchereport.AvalancheReportApi
import com.zendelix.sdk.api.carousel.CarouselApi
import com.zendelix.sdk.api.category.CategoryApi
import com.zendelix.sdk.api.cms.CmsApi
import com.zendelix.sdk.api.community.CommunityApi
import com.zendelix.sdk.api.contentreach.ContentReachApi
import com.zendelix.sdk.api.contents.ContentsApi
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.filter.FilterApi
import com.zendelix.sdk.api.image.ImgOAStatic
import com.zendelix.sdk.api.map.MapApi
import com.zendelix.sdk.api.nearby.NearbyApi
import com.zendelix.sdk.api.platformdata.PlatformDataApi
import com.zendelix.sdk.api.project.ProjectApi
import com.zendelix.sdk.api.search.SearchApi
import com.zendelix.sdk.api.weather.WeatherApi
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.modules.AvalancheReportModule
import com.zendelix.sdk.modules.CategoryModule
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.ImageModule
import com.zendelix.sdk.modules.MapModule
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.PlatformDataModule
import com.zendelix.sdk.modules.ProjectModule
import com.zendelix.sdk.modules.SearchModule
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.modules.cms.CmsModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Our main SDK base object that represents the entire SDK API.
 */
abstract class OABase @JvmOverloads constructor(
    val configuration: Configuration,
    val dataStore: DataStore,
    internal val encryptedDataStore: DataStore? = null,
    internal val cacheDir: File,
    internal val responseDispatcher: CoroutineDispatcher = Dispatchers.Main,
    internal val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : CoroutineScope {

    /**
     * Logging flags are global; setting them affects every SDK instance in the process.
     */
    companion object {

        /**
         * Log API validation failures.
         */
        @JvmField
        var LOG_VALIDATION_FAILURES = false

        /**
         * Log API errors.
         */
        @JvmField
        var LOG_API_ERRORS = false

        /**
         * Log the HTTP caching process.
         */
        @JvmField
        var LOG_HTTP_CACHING = false

        /**
         * The cache directory is created under the context cache dir, so the system may delete it
         * when storage runs low.
         */
        @JvmStatic
        val HTTP_CACHE_DIR_NAME = "oasdk_cache"

        /**
         * This name is also the base of the encrypted store's file name.
         */
        @JvmStatic
        val DATA_STORE_NAME = "oasdk_data_store"

    }

    /**
     * A SupervisorJob, so one failed request does not cancel the other children of this scope.
     */
    internal var job: CompletableJob = SupervisorJob()
        private set

    /**
     * Coroutines launched on this scope resume on responseDispatcher, which defaults to the main
     * thread, so results can touch the UI.
     */
    override val coroutineContext: CoroutineContext
        get() = job + responseDispatcher

    /**
     * Clears all known data, caches and internal structures.
     * Warning: Use with care!
     */
    open fun clearData() {
        // Both stores are cleared before the HTTP cache; the encrypted store is skipped when none
        // was given.
        dataStore.clear()
        encryptedDataStore?.clear()

        clearCache()
    }

    /**
     * Clears the HTTP cache.
     * Warning: Use with care!
     */
    open fun clearCache() {
        // Only IOException is caught here; other exceptions from building the client or clearing
        // the cache reach the caller.
        try {
            // Fetches the HTTP client for this configuration and cache directory and clears its
            // cache; a client with no cache does nothing.
            HttpClientHelper.getHttpClient(configuration, cacheDir).cache?.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Stops ALL pending requests immediately.
     */
    fun cancel() {
        // A cancelled job cannot start new children, so later requests get a fresh one.
        job.cancel()
        job = SupervisorJob()
    }

    /**
     * Provides access to the ads campaign service.
     */
    fun adsCampaign(): AdsCampaignModule {
        // A mock registered in the configuration always wins over the real API. Each call builds a
        // new instance when no mock is set.
        return configuration.getModuleMock(AdsCampaignModule::class.java)
            ?: AdsCampaignApi(this, configuration)
    }

    /**
     * Provides access to the avalanche report service.
     */
    fun avalancheReport(): AvalancheReportModule {
        return configuration.getModuleMock(AvalancheReportModule::class.java)
            ?: AvalancheReportApi(this, configuration)
    }

    /**
     * Provides acces to the carousel service
     */
    fun carousel(): CarouselModule {
        return configuration.getModuleMock(CarouselModule::class.java)
            ?: CarouselApi(this, configuration)
    }

    /**
     * Provides access to the category service.
     */
    fun category(): CategoryModule {
        return configuration.getModuleMock(CategoryModule::class.java)
            ?: CategoryApi(this, configuration)
    }

    /**
     * @exclude
     * Provides access to the CMS service.
     */
    fun cms(): CmsModule {
        return configuration.getModuleMock(CmsModule::class.java)
            ?: CmsApi(this, configuration)
    }

    /**
     * Provides access to the community API.
     */
    fun community(): CommunityModule {
        return configuration.getModuleMock(CommunityModule::class.java)
            ?: CommunityApi(this, configuration)
    }

    /**
     * Provides access to the content reach service.
     */
    fun contentReach(): ContentReachModule {
        return configuration.getModuleMock(ContentReachModule::class.java)
            ?: ContentReachApi(this, configuration)
    }

    /**
     * Provides access to the contents service.
     */
    fun contents(): ContentsModule {
        return configuration.getModuleMock(ContentsModule::class.java)
            ?: ContentsApi(this, configuration)
    }

    /**
     * Provides access to the filter service.
     */
    fun filter(): FilterModule {
        return configuration.getModuleMock(FilterModule::class.java)
            ?: FilterApi(this, configuration)
    }

    /**
     * Provides access to the image library.
     */
    fun image(): ImageModule {
        // Images come from ImgOAStatic unless an ImageModule mock is configured.
        return configuration.getModuleMock(ImageModule::class.java)
            ?: ImgOAStatic(this, configuration)
    }

    /**
     * Provides acces to the map methods.
     */
    fun map(): MapModule {
        return configuration.getModuleMock(MapModule::class.java)
            ?: MapApi(this, configuration)
    }

    /**
     * Provides access to the nearby service.
     */
    fun nearby(): NearbyModule {
        return configuration.getModuleMock(NearbyModule::class.java)
            ?: NearbyApi(this, configuration)
    }

    /**
     * Provides access to the platform data service.
     */
    fun platformData(): PlatformDataModule {
        // The waypoint icon loader also uses this module, so a mock here changes icon loading too.
        return configuration.getModuleMock(PlatformDataModule::class.java)
            ?: PlatformDataApi(this, configuration)
    }

    /**
     * Provides access to the project service.
     */
    fun project(): ProjectModule {
        return configuration.getModuleMock(ProjectModule::class.java)
            ?: ProjectApi(this, configuration)
    }

    /**
     * Provides access to the search service.
     */
    fun search(): SearchModule {
        return configuration.getModuleMock(SearchModule::class.java)
            ?: SearchApi(this, configuration)
    }

    /**
     * Provides access to the weather service.
     */
    fun weather(): WeatherModule {
        return configuration.getModuleMock(WeatherModule::class.java)
            ?: WeatherApi(this, configuration)
    }

}
