/*
 * Wraps one shared ExoPlayer that plays audio guide clips from a growing ConcatenatingMediaSource,
 * loaded over HTTP with the SDK user agent. initPlayer must run first, because it builds the
 * player, a MediaSessionCompat whose queue titles come from AudioGuideManager, the playlist and,
 * if given an adapter, the playback notification. Until then loadMediaItems, playItems, pause and
 * resume do nothing, since each goes through a nullable field. release tears these down and nulls
 * them, so a later initPlayer rebuilds them.
 */
package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import app.fennolio.createMediaSources
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.showcase.OAApplication
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.EventLogger
import app.display.SingletonHolder

/**
 * The constructor is private, so the instance comes from the companion's SingletonHolder, which
 * passes a Context in.
 */
class AudioGuidePlayer private constructor(
    context: Context
) {

    private val appContext: Context = context

    /**
     * Turns MediaItems into HTTP sources for loadMediaItems and playItems; the user agent is read
     * once, when the instance is built.
     */
    private val dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(OAX.userAgent(appContext))

    /**
     * Non-null only between initPlayer and release.
     */
    var exoPlayer: ExoPlayer? = null
        private set
    val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setContentType(2)
        .setUsage(1)
        .build()
    /**
     * Items are appended to or inserted into this one source, so earlier items stay queued.
     */
    private var playlist: ConcatenatingMediaSource? = null
    private var notificationManager: PlayerNotificationManager? = null
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null

    companion object : SingletonHolder<AudioGuidePlayer, Context>(
        ::AudioGuidePlayer
    ) {
        /**
         * Used both as the notification's custom action key and as the intent actions that
         * AudioGuideService handles in onStartCommand.
         */
        const val ACTION_AUDIO_GUIDE_STOP: String = "action_audio_guide_stop"
        const val ACTION_AUDIO_GUIDE_START: String = "action_audio_guide_start"
    }

    /**
     * Appends to the end of the playlist, hands the whole playlist to the player again and
     * prepares it with playWhenReady set. Does nothing before initPlayer has created the playlist.
     */
    fun loadMediaItems(mediaItems: List<MediaItem>) {
        playlist?.addMediaSources(mediaItems.createMediaSources(dataSourceFactory))
        playlist?.also {
            exoPlayer?.setMediaSource(it)
            exoPlayer?.playWhenReady = true
            exoPlayer?.prepare()
        }
    }

    /**
     * Inserts the items at playlist position index, so with A,B,C queued and index 1, inserting
     * X,Y gives A,X,Y,B,C. If playback has ended or is not running, the player then moves to the
     * first new item and prepares, and playWhenReady is left as it was. If the player is null,
     * neither condition holds and only the insert runs.
     */
    fun playItems(index: Int, mediaItems: List<MediaItem>) {
        // ended or not playing: insert the sources at index, then jump to index
        if (exoPlayer?.playbackState == Player.STATE_ENDED
            || exoPlayer?.isPlaying == false
        ) {
            // The Runnable runs through a main-looper Handler after the insert has completed, so
            // the seek targets a window that already exists.
            Handler(Looper.getMainLooper()).also { handler ->
                playlist?.addMediaSources(
                    index,
                    mediaItems.createMediaSources(dataSourceFactory),
                    handler, Runnable { // only seek + prepare, no play
                        try {
                            exoPlayer?.seekTo(index, -9223372036854775807L)
                            exoPlayer?.prepare()
                        } catch (e: Exception) {
                            // A failed seek or prepare is only printed, and the inserted items
                            // stay in place.
                            e.printStackTrace()
                        }
                    }
                )
            }
        } else {
            // While playing, the new items are added at index without interrupting the current one.
            playlist?.addMediaSources(index, mediaItems.createMediaSources(dataSourceFactory))
        }
    }

    fun isPlaying(): Boolean = exoPlayer?.isPlaying == true

    fun pause() {
        exoPlayer?.playWhenReady = false
    }

    fun resume() {
        exoPlayer?.playWhenReady = true
    }

    /**
     * Builds the notification only once; while a manager exists, later calls and new adapters are
     * ignored. A null adapter returns before build, so a later call can still create it. The
     * session token is attached only if the session already exists.
     */
    fun initNotification(descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter?) {
        if (notificationManager == null) {
            notificationManager = PlayerNotificationManager.Builder(
                appContext,
                48563,
                appContext.getString(
                    R.string.notification_channel_audioguide_id
                )
            ).setMediaDescriptionAdapter(descriptionAdapter ?: return)
                .setCustomActionReceiver(NotificationProvider())
                .build().apply {
                    // Only play/pause and the custom stop button remain.
                    setUseNextAction(false)
                    setUsePreviousAction(false)
                    setUseFastForwardAction(false)
                    setUseRewindAction(false)
                    // Binds the current exoPlayer; if this is called before initPlayer, that
                    // player is null.
                    setPlayer(exoPlayer)
                    setSmallIcon(R.drawable.ic_headphones_black_16dp)
                    mediaSession?.also {
                        setMediaSessionToken(it.sessionToken)
                    }
                }
        }
    }

    /**
     * Session, connector and playlist are created only in the call that builds a new player, so
     * they share its lifetime. The listener is added only then, while a description adapter is
     * passed on every call.
     */
    fun initPlayer(
        playerEventListener: Player.Listener? = null,
        descriptionAdapter: PlayerNotificationManager.MediaDescriptionAdapter? = null
    ) {
        // Needed by the queue navigator built below.
        val audioGuideManager = AudioGuideManager.getInstance(appContext)
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(appContext)
                .build().apply {

                    // The flag lets the player manage audio focus itself.
                    setAudioAttributes(audioAttributes, true)
                    // Pauses playback when the audio output becomes noisy, such as when headphones
                    // are unplugged.
                    setHandleAudioBecomingNoisy(true)

                    playerEventListener?.also {
                        addListener(playerEventListener)
                    }
                }
            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(
                    appContext,
                    appContext.packageName
                ).apply {
                    if (mediaSessionConnector == null) {
                        mediaSessionConnector = MediaSessionConnector(this).also {
                            it.setPlayer(exoPlayer)
                            it.setQueueNavigator(
                                SessionDescriptionAdapter(
                                    this,
                                    audioGuideManager
                                )
                            )
                        }
                        // The session becomes active only when this call attached a connector.
                        isActive = true
                    }
                }
            }
            if (playlist == null) {
                playlist = ConcatenatingMediaSource()
            }
        }

        descriptionAdapter?.also { theDescriptionAdapter ->
            initNotification(theDescriptionAdapter)
        }

        val appConfig = OAApplication.getAppConfig(appContext)

        if (appConfig?.isDebugMode() == true) {
            exoPlayer?.addAnalyticsListener(EventLogger(null as MappingTrackSelector?))
        }
    }

    /**
     * The notification is detached before the player is released. Every field is nulled, so
     * initPlayer's null checks rebuild everything.
     */
    fun release() {
        mediaSession?.also {
            it.isActive = false
            it.release()
        }
        mediaSession = null
        mediaSessionConnector = null


        notificationManager?.setPlayer(null)
        notificationManager = null

        exoPlayer?.release()
        exoPlayer = null

        playlist?.clear()
        playlist = null
    }

    /**
     * Each queue window's title is taken from AudioGuideManager by window index, so titles follow
     * playlist order.
     */
    class SessionDescriptionAdapter(
        mediaSession: MediaSessionCompat,
        private val audioGuideManager: AudioGuideManager
    ) : TimelineQueueNavigator(mediaSession) {

        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            return MediaDescriptionCompat.Builder().setTitle(audioGuideManager.getItemDescription(windowIndex)).build()
        }
    }

    /**
     * onCustomAction stays empty because the stop action's PendingIntent goes straight to
     * AudioGuideService.
     */
    inner class NotificationProvider : PlayerNotificationManager.CustomActionReceiver {

        override fun onCustomAction(
            player: Player,
            action: String,
            intent: Intent
        ) {
            // not needed
        }

        /**
         * The map key has to match the string that getCustomActions returns, or the button is not
         * shown.
         */
        override fun createCustomActions(
            appContext: Context,
            instanceId: Int
        ): Map<String, NotificationCompat.Action> {
            val map = HashMap<String, NotificationCompat.Action>()

            map[ACTION_AUDIO_GUIDE_STOP] =
                AudioGuideService.createStopAction(
                    appContext,
                    R.drawable.ic_stop_black_24dp,
                    appContext.getString(R.string.stop)
                )

            return map
        }

        override fun getCustomActions(player: Player): MutableList<String> {
            val list: MutableList<String> =
                ArrayList()

            list.add(ACTION_AUDIO_GUIDE_STOP)
            return list
        }
    }
}
