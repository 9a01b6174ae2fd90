/*
 * Produces a URL for a static map image of an item with a numeric id. The public overloads
 * validate the id and delegate to createStaticMapUrl. On a production API server, that method
 * first looks for a per-type template under the "staticMapTemplateUrls" settings entry and fills
 * in its placeholders. If there is no template, it builds an https URL under /api/staticmap on the
 * API server, carrying the project, key, language, id and size parameters. A missing size becomes
 * Size.L_SQUARE in both paths.
 */
package com.zendelix.sdk.api.staticmap

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.StaticMapModule
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.UriBuilder

public class StaticMapApi(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration),
    StaticMapModule {
    /**
     * Passing size as null makes the URL use the L_SQUARE identifier.
     */
    override fun getStaticMapUrl(id: String?, ooiType: OoiType?): String? {
        return getStaticMapUrl(id, ooiType, null)
    }

    override fun getStaticMapUrl(
        id: String?,
        ooiType: OoiType?,
        size: StaticMapModule.Size?
    ): String? {
        // check id for exact digits
        if (id == null || !Regex("[0-9]+").matches(
                id
            )
        ) {
            configuration.logger.e(StaticMapModule::class.java.name, "id parameter was invalid")
            // A null or non-digit id is logged and returns null, so no URL is built.
            return null
        }
        // Past the check, id is smart-cast from String? to String for the private builder.
        return createStaticMapUrl(id, ooiType, size)
    }

    // 28 days in seconds
    override val defaultCachingOptions get() = CachingOptions.builder()
        .maxStale(2419200)
        .build()

    /**
     * Returns a directly usable url for a static map of a given id and ooi type.
     *
     * @param id the id
     * @param ooiType the ooiType
     *
     * @return the url
     */
    private fun createStaticMapUrl(
        id: String,
        ooiType: OoiType?,
        size: StaticMapModule.Size?
    ): String {
        // Server template on production system?
        if (configuration.apiServer.isProduction && ooiType != null && configuration.settings?.has(
                "staticMapTemplateUrls"
            ) == true
        ) {
            // The template is looked up by the OoiType's mRawValue, and a null at any step of the
            // chain leaves templateUrl null.
            val templateUrl: String? = configuration.settings
                ?.get("staticMapTemplateUrls")
                ?.get(ooiType.mRawValue)
                ?.textValue()

            // With no template for this type, control falls through to the default URL.
            if (templateUrl != null) {
                // The escaped "\${id}" is the literal text ${id}, not Kotlin interpolation.
                // replace swaps every occurrence and leaves templates without a placeholder
                // unchanged. Example: id "42" and a null size put "42" and the L_SQUARE identifier
                // into the template.
                return templateUrl
                    .replace("\${id}", id)
                    .replace("\${lang}", BaseApi.getLanguageFromLocale(configuration.locale))
                    .replace(
                        "\${size}",
                        size?.identifier ?: StaticMapModule.Size.L_SQUARE.identifier
                    )
            }
        }

        // Default implementation

        return UriBuilder()
            .scheme("https")
            .authority(configuration.apiServer.value)
            .appendPath("api")
            .appendPath("staticmap")
            .appendQueryParameter("project", configuration.projectId)
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("lang", BaseApi.getLanguageFromLocale(configuration.locale))
            .appendQueryParameter("i", id)
            .appendQueryParameter(
                "size",
                size?.identifier ?: StaticMapModule.Size.L_SQUARE.identifier
            )
            .build()
            .toString()
    }
}
