@file:JvmName("AudioGuideKt")

package app.fennolio

import android.content.Context
import android.net.Uri
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Only images that carry audio info and are marked for the audio guide count; a null or empty
 * image list gives false.
 */
fun OoiDetailed.hasAudioGuideImages(): Boolean = if (!images.isNullOrEmpty()) images.any {
    it.audioInfo != null && it.hasRelation(
        ImageSnippet.Relation.IS_FOR_AUDIOGUIDE
    )
} else false

/**
 * Keeps the same audio guide images as hasAudioGuideImages, in their original order; a null or
 * empty image list gives null instead of an empty list.
 */
fun OoiDetailed.filterAudioGuideImages(): List<Image>? = if (!images.isNullOrEmpty()) images.filter {
    it.audioInfo != null && it.hasRelation(
        ImageSnippet.Relation.IS_FOR_AUDIOGUIDE
    )
}.filterNotNull() else null

fun OoiSnippet.isSupportedPoiType(): Boolean {
    return when (this.type) {
        OoiType.POI, OoiType.FACILITY, OoiType.HUT,
        OoiType.GASTRONOMY, OoiType.LODGING -> true
        else -> false
    }
}

/**
 * Load the audio links from the backend if available. As the image id is used as key to obtain the
 * audio file for a specific image the ids are listed in the same order as the images.
 */
fun List<Image>.loadAudioGuideMedia(
        context: Context,
        callback: ResultListener<List<MediaItem>>
) {
    // Convert images to a list of ids
    RepositoryManager.instance(context)
            .loadAudioUrls(this.map { it.id })
            .async { urls ->
                deliverMediaItems(callback, this, urls)
            }
}

private fun deliverMediaItems(
        callback: ResultListener<List<MediaItem>>,
        images: List<Image>,
        urls: List<String>?
) {
    // The url list is read by index, so it must follow the order of the images; a null url list
    // makes every item fall back to the image's own audio file.
    val mediaItems = images.mapIndexed { index: Int, image: Image ->
        // Fall back to the image's own audio file when no url was loaded for it
        val uri = Uri.parse(urls?.get(index) ?: image.audioInfo.audioFile)
        // The media id is the image id, which ties each playable item back to its image; the long
        // text is preferred, then the short one.
        val item = MediaItem.Builder()
                .setMediaId(image.id)
                .setUri(uri)
                .setMediaMetadata(MediaMetadata.Builder()
                        .setTitle(image.title)
                        .build())
                .setTag(image.texts?.long ?: image.texts?.short)
                .build()
        item
    }

    // The callback always gets one item per image, in image order.
    callback.onResult(mediaItems.toList())
}

/**
 * One shared progressive factory is built from the data source factory and reused, so the result
 * has one source per media item in the same order.
 */
fun List<MediaItem>.createMediaSources(dataSourceFactory: DataSource.Factory): List<MediaSource> {
    val mediaSources = mutableListOf<MediaSource>()
    val progressiveMediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
    this.forEach { mediaItem ->
        val mediaSource = progressiveMediaSource.createMediaSource(mediaItem)
        mediaSources.add(mediaSource)
    }
    return mediaSources
}
