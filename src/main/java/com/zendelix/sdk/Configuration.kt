package com.zendelix.sdk

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.modules.AdsCampaignModule
import com.zendelix.sdk.modules.ContentReachModule
import com.zendelix.sdk.modules.NearbyModule
import com.zendelix.sdk.modules.WeatherModule
import com.zendelix.sdk.modules.community.CommunityModule
import com.zendelix.sdk.modules.contents.ContentsModule
import com.zendelix.sdk.utils.CollectionUtils
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * A class for providing the configuration for an instance of Sdk. You should construct an
 * instance with the builder.
 */
class Configuration private constructor(builder: Builder) {

    /**
     * Valid API servers, created with one of the respective static factory
     * methods.
     */
    class ApiServer private constructor(val value: String) {

        /**
         * Compares by host string, so a server made with other() that uses the production host
         * also counts as production.
         */
        val isProduction
            get() = value == production().value

        val isDevelopment
            get() = value == development().value

        val isApproval
            get() = value == approval().value

        /**
         * True for any host that matches none of the three built-in hosts, including one passed to
         * other().
         */
        val isOther
            get() = !isProduction && !isApproval && !isDevelopment

        companion object {

            /**
             * Points to the approval system.
             */
            @JvmStatic
            fun approval(): ApiServer = ApiServer("approval.zendelix.com")

            /**
             * Points to the development system.
             */
            @JvmStatic
            fun development(): ApiServer = ApiServer("testing.zendelix.com")

            /**
             * Some custom API server
             */
            @JvmStatic
            fun other(server: String) = ApiServer(server)

            /**
             * Points to the production system.
             */
            @JvmStatic
            fun production(): ApiServer = ApiServer("mobile.zendelix.com")
        }
    }

    /**
     * Null here means apiServer(null) was called, because the builder starts out with the
     * production server.
     */
    val apiServer: ApiServer =
        builder.apiServer ?: throw IllegalStateException("Error creating configuration: apiServer must not be null")
    val credentials: String? = builder.credentials
    val projectId: String = builder.projectId ?: throw IllegalStateException("Error creating configuration: projectId must not be null")
    val apiKey: String = builder.apiKey ?: throw IllegalStateException("Error creating configuration: apiKey must not be null")
    val locale: Locale = builder.locale
    /**
     * The list is copied, so later changes to the list given to the builder do not show up in this
     * configuration.
     */
    val deviceLocales: List<Locale> = CollectionUtils.safeCopy(builder.deviceLocales)
    val requestDelegate: RequestDelegate? = builder.requestDelegate
    val contentsDataSource: ContentsModule.DataSource? = builder.contentsDataSource
    val communityDataSource: CommunityModule.DataSource? = builder.communityDataSource
    val contentReachDataSource: ContentReachModule.DataSource? = builder.contentReachDataSource

    val weatherDataSource: WeatherModule.DataSource? = builder.weatherDataSource
    val nearbyDataSource: NearbyModule.DataSource? = builder.nearbyDataSource
    val adsCampaignDataSource: AdsCampaignModule.DataSource? = builder.adsCampaignDataSource

    /**
     * Write, read and connect timeouts.
     */
    val writeTimeout: Long? = builder.writeTimeout
    val readTimeout: Long? = builder.readTimeout
    val connectTimeout: Long? = builder.connectTimeout
    val userAgent: String? = builder.userAgent

    /**
     * Optional information about the user's location.
     */
    val locationDataSource: LocationDataSource? = builder.locationDataSource

    /**
     * A [ModuleMockRegistry] instance with [MockProvider]s for the different [BaseModules][BaseModule].
     */
    val moduleMockRegistry: ModuleMockRegistry? = builder.moduleMockRegistry

    /**
     * A store for persisting additional data.
     */
    val dataStore: DataStore? = builder.dataStore

    /**
     * A store for persisting additional data in an encrypted form.
     */
    val encryptedDataStore: DataStore? = builder.encryptedDataStore

    /**
     * The logger. Defaults to [StackedLogger] if not set.
     */
    val logger: Logger = builder.logger

    val country: String? = builder.country

    /**
     * Global settings as key/values.
     */
    val settings: ObjectNode? = builder.settings

    /**
     * Returns null when no registry is set or when the registry has no mock for this class.
     */
    fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? = moduleMockRegistry?.getModuleMock(moduleClass)

    /**
     * The new builder starts from every value of this configuration, so one field can be changed
     * without setting the others again.
     */
    fun newBuilder(): Builder = Builder(this)

    companion object {

        @JvmStatic
        fun builder(): Builder = Builder()
    }

