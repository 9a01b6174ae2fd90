package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import app.fennolio.filterAudioGuideImages
import app.fennolio.loadAudioGuideMedia
import com.google.android.exoplayer2.MediaItem
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics2
import app.display.SingletonHolder
import java.util.LinkedList

/**
 * AudioGuidePlaylist handles holding and loading of audio guide media.
 *
 * The list with all the OoiDetailed items is called in this class "guides",
 * the media items loaded from their images are held in "mediaItems".
 */
class AudioGuidePlaylist private constructor(application: Context) {

    companion object : SingletonHolder<AudioGuidePlaylist, Context>(::AudioGuidePlaylist)

    private val appContext: Context = application

    /**
     * Media items in playback order
     */
    private val mediaItems: LinkedList<MediaItem> = LinkedList()

    /**
     * The audio guides the media items belong to
     */
    private val guides = LinkedList<OoiDetailed>()

    var listener: PlaylistListener? = null

    private fun appendMediaItems(mediaItemList: List<MediaItem>) {
        // An empty batch produces no listener call.
        if (mediaItemList.isNullOrEmpty()) {
            return
        }
        synchronized(mediaItems) {
            val initialPlaylistSize = mediaItems.size
            mediaItems.addAll(mediaItemList)
            // the first items are appended, later ones are inserted at the previous end of the list
            if (mediaItems.size > 0 && initialPlaylistSize == 0) {
                listener?.onItemsAppended(mediaItemList)
            } else {
                listener?.onItemsInserted(initialPlaylistSize, mediaItemList)
            }
        }
    }

    private fun insertMediaItems(index: Int, items: List<MediaItem>) {
        // The index must lie in 0..size. LinkedList.addAll throws IndexOutOfBoundsException
        // otherwise, for example for an indexOf result of -1.
        val initialPlaylistSize = mediaItems.size
        mediaItems.addAll(index, items)
        // into an empty list the items are appended, as the first items in appendMediaItems
        if (initialPlaylistSize == 0) {
            listener?.onItemsAppended(items)
        } else {
            listener?.onItemsInserted(index, items)
        }
    }

    /**
     * Appends the audio guides that are not in the playlist yet and loads their media.
     */
    fun addAudioGuides(ooiDetailedList: List<OoiDetailed>?) {
        if (ooiDetailedList.isNullOrEmpty()) {
            return
        }
        val filteredList = mutableListOf<OoiDetailed>()
        // filteredList collects the items that are not contained in the guide list yet
        for (item in ooiDetailedList) {
            // Guides already held, as decided by contains, are neither added again nor tracked
            // again.
            if (!guides.contains(item)) {
                filteredList.add(item)

                Analytics2.trackOoiAdded(
                    item.type.mRawValue,
                    item.category.id,
                    item.id,
                    item.title,
                )
            }
        }
        if (filteredList.isEmpty()) {
            return
        }

        // Synchronize modifying of the audio guide collections
        synchronized(guides) {
            guides.addAll(filteredList)
            loadImageItems(filteredList)
        }
    }

    private fun loadImageItems(ooiDetailedList: List<OoiDetailed>) {
        // Flatten the images of all guides into a single list
        ooiDetailedList.mapNotNull { it.filterAudioGuideImages() }.flatten()
            .loadAudioGuideMedia(appContext) { appendMediaItems(it) }
    }

    private fun insertAudioGuide(ooiDetailed: OoiDetailed?, indexOfCurrent: Int, indexOfMedia: Int) {
        if (ooiDetailed == null) return

        synchronized(guides) {
            // indexOfCurrent must lie in 0..size, or LinkedList.add throws.
            guides.add(indexOfCurrent, ooiDetailed)

            ooiDetailed.filterAudioGuideImages()?.also { mediaId ->
                mediaId.loadAudioGuideMedia(appContext) { insertMediaItems(indexOfMedia, it) }
            }
        }
    }

    /**
     * Inserts the ooiDetailed item at the position of the currently playing guide,
     * its media before the media of the currently playing guide.
     * Without a currently playing guide it is inserted at the start.
     */
    fun insertAudioGuideAfter(ooiDetailed: OoiDetailed?, currentPlaying: OoiDetailed?) {
        // A guide with no images would add no media, so it is not inserted at all.
        val mediaItemList = ooiDetailed?.filterAudioGuideImages() ?: return
        if (mediaItemList.isNullOrEmpty()) {
            return
        }

        val indexOfCurrent = when (currentPlaying) {
            // Without a playing guide, the new guide and its media go to the front.
            null -> 0
            else -> guides.indexOf(currentPlaying).coerceAtLeast(0)
        }

        when (currentPlaying) {
            null -> {
                insertAudioGuide(ooiDetailed, indexOfCurrent, 0)
            }

            else -> {
                // The playing guide's media are loaded to find where its first item sits. If it
                // has no images, nothing is inserted.
                currentPlaying.filterAudioGuideImages()?.also { img ->
                    img.loadAudioGuideMedia(appContext) { indexOfCurrentMedia ->
                        insertAudioGuide(
                            ooiDetailed,
                            indexOfCurrent,
                            mediaItems.indexOf(indexOfCurrentMedia[0]).coerceAtLeast(0),
                        )
                    }
                }
            }
        }
    }

    fun clear() {
        // Clearing does not notify the listener, so the player's queue is left as it is.
        synchronized(mediaItems) {
            mediaItems.clear()
        }
        synchronized(guides) {
            guides.clear()
        }
    }

    fun getMediaItem(index: Int): MediaItem? {
        // Any index outside 0 until size, including -1, yields null.
        if (!mediaItems.isNullOrEmpty() && index < mediaItems.size && index >= 0) {
            return mediaItems[index]
        }
        return null
    }

    fun findGuideByMediaId(mediaId: String?): OoiDetailed? {
        if (mediaId.isNullOrEmpty() || guides.isNullOrEmpty()) {
            return null
        }

        guides.forEach {
            // The first guide owning an image with this id wins.
            it.images.forEach { image ->
                if (image.id == mediaId) {
                    return it
                }
            }
        }
        return null
    }

    fun getTitleByMediaId(mediaId: String?): String? {
        return findGuideByMediaId(mediaId)?.title
    }

    interface PlaylistListener {
        fun onItemsInserted(index: Int, mediaItems: List<MediaItem>)

        fun onItemsAppended(mediaItems: List<MediaItem>)
    }
}
