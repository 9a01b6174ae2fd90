/*
 * Plugs avalanche icon models into Glide as a model loader that draws the bitmap locally instead
 * of fetching it. The loader works out each side from Glide's target size, then from the model's
 * own size, then falls back to 96. It hands both sides to a Fetcher that draws the triangle at
 * once.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage
import com.zendelix.sdk.api.avalanchereport.AvalancheReportTriangleFactory

/**
 * Draws the bitmaps of [AvalancheIconImage]s for Glide, at the requested target size.
 */
internal class AvalancheImageCreatorFactory(context: Context) : ModelLoaderFactory<AvalancheIconImage, Bitmap> {

    /**
     * The application context is kept, so the factory does not hold on to the context it was built
     * with.
     */
    private val context: Context = context.applicationContext

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<AvalancheIconImage, Bitmap> =
        object : ModelLoader<AvalancheIconImage, Bitmap> {
            // The model itself is the cache key, so cache hits depend on the model's equals and
            // hashCode.
            override fun buildLoadData(model: AvalancheIconImage, width: Int, height: Int, options: Options) =
                ModelLoader.LoadData(ObjectKey(model), Fetcher(model, size(width, model.mSize?.width), size(height, model.mSize?.height)))

            override fun handles(model: AvalancheIconImage) = true
        }

    override fun teardown() {
    }

    /**
     * With a non-positive target and a model width of 200 the result is 200; with no positive
     * model size either, it is 96.
     */
    private fun size(targetSize: Int, modelSize: Int?): Int = when {
        targetSize > 0 -> targetSize
        modelSize != null && modelSize > 0 -> modelSize
        else -> DEFAULT_SIZE
    }

    private inner class Fetcher(
        private val model: AvalancheIconImage,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {

        /**
         * Drawing is synchronous, so cancel has no pending work to stop and cleanup has nothing to
         * release.
         */
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            callback.onDataReady(
                AvalancheReportTriangleFactory.createTriangleViewBitmap(
                    context, width, height, model.bottom, model.top, model.altitudeString
                )
            )
        }

        override fun cleanup() {
        }

        override fun cancel() {
        }

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }

    companion object {
        private const val DEFAULT_SIZE = 96
    }
}
