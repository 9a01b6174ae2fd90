/*
 * Runs an audio guide session that follows the user's location. On each location update it builds
 * a box around the position and fetches the guides for that box, or reuses the previous result
 * when the box has barely moved. It keeps the guides whose notification radius covers the
 * position, sorts them nearest first and adds them to the shared playlist. The playlist reports
 * its appended or inserted media back through PlaylistListener, and these calls are forwarded to
 * the player controller. Player callbacks, registered in restartSession, track the current item,
 * store its ids in preferences and notify listeners, while speech callbacks pause and resume
 * playback.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import androidx.lifecycle.Observer
import app.fennolio.AudioGuidePreferences
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.zendelix.navigation.TTS
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import app.display.SingletonHolder
import app.geo.MapBounds
import geo2.GeoUtils
import kotlinx.coroutines.launch
import app.menu.ActionModel
import app.extensions.notificationDistanceOf
import app.extensions.toApiLocation
import app.extensions.toLocation

/**
 * Manages the audio guide session: fetches the audio guides around the current location,
 * feeds the ones in range into the [AudioGuidePlaylist] and controls the [AudioGuidePlayer].
 *
 * Audio guides in range are ordered by:
 * 1. The distance to the current location: the nearer item comes first.
 * 2. Otherwise the notification distance in descending order: the item with the greater radius comes first.
 * 3. Otherwise the items are considered equal.
 */
class AudioGuideManager private constructor(application: Context) : Observer<Location>, AudioGuidePlaylist.PlaylistListener, TTS.Listener {

    /**
     * Callers get the single instance through this companion, which is handed the private
     * constructor.
     */
    companion object : SingletonHolder<AudioGuideManager, Context>(::AudioGuideManager)

    private val appContext: Context = application

    private val oax: OAX = OAX(appContext)

    private val audioGuidePreferences = AudioGuidePreferences(appContext)

    private val listeners = mutableListOf<AudioGuideManagerListener>()

    /**
     * Set to true only after setUpMediaSession creates a player, and set back to false in stop;
     * insertAudioGuide and appendAudioGuide do nothing while it is false.
     */
    var isActive = false

    private var playerController = AudioGuidePlayer.getInstance(appContext)

    /**
     * Registers this manager as the playlist's listener, so media the playlist loads later reaches
     * the player through onItemsInserted and onItemsAppended.
     */
    private var playlist = AudioGuidePlaylist.getInstance(appContext).apply {
        listener = this@AudioGuideManager
    }

    var currentMediaItem: MediaItem? = null

    var currentDetailed: OoiDetailed? = null

    /**
     * Box of the last real fetch; fetchAudioGuides compares each new box against it to decide
     * whether to fetch again.
     */
    private var lastBbox: BoundingBox? = null

    /**
     * Result of the last fetch, returned again when the box has not moved enough to justify a new
     * request.
     */
    private var audioGuides: List<OoiDetailed>? = null

    // Observer<Location> implementation
    override fun onChanged(location: Location) {
        location ?: return

        // The fetch runs as a coroutine on oax, so cancelRequests in stop can cancel any request
        // still in flight.
        boundingBoxAround(location)?.also { boundingBox ->
            oax.launch {
                audioGuides = fetchAudioGuides(boundingBox)

                // Guides already in the playlist are skipped by addAudioGuides, so repeated
                // updates at the same place add nothing.
                filterAudioGuides(location, audioGuides)?.also {
                    playlist.addAudioGuides(it)
                }
            }
        }
    }

    private fun cancelRequests() {
        oax.cancel()
    }

    fun handleSpeechStart() {
        playerController.pause()
    }

    fun handleSpeechCompleted() {
        playerController.resume()
    }

    /**
     * Clears the playlist and sets up the media session if there is none yet.
     */
    fun restartSession() {
        playlist.clear()
        setUpMediaSession()
    }

    fun stop() {
        // isActive is cleared first so that listeners notified on the next line see the session as
        // inactive.
        isActive = false
        // Notify the UI before we release the audio guide
        notifyActiveChanged()
        // Clears the current item and the stored playing ids before the player is released.
        updateCurrentMediaItem(null)

        playerController.release()

        playlist.clear()

        // Resetting the cached box and result makes the next session's first location update fetch
        // again.
        lastBbox = null
        audioGuides = null

        cancelRequests()
    }

    fun addListener(listener: AudioGuideManagerListener) {
        // Duplicate registrations are ignored, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: AudioGuideManagerListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    private fun notifyActiveChanged() {
        listeners.forEach {
            it.onActiveChanged(isActive)
        }
    }

    private fun notifyItemChanged(
        mediaItem: MediaItem?,
        ooiDetailed: OoiDetailed?,
    ) {
        listeners.forEach {
            it.onItemChanged(mediaItem, ooiDetailed)
        }
    }

    private fun notifyPausedChanged(isPaused: Boolean) {
        listeners.forEach {
            it.onPausedChanged(isPaused)
        }
    }

