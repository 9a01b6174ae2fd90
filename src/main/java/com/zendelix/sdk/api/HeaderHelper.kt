package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.utils.UriBuilder
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Helper class for working with known HTTP headers.
 */
internal object HeaderHelper {

    /**
     * Generates the value for the "Authorization" header based on the provided
     * configuration and the current authorization value.
     */
    @JvmStatic
    public fun authorizationHeaderValue(
        configuration: Configuration,
        currentAuthorizationValue: String?
    ): String? = authorizationHeaderValue(configuration.credentials, currentAuthorizationValue)

    @JvmStatic
    public fun authorizationHeaderValue(
        credentials: String?,
        currentAuthorizationValue: String?
    ): String? {
        // Without credentials the current value passes through unchanged, even when null.
        return if (credentials == null)
            currentAuthorizationValue
        else
            UriBuilder.joinTokens(
                ",",
                listOfNotNull(credentials, currentAuthorizationValue)
            )
    }

    /**
     * Generates the value for the "Accept-Language" header based on the given list of locales.
     */
    @JvmStatic
    public fun acceptedLanguageHeaderValue(
        locales: List<Locale>
    ): String {
        // An empty list falls back to the default locale, so reduce always has at least one
        // element.
        val localeList = if (locales.isEmpty()) listOf(Locale.getDefault()) else locales

        var factor = 1.0

        return localeList
            .map { it.toLanguageTag() }
            .reduce { acc, localeTag ->
                factor -= 0.1
                // Each later locale gets 0.1 less, e.g. de, en, fr gives "de, en;q=0.9, fr;q=0.8";
                // the first has no q value.
                val factorStr = String.format(Locale.ENGLISH, "%.1f", factor)
                "$acc, $localeTag;q=$factorStr"
            }
    }

}