    /**
     * The data sources, stores, logger, country and settings are left out of this string, but the
     * API key and credentials are included.
     */
    override fun toString(): String {
        return "Configuration(" +
            "apiServer=${apiServer}, " +
            "credentials=${credentials}, " +
            "projectId=${projectId}, " +
            "apiKey=${apiKey}, " +
            "locale=${locale}, " +
            "writeTimeout=${writeTimeout}, " +
            "readTimeout=${readTimeout}, " +
            "connectTimeout=${connectTimeout}, " +
            "userAgent=${userAgent})"
    }

    /**
     * A builder for the [Configuration] class. You should create at least [Builder.apiKey] and [Builder.projectId].
     */
    class Builder {

        /**
         * This is the only required value that has a default, so a builder with just a project id
         * and API key can be built.
         */
        internal var apiServer: ApiServer? = ApiServer.production()
        internal var credentials: String? = null
        internal var projectId: String? = null
        internal var apiKey: String? = null
        /**
         * The default is read once, when the builder is created, not when build() is called.
         */
        internal var locale: Locale = Locale.getDefault()
        internal var deviceLocales: List<Locale> = emptyList()
        internal var requestDelegate: RequestDelegate? = null
        internal var contentsDataSource: ContentsModule.DataSource? = null
        internal var communityDataSource: CommunityModule.DataSource? = null
        internal var contentReachDataSource: ContentReachModule.DataSource? = null

        internal var weatherDataSource: WeatherModule.DataSource? = null
        internal var nearbyDataSource: NearbyModule.DataSource? = null
        internal var adsCampaignDataSource: AdsCampaignModule.DataSource? = null
        internal var writeTimeout: Long? = null
        internal var readTimeout: Long? = null
        internal var connectTimeout: Long? = null
        internal var userAgent: String? = null
        internal var locationDataSource: LocationDataSource? = null

        internal var moduleMockRegistry: ModuleMockRegistry? = null

        internal var dataStore: DataStore? = null
        internal var encryptedDataStore: DataStore? = null
        /**
         * Each new builder gets its own StackedLogger, and a builder made from a configuration
         * reuses that configuration's logger.
         */
        internal var logger: Logger = StackedLogger()
        internal var country: String? = null
        internal var settings: ObjectNode? = null

        internal constructor() {}

        /**
         * Copies every field of the configuration, so a field added to Configuration must be
         * copied here too or newBuilder() will drop it.
         */
        internal constructor(configuration: Configuration) {
            apiServer = configuration.apiServer
            projectId = configuration.projectId
            credentials = configuration.credentials
            apiKey = configuration.apiKey
            locale = configuration.locale
            // The locale list is copied, but the data sources, stores, logger and settings node
            // are shared with the source configuration.
            deviceLocales = CollectionUtils.safeCopy(configuration.deviceLocales)
            requestDelegate = configuration.requestDelegate
            contentsDataSource = configuration.contentsDataSource
            communityDataSource = configuration.communityDataSource
            contentReachDataSource = configuration.contentReachDataSource
            weatherDataSource = configuration.weatherDataSource
            nearbyDataSource = configuration.nearbyDataSource
            adsCampaignDataSource = configuration.adsCampaignDataSource
            writeTimeout = configuration.writeTimeout
            readTimeout = configuration.readTimeout
            connectTimeout = configuration.connectTimeout
            userAgent = configuration.userAgent
            locationDataSource = configuration.locationDataSource
            moduleMockRegistry = configuration.moduleMockRegistry
            dataStore = configuration.dataStore
            encryptedDataStore = configuration.encryptedDataStore
            logger = configuration.logger
            country = configuration.country
            settings = configuration.settings
        }

        /**
         * Set a non-standard server. Defaults to [ApiServer.production].
         *
         * @param server The API server
         *
         * @param credentials An optional credential string
         */
        @JvmOverloads
        fun apiServer(server: ApiServer?, credentials: String? = null) = apply {
            // Credentials are always replaced, so calling this with only a server clears any
            // credentials set earlier.
            apiServer = server
            this.credentials = credentials
        }

        /**
         * Set the project id. This value must not be `null`!
         */
        fun projectId(projectId: String?) = apply { this.projectId = projectId }

        /**
         * Set the API key. This value must not be `null`!
         */
        fun apiKey(apiKey: String?) = apply { this.apiKey = apiKey }

        /**
         * Set the locale. [Locale.getDefault] by default.
         */
        fun locale(locale: Locale) = apply { this.locale = locale }

        /**
         * Set the locales available on the device.
         */
        fun deviceLocales(deviceLocales: List<Locale>) = apply { this.deviceLocales = deviceLocales }