    private fun updateCurrentMediaItem(mediaItem: MediaItem?) {
        currentMediaItem = mediaItem
        // The guide is found by matching the media id against its image ids; a null item yields a
        // null guide, which clears both stored ids below.
        currentDetailed = playlist.findGuideByMediaId(mediaItem?.mediaId)

        audioGuidePreferences.setCurrentPlayingOoiId(currentDetailed?.id)
        audioGuidePreferences.setCurrentPlayingMediaId(currentMediaItem?.mediaId)

        notifyItemChanged(currentMediaItem, currentDetailed)
    }

    fun getExoPlayer(): ExoPlayer? {
        return playerController.exoPlayer
    }

    private fun boundingBoxAround(location: Location): BoundingBox? {
        // Box built from the single current point, widened by the builder's padding.
        return BoundingBox.builder()
            .points(listOf(location.toApiLocation()))
            .padding(5000L)
            .build()
    }

    private suspend fun fetchAudioGuides(currentBbox: BoundingBox): List<OoiDetailed>? {
        var fetchedGuides: List<OoiDetailed>? = null

        val previousBbox = lastBbox
        if (previousBbox == null) {
            // First request: remember the bounding box and fetch its audio guides.
            lastBbox = currentBbox
            fetchedGuides = oax.map().loadAudioGuides(
                MapQuery.builder()
                    .boundingBox(currentBbox)
                    .build()
            ).async()
        } else {
            // Fetch again if the previous and the current bounding box don't intersect,
            // if the intersection area is not smaller than the previous area,
            // or if the intersection covers at most 95% (i.e., 0.95) of the previous area.
            var intersectedArea: Double? = null
            val intersectedBbox = previousBbox.intersect(currentBbox)
            if (intersectedBbox != null) {
                intersectedArea = GeoUtils.area(MapBounds.boundingBoxToRectangle(intersectedBbox))
            }
            val bboxArea = GeoUtils.area(MapBounds.boundingBoxToRectangle(previousBbox))

            // Example: if the previous box has area 100 and the overlap is 96, the ratio 0.96 is
            // above 0.95, so the cached guides are reused; with an overlap of 90 the ratio is 0.9
            // and a new fetch replaces lastBbox.
            if (intersectedArea == null || intersectedArea >= bboxArea || intersectedArea / bboxArea <= 0.95) {
                lastBbox = currentBbox
                fetchedGuides = oax.map().loadAudioGuides(
                    MapQuery.builder()
                        .boundingBox(currentBbox)
                        .build()
                ).async()
            } else {
                // use previous data if not modified
                fetchedGuides = audioGuides
            }
        }

        return fetchedGuides
    }

    /**
     * Keeps the audio guides whose notification distance covers [startLocation],
     * sorted with [compareByDistance].
     */
    private fun filterAudioGuides(
        startLocation: Location,
        audioGuides: List<OoiDetailed>?,
    ): List<OoiDetailed>? {
        if (audioGuides.isNullOrEmpty()) return null

        var zoneList = mutableListOf<OoiDetailed>()

        for (item in audioGuides) {
            // Example: a guide 80 away with a notification distance of 100 is kept, while one 120
            // away is dropped.
            val distance = startLocation.distanceTo(item.point.toLocation())
            if (distance <= item.notificationDistanceOf()) {
                zoneList.add(item)
            }
        }

        zoneList = zoneList.sortedWith(Comparator { detailed, detailed2 ->
            compareByDistance(startLocation, detailed, detailed2)
        }).toMutableList()

        return zoneList
    }

    private fun compareByDistance(
        startLocation: Location,
        detailed: OoiDetailed,
        detailed2: OoiDetailed,
    ): Int {
        // Example: distances of 120 and 300 return -1, so the nearer guide sorts first.
        if (startLocation.distanceTo(detailed.point.toLocation()) < startLocation.distanceTo(detailed2.point.toLocation())) {
            return -1
        }

        val distanceToDetailed = startLocation.distanceTo(detailed.point.toLocation())
        val distanceToDetailed2 = startLocation.distanceTo(detailed2.point.toLocation())
        val distanceBetweenDetailed = distanceToDetailed > distanceToDetailed2

        if (distanceBetweenDetailed) {
            return 1
        }

        // Reached only when both distances are equal; for example, radii of 500 and 300 return -1,
        // so the wider guide comes first.
        if (detailed.notificationDistanceOf() > detailed2.notificationDistanceOf()) {
            return -1
        }
        if (detailed.notificationDistanceOf() < detailed2.notificationDistanceOf()) {
            return 1
        }

        return 0
    }

    // AudioGuidePlaylist.PlaylistListener implementation
    override fun onItemsInserted(index: Int, mediaItems: List<MediaItem>) {
        // Media inserted into a non-empty playlist is handed to the player together with its
        // index, so the player's order follows the playlist's.
        playerController.playItems(index, mediaItems)
    }

    override fun onItemsAppended(mediaItems: List<MediaItem>) {
        // The playlist uses this path for the first media it receives while empty.
        playerController.loadMediaItems(mediaItems)
    }

