/*
 * Builds share-image URLs for an item with a numeric id, pointing either at one of its images or
 * at its map. Each public method checks the ids. If an id is invalid, it logs an error and returns
 * null. Otherwise it passes the ids to a private builder, which removes the "v2" path segment from
 * the base URI, appends "shareImage" and adds query parameters. A missing size falls back to
 * Size.BEST, and the imperial flag picks the "defaultNonSI" quantity map instead of "default".
 * Cached responses may be served stale for up to 28 days.
 */
package com.zendelix.sdk.api.socialshareimage

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.SocialShareImageModule
import com.zendelix.sdk.utils.UriBuilder

internal class SocialShareImageApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration), SocialShareImageModule {

    override fun getSocialImageUrl(
        ooiId: String?,
        imageId: String?,
        size: SocialShareImageModule.Size?,
        distanceUnitTypeImperial: Boolean
    ): String? {
        // Regex.matches must match the whole string, so values like "12a" or "" fail. A null id
        // short-circuits before matches is reached.
        if (ooiId == null || !Regex("[0-9]+").matches(
                ooiId
            ) || imageId == null || !Regex("[0-9]+").matches(imageId)
        ) {
            configuration.logger.e(
                SocialShareImageModule::class.java.name,
                "ooiId or imageId parameter was invalid"
            )
            // Bad input yields null rather than an exception, so callers must handle a missing
            // URL.
            return null
        }
        return getShareImageUriBuilder(ooiId, imageId, size, distanceUnitTypeImperial)
            .build().toString()
    }

    override fun getSocialMapUrl(
        ooiId: String?,
        size: SocialShareImageModule.Size?,
        distanceUnitTypeImperial: Boolean
    ): String? {
        // Only the item id is checked here, because the map URL carries no image id.
        if (ooiId == null || !Regex("[0-9]+").matches(
                ooiId
            )
        ) {
            configuration.logger.e(
                SocialShareImageModule::class.java.name,
                "id parameter was invalid"
            )
            return null
        }
        return getShareMapUriBuilder(ooiId, size, distanceUnitTypeImperial).build()
            .toString()
    }

    // 28 days in seconds
    override val defaultCachingOptions get() = CachingOptions.builder()
        .maxStale(2419200)
        .build()

    private fun getShareImageUriBuilder(
        ooiId: String?, imageId: String?,
        size: SocialShareImageModule.Size?,
        distanceUnitTypeImperial: Boolean
    ): UriBuilder {
        // Example: ooiId "123", imageId "456", size null and imperial true give the query
        // parameters i=123, image=456, size set to the BEST identifier, and
        // _quantityMap=defaultNonSI.
        return getBaseUriBuilder(false)
            .removePath("v2")
            .appendPath("shareImage")
            .appendQueryParameter("i", ooiId)
            .appendQueryParameter("image", imageId)
            .appendQueryParameter(
                "size",
                size?.identifier ?: SocialShareImageModule.Size.BEST.identifier
            )
            .appendQueryParameter("_quantityMap", if (distanceUnitTypeImperial) "defaultNonSI" else "default")
    }

    private fun getShareMapUriBuilder(
        ooiId: String?,
        size: SocialShareImageModule.Size?,
        distanceUnitTypeImperial: Boolean
    ): UriBuilder {
        // This differs from the image builder only in adding "map" with a null value where that
        // one adds "image" with the image id.
        return getBaseUriBuilder(false)
            .removePath("v2")
            .appendPath("shareImage")
            .appendQueryParameter("i", ooiId)
            .appendQueryParameter("map", null)
            .appendQueryParameter(
                "size",
                size?.identifier ?: SocialShareImageModule.Size.BEST.identifier
            )
            .appendQueryParameter("_quantityMap", if (distanceUnitTypeImperial) "defaultNonSI" else "default")
    }
}
