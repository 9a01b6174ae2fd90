/*
 * Hooks the SDK's images into Glide. Ordinary URL loads are sent through an OkHttp client that
 * adds the SDK's default headers. Loaders for the SDK's own image models are put ahead of any
 * others Glide has for the same model and output. One OAX built from the Glide context supplies
 * the configuration and the module objects for these loaders. Manifest scanning is switched off
 * and no builder options are changed, so Glide keeps its defaults for everything else.
 */
package com.zendelix.sdk

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage
import com.zendelix.sdk.api.coroutine.DefaultHeaderInterceptor
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.api.sync.AvalancheImageCreatorFactory
import com.zendelix.sdk.api.sync.LocalImageDataSource
import com.zendelix.sdk.api.sync.SocialShareImageLoaderFactory
import com.zendelix.sdk.api.sync.StaticMapImageLoaderFactory
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import java.io.InputStream
import okhttp3.OkHttpClient

/**
 * @exclude
 */
@Suppress("unused")
class OAAppGlideModule : AppGlideModule() {

    /**
     * Registers the custom model loaders and bitmap creators in Glide's [Registry].
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        // Created once and shared by the registrations below, so the loaders that use it take
        // their values from the same instance.
        val oax = OAX(context)
        registerUrlModel(oax, registry)
        registerStorageData(context, registry)
        registerStaticMap(context, oax, registry)
        registerAvalancheIcon(context, registry)
        registerWaypointIcon(oax, registry)
        registerPluggableBitmap(registry)
        registerSocialShareImage(context, oax, registry)
    }

    /**
     * Left empty, so Glide's default cache, pool and decode settings apply.
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {

    }

    /**
     * False stops Glide from scanning AndroidManifest for old-style GlideModule entries, so only
     * this module configures Glide.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    /**
     * Default url loader
     */
    private fun registerUrlModel(oax: OAX, registry: Registry) {
        val model = GlideUrl::class.java
        val data = InputStream::class.java
        // This client is built here on its own and not through HttpClientHelper, so it shares no
        // settings with the SDK's API client beyond these three header values, which are read once
        // at registration.
        val client = OkHttpClient.Builder()
            .addInterceptor(
                DefaultHeaderInterceptor(
                    deviceLocales = oax.configuration.deviceLocales,
                    userAgent = oax.configuration.userAgent,
                    credentials = oax.configuration.credentials
                )
            )
            .build()
        val factory = OkHttpUrlLoader.Factory(client)
        // replace removes every existing GlideUrl-to-InputStream loader, including Glide's default
        // HttpUrlConnection one, so each GlideUrl load uses this client.
        registry.replace(model, data, factory)
    }

    /**
     * Loads [OAImage]s from local data.
     */
    private fun registerStorageData(context: Context, registry: Registry) {
        val model = OAImage::class.java
        val data = InputStream::class.java
        val fetcherFactory = LocalImageDataSource(
            context
        )
        // prepend puts this loader in front of any existing OAImage-to-InputStream loader, so
        // Glide tries it first.
        registry.prepend(model, data, fetcherFactory)
    }

    /**
     * Loads static map images.
     */
    private fun registerStaticMap(context: Context, oax: OAX, registry: Registry) {
        val model = StaticMapImage::class.java
        val data = InputStream::class.java
        val factory = StaticMapImageLoaderFactory(
            context,
            oax.staticMap()
        )
        registry.prepend(model, data, factory)
    }

    /**
     * Creates a Bitmap for an [AvalancheIconImage].
     */
    private fun registerAvalancheIcon(context: Context, registry: Registry) {
        val model = AvalancheIconImage::class.java
        // With Bitmap as the data class the factory hands Glide a finished bitmap, so no stream is
        // decoded for this model.
        val data = Bitmap::class.java
        val factory = AvalancheImageCreatorFactory(
            context = context
        )
        registry.prepend(model, data, factory)
    }

    /**
     * Loads waypoint icons.
     */
    private fun registerWaypointIcon(oax: OAX, registry: Registry) {
        val model = WaypointIconLoaderFactory.OAWaypointIcon::class.java
        val data = InputStream::class.java
        val factory = WaypointIconLoaderFactory(
            oax.platformData()
        )
        // The waypoint loader is given the platform data module, not the context.
        registry.prepend(model, data, factory)
    }

    /**
     * Creates a Bitmap for [PluggableBitmapData].
     */
    private fun registerPluggableBitmap(registry: Registry) {
        val model = PluggableBitmapData::class.java
        val data = Bitmap::class.java
        // The factory is used as a single shared object rather than a new instance.
        val factory = PluggableBitmapCreatorFactory
        registry.prepend(model, data, factory)
    }

    /**
     * Loads social share images.
     */
    private fun registerSocialShareImage(context: Context, oax: OAX, registry: Registry) {
        val model = SocialShareImage::class.java
        val data = InputStream::class.java
        val fetcherFactory = SocialShareImageLoaderFactory(
            context,
            oax.socialShareImage()
        )
        registry.prepend(model, data, fetcherFactory)
    }

}