    /**
     * Inserts the passed ooiDetailed item into the playlist at the position of the currently playing guide,
     * or at the start if there is no playing guide. Does nothing while the session is inactive.
     */
    fun insertAudioGuide(ooiDetailed: OoiDetailed?) {
        if (ooiDetailed == null) return

        if (isActive) {
            // The new guide's media goes before the media of the current guide, or at the start
            // when nothing is playing.
            playlist.insertAudioGuideAfter(ooiDetailed, currentDetailed)
        }
    }

    /**
     * Appends the passed ooiDetailed item to the playlist while the session is active.
     */
    fun appendAudioGuide(ooiDetailed: OoiDetailed?) {
        if (ooiDetailed == null) return
        if (isActive) {
            playlist.addAudioGuides(listOf(ooiDetailed))
        }
    }

    fun getItemWithTitle(index: Int): Pair<MediaItem, String>? {
        // An index of -1 is treated as "no item" and returns null at once.
        if (index == -1) return null

        val currentMediaItem = playlist.getMediaItem(index) ?: return null

        // Returns null when no guide owns this media id, even if the media item exists.
        val currentTitle = playlist.findGuideByMediaId(currentMediaItem.mediaId)?.title ?: return null

        return Pair(currentMediaItem, currentTitle)
    }

    fun getItemDescription(index: Int): String {
        val mediaItem = playlist.getMediaItem(index)
        val itemTitleByMediaId = playlist.getTitleByMediaId(mediaItem?.mediaId)
        if (itemTitleByMediaId != null) {
            // Example: guide title "Old Town" and media title "Chapel" give "Old Town - Chapel".
            return "$itemTitleByMediaId - ${mediaItem?.mediaMetadata?.title}"
        }

        // Without an owning guide, only the media title is used, and an empty string is returned
        // if there is none.
        return playlist.getMediaItem(index)?.mediaMetadata?.title?.run { toString() } ?: ""
    }

    private fun setUpMediaSession() {
        // A player is created only when none exists, so a repeated restartSession clears the
        // playlist but keeps the current player and its listener.
        if (null == playerController.exoPlayer) {
            playerController.initPlayer(
                object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) {
                            updateCurrentMediaItem(null)
                        } else if (playbackState == Player.STATE_READY && currentMediaItem == null) {
                            playerController.exoPlayer?.also { exoplayer ->
                                updateCurrentMediaItem(playlist.getMediaItem(exoplayer.currentMediaItemIndex))
                            }
                        }
                    }

                    override fun onMediaItemTransition(
                        mediaItem: MediaItem?,
                        reason: Int,
                    ) {
                        playerController.exoPlayer?.also { exoplayer ->
                            val index = exoplayer.currentMediaItemIndex
                            // The item is looked up by the player's index in the playlist rather
                            // than taken from the callback argument, which relies on the playlist
                            // and the player keeping the same order.
                            updateCurrentMediaItem(playlist.getMediaItem(index))
                            playlist.getMediaItem(index)?.also {
                                playlist.findGuideByMediaId(it.mediaId)?.also { detailed ->
                                    Analytics2.trackOoiPlayed(
                                        detailed.type.mRawValue,
                                        detailed.category.id,
                                        detailed.id,
                                        detailed.title,
                                    )
                                }
                            }
                        }
                    }

                    override fun onPlayWhenReadyChanged(
                        playWhenReady: Boolean,
                        reason: Int,
                    ) {
                        // Only changes the user requests are reported as pause changes; paused is
                        // the inverse of playWhenReady.
                        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                            notifyPausedChanged(!playWhenReady)
                        }
                    }
                },
                NotificationProvider(),
            )
            // Notify the UI after the player has been initialized
            isActive = true
            notifyActiveChanged()
        }
    }

    // TTS.Listener implementation
    override fun onSpeak(utteranceId: String) {
        handleSpeechStart()
    }

    override fun onSpeakCompleted(
        utteranceId: String,
        interrupted: Boolean,
        errorCode: Int?,
    ) {
        // Playback resumes after every utterance, whether it finished, was interrupted or failed.
        handleSpeechCompleted()
    }

    interface AudioGuideManagerListener {
        fun onActiveChanged(isActive: Boolean)

        fun onItemChanged(
            mediaItem: MediaItem?,
            ooiDetailed: OoiDetailed?,
        )

        fun onPausedChanged(isPaused: Boolean)
    }

    inner class NotificationProvider : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentText(player: Player): String? {
            // The notification text uses the same "guide - media" description as
            // getItemDescription.
            return getItemDescription(player.currentMediaItemIndex)
        }

        override fun getCurrentContentTitle(player: Player): CharSequence {
            return ""
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            // Tapping the notification opens the search menu item; the intent is immutable and
            // updates any existing one with the same request code.
            return PendingIntent.getActivity(
                appContext,
                0,
                IntentFactory.createMenuItemIntent(appContext, ActionModel.SEARCH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback,
        ): Bitmap? {
            return null
        }
    }
}
