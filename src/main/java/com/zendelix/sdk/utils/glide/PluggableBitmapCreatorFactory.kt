package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.zendelix.sdk.ResultListener
import java.util.Locale

/**
 * Glide [ModelLoaderFactory] that serves providing local bitmap
 * images via [PluggableBitmapCreatorFactory.PluggableBitmapLoader]
 */
object PluggableBitmapCreatorFactory : ModelLoaderFactory<PluggableBitmapData, Bitmap> {

    /**
     * Read only when Glide calls build, so loaders built earlier keep the value they captured.
     */
    var pluggableBitmapLoader: PluggableBitmapLoader? = null

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PluggableBitmapData, Bitmap> {
        return PluggableImageCreator(pluggableBitmapLoader)
    }

    override fun teardown() {
        // Cancels every running request of the current loader, because the per-fetch cancel does
        // nothing.
        pluggableBitmapLoader?.cancel()
    }

    class PluggableImageCreator(private val pluggableBitmapLoader: PluggableBitmapLoader?) : ModelLoader<PluggableBitmapData, Bitmap> {

        override fun buildLoadData(
            pluggableBitmapData: PluggableBitmapData,
            width: Int,
            height: Int,
            options: Options
        ): ModelLoader.LoadData<Bitmap>? {
            // The cache key is the uri plus "#pluggable", which keeps these bitmaps apart from
            // entries stored under the bare uri. A null uri gives "null#pluggable".
            return ModelLoader.LoadData(
                ObjectKey(
                    String.format(
                        Locale.ENGLISH,
                        PLUGGABLE_IMAGE_URI_TEMPLATE,
                        pluggableBitmapData.uri
                    )
                ),
                BitmapCreator(pluggableBitmapLoader, pluggableBitmapData, width, height)
            )
        }

        override fun handles(pluggableBitmapData: PluggableBitmapData): Boolean {
            // Returning false when no loader is set lets Glide fall through to other model
            // loaders.
            return pluggableBitmapLoader != null && pluggableBitmapLoader.canLoad(pluggableBitmapData)
        }

        companion object {
            private const val PLUGGABLE_IMAGE_URI_TEMPLATE = "%s#pluggable"
        }
    }

    class BitmapCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?,
        private val pluggableBitmapData: PluggableBitmapData,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            // The constructor allows a null loader, so the fetch fails here instead of throwing.
            if (pluggableBitmapLoader == null) {
                callback.onLoadFailed(Exception("Failed to load bitmap: pluggableImageLoader is null"))
                return
            }

            // The outcome arrives through the listener, which may run on any thread. A null bitmap
            // is reported as a failure, never as data.
            pluggableBitmapLoader.load(pluggableBitmapData, width, height) { bitmap ->
                if (bitmap != null) {
                    callback.onDataReady(bitmap)
                } else {
                    callback.onLoadFailed(Exception("Failed to load bitmap for ${pluggableBitmapData.uri}"))
                }
            }
        }

        override fun cleanup() {
            // nothing to do
        }

        /**
         * Single requests cannot be cancelled; only teardown cancels, and it cancels everything.
         */
        override fun cancel() {
            // nothing to do
        }

        override fun getDataClass(): Class<Bitmap> {
            return Bitmap::class.java
        }

        override fun getDataSource(): DataSource {
            // Reported as LOCAL so Glide treats the result as locally produced when choosing its
            // caching.
            return DataSource.LOCAL
        }
    }

    /**
     * An interface that allows providing locally available bitmap images
     * via `{@link PluggableBitmapLoader} `
     */
    interface PluggableBitmapLoader {
        /**
         * Checks if the PluggableBitmapLoader can load an image for input
         * [PluggableBitmapData] with defined uri in [PluggableBitmapData.uri]
         */
        fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean

        /**
         * Asynchronously load an image for input [PluggableBitmapData] with defined
         * uri in [PluggableBitmapData.uri].
         * `resultListener` will be called to return the loaded bitmap if image was loaded successfully or `null` if loading failed.
         *
         * @param pluggableBitmapData
         * @param resultListener callback to set loaded bitmap
         */
        fun load(
            pluggableBitmapData: PluggableBitmapData,
            width: Int,
            height: Int,
            resultListener: ResultListener<Bitmap>
        )

        /**
         * Cancels all running image requests
         */
        fun cancel()
    }
}
