/*
 * Builds an OA instance whose configuration layers app-specific parts over a base configuration: a
 * user agent, locales, a chain of request transformers around a caching request delegate, local
 * data sources, a location source, static map settings and an optional server override read from
 * the default shared preferences. Because that configuration is assembled before the superclass
 * constructor runs, the delegate and data sources are created without an OA, and init links them
 * to this instance afterwards. Each module accessor returns a mock registered in the configuration
 * if there is one. Otherwise it builds a new API object on every call. clearCache also empties
 * ApiCache.
 */
package com.zendelix.sdk

import android.content.Context
import android.os.Build
import android.os.LocaleList

import androidx.preference.PreferenceManager

import okhttp3.Credentials

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.pelvanix.PelvaNixApi
import com.zendelix.sdk.api.community.CommunityApiX
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.iap.InAppPurchasesApi
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.occupancy.OccupancyApi
import com.zendelix.sdk.api.paywall.PaywallApi
import com.zendelix.sdk.api.platformdata.PlatformDataApiX
import com.zendelix.sdk.api.project.ProjectApiX
import com.zendelix.sdk.api.pushnotification.PushNotificationApi
import com.zendelix.sdk.api.requests.AppStateRequestTransformer
import com.zendelix.sdk.api.requests.CmsRequestDelegate
import com.zendelix.sdk.api.requests.DebugParametersRequestTransformer
import com.zendelix.sdk.api.requests.PlatformSessionIdRequestTransformer
import com.zendelix.sdk.api.requests.RLocRequestTransformer
import com.zendelix.sdk.api.requests.TokenRequestTransformer
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate
import com.zendelix.sdk.api.routing.RoutingApi
import com.zendelix.sdk.api.routing.TravelTimeApi
import com.zendelix.sdk.api.socialshareimage.SocialShareImageApi
import com.zendelix.sdk.api.staticmap.StaticMapApi
import com.zendelix.sdk.api.sync.LocalAdsCampaignDataSource
import com.zendelix.sdk.api.sync.LocalCommunityDataSource
import com.zendelix.sdk.api.sync.LocalContentReachDataSource
import com.zendelix.sdk.api.sync.LocalContentsDataSource
import com.zendelix.sdk.api.sync.LocalNavigationDataSource
import com.zendelix.sdk.api.sync.LocalNearbyDataSource
import com.zendelix.sdk.api.sync.LocalProjectDataSource
import com.zendelix.sdk.api.sync.LocalWeatherDataSource
import com.zendelix.sdk.api.util.UtilImpl
import com.zendelix.sdk.api.vcard.VCardApi
import com.zendelix.sdk.modules.PelvaNixModule
import com.zendelix.sdk.modules.CommunityModuleX
import com.zendelix.sdk.modules.FilterModule
import com.zendelix.sdk.modules.InAppPurchasesModule
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.OccupancyModule
import com.zendelix.sdk.modules.PaywallModule
import com.zendelix.sdk.modules.PlatformDataModuleX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.modules.PushNotificationModule
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.modules.SocialShareImageModule
import com.zendelix.sdk.modules.StaticMapModule
import com.zendelix.sdk.modules.UtilModule
import com.zendelix.sdk.modules.VCardModule
import com.zendelix.sdk.modules.TravelTimeModule
import com.zendelix.sdk.objects.ooi.snippet.OoiType

import app.resources2.IconResolver

import java.util.Locale

/**
 * When no configuration is passed, it is read from the manifest, and a null result throws
 * IllegalArgumentException; createConfiguration runs inside the superclass call, so it cannot
 * reach this instance.
 */