        /**
         * Sets a delegate for performing requests.
         */
        fun requestDelegate(requestDelegate: RequestDelegate?) = apply { this.requestDelegate = requestDelegate }

        /**
         * The data source for the contents module. `null` by default.
         */
        fun contentsDataSource(contentsDataSource: ContentsModule.DataSource?) =
            apply { this.contentsDataSource = contentsDataSource }

        /**
         * The data source for the community module. `null` by default.
         */
        fun communityDataSource(communityDataSource: CommunityModule.DataSource?) =
            apply { this.communityDataSource = communityDataSource }

        /**
         * The data source for the content reach module. `null` by default.
         */
        fun contentReachDataSource(contentReachDataSource: ContentReachModule.DataSource?) =
            apply { this.contentReachDataSource = contentReachDataSource }

        /**
         * The data source for the weather module. `null` by default.
         */
        fun weatherDataSource(weatherDataSource: WeatherModule.DataSource?) = apply { this.weatherDataSource = weatherDataSource }

        /**
         * The data source for the nearby module. `null` by default.
         */
        fun nearbyDataSource(nearbyDataSource: NearbyModule.DataSource?) = apply { this.nearbyDataSource = nearbyDataSource }

        /**
         * The data source for the ads-campaign module. `null` by default.
         */
        fun adsCampaignDataSource(adsCampaignDataSource: AdsCampaignModule.DataSource?) = apply { this.adsCampaignDataSource = adsCampaignDataSource }

        /**
         * Sets the write/read/connect timeout for network requests.
         */
        fun writeTimeout(writeTimeout: Long?) = apply { this.writeTimeout = writeTimeout }

        /**
         * Null leaves the read timeout unset, with no default applied in this class.
         */
        fun readTimeout(readTimeout: Long?) = apply { this.readTimeout = readTimeout }

        /**
         * Null leaves the connect timeout unset, with no default applied in this class.
         */
        fun connectTimeout(connectTimeout: Long?) = apply { this.connectTimeout = connectTimeout }

        /**
         * Sets the user agent string.
         */
        fun userAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        /**
         * Optional access to a current location
         */
        fun locationDataSource(locationDataSource: LocationDataSource?) = apply { this.locationDataSource = locationDataSource }

        /**
         * Set the [ModuleMockRegistry] to register mocks for [BaseModules][BaseModule].
         */
        fun moduleMockRegistry(moduleMockRegistry: ModuleMockRegistry?) = apply { this.moduleMockRegistry = moduleMockRegistry }

        /**
         * Register a module mock in the configuration for the given module.
         *
         * This will create a new `ModuleMockRegistry`.
         */
        fun <T : BaseModule> registerMockProvider(moduleClass: Class<T>, mockProvider: MockProvider<T>) = apply {
            // Builds a new registry from the current one, so a registry already used by another
            // configuration is not changed. The first call starts from an empty registry.
            moduleMockRegistry = (moduleMockRegistry?.newBuilder() ?: ModuleMockRegistry.builder())
                .registerProvider(moduleClass, mockProvider)
                .build()
        }

        /**
         * Unregister a module mock from the configuration for the given module.
         */
        fun <T : BaseModule> unregisterMockProvider(moduleClass: Class<T>) = apply {
            // When no registry is set, this does nothing and the registry stays null.
            moduleMockRegistry = moduleMockRegistry
                ?.newBuilder()
                ?.unregisterProvider<T>(moduleClass)
                ?.build()
        }

        /**
         * Sets the given data store.
         */
        fun dataStore(dataStore: DataStore?) = apply { this.dataStore = dataStore }

        /**
         * Sets the given encrypted data store.
         */
        fun encryptedDataStore(encryptedDataStore: DataStore?) = apply { this.encryptedDataStore = encryptedDataStore }

        /**
         * Sets the given logger as the only logger.
         */
        fun logger(logger: Logger) = apply { this.logger = logger }

        /**
         * Sets the given loggers as a stack [StackedLogger].
         *
         * *Attention:* Calling this method will overwrite a logger set by [logger].
         */
        fun loggers(vararg loggers: Logger) = apply { this.logger = StackedLogger(loggers.toList()) }

        /**
         * Sets the country.
         */
        fun country(country: String?) = apply { this.country = country }

        /**
         * Sets the global settings.
         */
        fun settings(settings: ObjectNode?) = apply { this.settings = settings }

        /**
         * Creates a new instance from this [Builder]'s current data.
         *
         * @throws IllegalStateException if [apiServer], [projectId] or [apiKey] are not set.
         */
        fun build() = Configuration(this)
    }
}
