/*
 * Turns a content image path or a dtp image id into an https url on the configured api server. The
 * url carries the project id, the api key and any size and alpha options as query parameters. Both
 * kinds of url go through createUrl, and they differ only in the path segment.
 */
package com.zendelix.sdk.api.image

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.modules.ImageModule
import com.zendelix.sdk.utils.UriBuilder

/**
 * Builds the urls of content images and dtp images, with the size and format of the options.
 */
internal class ImgOAStatic(oa: OABase, configuration: Configuration) : BaseApi(oa, configuration), ImageModule {

    override fun getImageUrl(relativePath: String?): String? = getImageUrl(relativePath, null)

    override fun getImageUrl(relativePath: String?, options: BaseImageOptions?): String? =
        createUrl("image", relativePath, options)

    override fun getDtpImageUrl(id: String?, options: BaseImageOptions?): String? =
        createUrl("dtpimage", id, options)

    private fun createUrl(type: String, id: String?, options: BaseImageOptions?): String? {
        if (id.isNullOrBlank()) {
            return null
        }
        // Absolute urls are returned untouched, so options are not applied to them.
        if (id.startsWith("http://") || id.startsWith("https://")) {
            return id
        }
        val builder = UriBuilder()
            .scheme("https")
            .authority(configuration.apiServer.value)
            .appendPath("api")
            .appendPath(type)
            .appendPath(id)
            .appendQueryParameter("project", configuration.projectId)
            .appendQueryParameter("key", configuration.apiKey)
        // Only positive sides are sent: crop(150, 150) gives w=150, h=150 and crop=true, while
        // maintainAspect(0, 300) gives just h=300.
        options?.mSize?.let { size ->
            if (size.width > 0) builder.appendQueryParameter("w", size.width.toString())
            if (size.height > 0) builder.appendQueryParameter("h", size.height.toString())
            if (size.isCrop) builder.appendQueryParameter("crop", "true")
        }
        if (options?.mAlpha == true) {
            builder.appendQueryParameter("alpha", "true")
        }
        return builder.build().toString()
    }
}