class OAX @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = ManifestReader.getConfiguration(context)
        ?: throw IllegalArgumentException("Configuration must not be null")
) : OA(context, createConfiguration(context, configuration)) {

    /**
     * Each object here was built in createConfiguration before this instance existed, so this
     * gives it a reference to this instance; a null entry is skipped, while an entry of another
     * type makes the cast throw ClassCastException.
     */
    init {
        (this.configuration.requestDelegate as OARequestDelegate?)?.setOA(this)
        (this.configuration.contentsDataSource as LocalContentsDataSource?)?.setOA(this)
        (this.configuration.communityDataSource as LocalCommunityDataSource?)?.setOA(this)
        (this.configuration.contentReachDataSource as LocalContentReachDataSource?)?.setOA(this)
        (this.configuration.weatherDataSource as LocalWeatherDataSource?)?.setOA(this)
        (this.configuration.nearbyDataSource as LocalNearbyDataSource?)?.oa = this
        (this.configuration.adsCampaignDataSource as LocalAdsCampaignDataSource?)?.oa = this
    }

    override fun clearCache() {
        super.clearCache()
        // Runs after the base class has cleared its own caches, then drops every ApiCache entry
        // for this context.
        ApiCache.getInstance(context).evictAll()
    }

    /**
     * A mock registered for the module interface takes precedence; otherwise a new PelvaNixApi is
     * created on each call, so a caller that needs one instance must keep the result.
     */
    fun pelvaNix(): PelvaNixModule = configuration.getModuleMock(PelvaNixModule::class.java)
        ?: PelvaNixApi(this, configuration)

    fun communityX(): CommunityModuleX = configuration.getModuleMock(CommunityModuleX::class.java)
        ?: CommunityApiX(this, configuration)

    fun filterX(): FilterModule = configuration.getModuleMock(FilterModule::class.java)
        ?: FilterApiX(this, configuration)

    fun inAppPurchases(): InAppPurchasesModule = configuration.getModuleMock(InAppPurchasesModule::class.java)
        ?: InAppPurchasesApi(this, configuration)

    /**
     * Uses a copy of the configuration with connect, write and read timeouts all set to 60000, and
     * a navigation data source created and linked here rather than taken from the configuration.
     */
    fun navigation(): NavigationModule = configuration.getModuleMock(NavigationModule::class.java)
        ?: NavigationApi(
            this,
            configuration.newBuilder()
                .connectTimeout(60000L)
                .writeTimeout(60000L)
                .readTimeout(60000L)
                .build(),
            LocalNavigationDataSource().also { it.setOA(this) }
        )

    fun occupancy(): OccupancyModule = configuration.getModuleMock(OccupancyModule::class.java)
        ?: OccupancyApi(this, configuration)

    fun paywall(): PaywallModule = configuration.getModuleMock(PaywallModule::class.java)
        ?: PaywallApi(this, configuration)

    fun platformDataX(): PlatformDataModuleX = configuration.getModuleMock(PlatformDataModuleX::class.java)
        ?: PlatformDataApiX(this, configuration)

    /**
     * The project data source is created per call and linked to this instance, like the navigation
     * one.
     */
    fun projectX(): ProjectModuleX = configuration.getModuleMock(ProjectModuleX::class.java)
        ?: ProjectApiX(this, configuration, LocalProjectDataSource().also { it.setOA(this) })

    fun pushNotification(): PushNotificationModule = configuration.getModuleMock(PushNotificationModule::class.java)
        ?: PushNotificationApi(this, configuration)

    fun routing(): RoutingModule = configuration.getModuleMock(RoutingModule::class.java)
        ?: RoutingApi(this, configuration)

    fun socialShareImage(): SocialShareImageModule = configuration.getModuleMock(SocialShareImageModule::class.java)
        ?: SocialShareImageApi(this, configuration)

    fun staticMap(): StaticMapModule = configuration.getModuleMock(StaticMapModule::class.java)
        ?: StaticMapApi(this, configuration)

    /**
     * Gets the same 60000 timeouts as navigation but no local data source.
     */
    fun traveltime(): TravelTimeModule = configuration.getModuleMock(TravelTimeModule::class.java)
        ?: TravelTimeApi(
            this,
            configuration.newBuilder()
                .connectTimeout(60000L)
                .writeTimeout(60000L)
                .readTimeout(60000L)
                .build(),
        )

    fun util(): UtilModule = configuration.getModuleMock(UtilModule::class.java)
        ?: UtilImpl(this, configuration)

    fun vCard(): VCardModule = configuration.getModuleMock(VCardModule::class.java)
        ?: VCardApi(this, configuration)

    companion object {

        // The language comes from the JVM default locale, not the configured one; e.g. name "App",
        // model "X1" and release "14" with default language "de" give "App/3.17.17-4136282
        // (zendelix; X1; Android 14; de)".
        @JvmStatic
        fun userAgent(context: Context): String {
            val userAgentName = context.getString(R.string.userAgentName)
            val userAgentVersion = "3.17.17-4136282"
            return "${userAgentName}/${userAgentVersion} (zendelix; ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; ${Locale.getDefault().language})"
        }

        // Copies the base configuration and replaces its user agent, locale, device locales,
        // request delegate, data sources, location source and settings; the API server changes
        // only under the preference override below.
        private fun createConfiguration(
            context: Context,
            baseConfiguration: Configuration,
        ): Configuration {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            // Yields null, which keeps the base server, unless the override flag is true and the
            // stored value is non-null and differs from the default value; an unknown value, or
            // "other" without a stored custom URL, also yields null.
            val apiServer = if (preferences.getBoolean(
                    context.getString(R.string.serverOverrideEnabledKey),
                    false
                )
            ) {
                val serverUrl = preferences.getString(context.getString(R.string.serverOverrideKey), null)
                val defaultServer = context.getString(R.string.defaultServerValue)

                if (serverUrl != null && serverUrl != defaultServer) {
                    val productionServer =
                        context.getString(R.string.productionValue)
                    val approvalServer = context.getString(R.string.approvalValue)
                    val developmentServer =
                        context.getString(R.string.developmentValue)
                    val otherServer = context.getString(R.string.otherValue)

                    when (serverUrl) {
                        productionServer -> {
                            Configuration.ApiServer.production()
                        }
                        approvalServer -> {
                            Configuration.ApiServer.approval()
                        }
                        developmentServer -> {
                            Configuration.ApiServer.development()
                        }
                        otherServer -> {
                            preferences.getString(context.getString(R.string.customServerUrlKey), null)
                                ?.let { Configuration.ApiServer.other(it) }
                        }
                        else -> {
                            null
                        }
                    }
                } else {
                    null
                }
            } else {
                null
            }

            // The transformers are passed in this order; TokenRequestTransformer and
            // DebugParametersRequestTransformer get predicates that return true for every request,
            // while the other two filter on the API name taken from the encoded path.
            val requestTransformers = listOf(
                AppStateRequestTransformer(),
                TokenRequestTransformer { true },
                RLocRequestTransformer { r ->
                    val apiName = CmsRequestDelegate.extractApiName(r.url.encodedPath)
                    // A path that yields no API name is not transformed; e.g. a name containing
                    // "geosearch/regions" or "suggest" matches.
                    apiName != null && (apiName.contains("geosearch/regions") || apiName.contains("suggest"))
                },
                DebugParametersRequestTransformer(context) { true },
                PlatformSessionIdRequestTransformer { r ->
                    val apiName = CmsRequestDelegate.extractApiName(r.url.encodedPath)
                    // Only API names containing "tracing/aspect" get the platform session id.
                    apiName != null && apiName.contains("tracing/aspect")
                },
            )

            // The boolean resource decides whether CmsRequestDelegate sits between the
            // transformers and the caching delegate; the transformers wrap the outermost delegate
            // in both branches.
            val requestDelegate =
                if (context.resources.getBoolean(R.bool.alpindev)) {
                    // Route requests through the CMS delegate when enabled
                    WrapAndTransformRequestDelegate(
                        CmsRequestDelegate(ApiCacheRequestDelegate(context)),
                        requestTransformers
                    )
                } else {
                    WrapAndTransformRequestDelegate(
                        ApiCacheRequestDelegate(context),
                        requestTransformers
                    )
                }

            // The locale comes from a resource language tag, and the data sources here have no OA
            // yet; init supplies it once the superclass is constructed.
            val builder = baseConfiguration
                .newBuilder()
                .userAgent(userAgent(context))
                .locale(Locale.forLanguageTag(context.resources.getString(R.string.defaultLocaleTag)))
                .deviceLocales(deviceLocales())
                .requestDelegate(requestDelegate)
                .contentsDataSource(LocalContentsDataSource())
                .communityDataSource(LocalCommunityDataSource())
                .contentReachDataSource(LocalContentReachDataSource())
                .weatherDataSource(LocalWeatherDataSource())
                .nearbyDataSource(LocalNearbyDataSource())
                .adsCampaignDataSource(LocalAdsCampaignDataSource())
                .locationDataSource(OALocationDataSource(context))
                .settings(createAdditionalSettings(context))

            // An override matching the base server's value changes nothing; approval and
            // development servers take the base credentials or, if those are null, basic
            // credentials built from the constants below, while production or a custom server gets
            // null credentials.
            if (apiServer != null && apiServer.value != baseConfiguration.apiServer.value) {
                if (apiServer.isApproval || apiServer.isDevelopment) {
                    builder.apiServer(
                        apiServer,
                        baseConfiguration.credentials
                            ?: Credentials.basic(API_CREDENTIALS_USERNAME, API_CREDENTIALS_PASSWORD)
                    )
                } else {
                    builder.apiServer(apiServer, null)
                }
            }

            return builder.build()
        }

        // Copies the adjusted default LocaleList in its order of preference; an empty list gives
        // an empty result.
        private fun deviceLocales(): List<Locale> {
            val localeList = LocaleList.getAdjustedDefault()
            return ArrayList<Locale>().let { result ->
                for (i in 0 until localeList.size()) {
                    val locale = localeList.get(i)
                    result.add(locale)
                }
                result
            }
        }

        // Looks up a string resource named "app__static_map_template_urls__" plus each type's raw
        // value, where a resource id of 0 means not found; OTHER's string is never a key itself
        // but fills in for types without their own; e.g. with OTHER = u0, type A = u1 and type B
        // undefined, the map is {A: u1, B: u0}.
        private fun createAdditionalSettings(context: Context): ObjectNode {
            val settings = ObjectMappers.getSharedMapper().createObjectNode()
            val defaultStaticMapTemplateUrl =
                IconResolver.getResourceId(context, "app__static_map_template_urls__${OoiType.OTHER.mRawValue}", "string")
                    .takeIf { it != 0 }
                    ?.let { context.getString(it) }
            val staticMapTemplateUrlsMap = OoiType.values().mapNotNull {
                if (it == OoiType.OTHER)
                    null
                else {
                    val urlId = IconResolver.getResourceId(
                        context,
                        "app__static_map_template_urls__${it.mRawValue}",
                        "string"
                    )
                    if (urlId != 0) {
                        it.mRawValue to context.getString(urlId)
                    } else if (defaultStaticMapTemplateUrl != null) {
                        it.mRawValue to defaultStaticMapTemplateUrl
                    } else {
                        null
                    }
                }
            }.toMap()

            // With no resources at all the map is empty and the settings stay an empty object
            // without this key.
            if (staticMapTemplateUrlsMap.isNotEmpty()) {
                settings.set<ObjectNode>(
                    ADDITIONAL_SETTINGS_KEY_STATIC_MAP_TEMPLATE_URLS,
                    ObjectMappers.getSharedMapper().convertValue(staticMapTemplateUrlsMap, ObjectNode::class.java)
                )
            }

            return settings
        }

        // Key in the additional settings under which the type-to-URL object is stored.
        const val ADDITIONAL_SETTINGS_KEY_STATIC_MAP_TEMPLATE_URLS = "staticMapTemplateUrls"

        // Api credentials

        const val API_CREDENTIALS_USERNAME = "<API_USERNAME>"
        const val API_CREDENTIALS_PASSWORD = "<API_PASSWORD>"
    }
}
