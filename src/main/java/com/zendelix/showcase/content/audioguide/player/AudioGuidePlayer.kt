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
import g8.a0_2
import h8.k_2
import i8.t_2
import j8.n_2
import n0.o_2
import q6.g3_2
import q6.s_2
import q6.v1_2
import s6.e_2
import u7.j_2
import app.display.SingletonHolder

class AudioGuidePlayer private constructor(
    context: Context
) {

    private val appContext: Context = context

    private val dataSourceFactory = t_2.b_2().c(OAX.userAgent(appContext))

    var exoPlayer: s_2? = null
        private set
    val audioAttributes: e_2 = e_2.e_3()
        .c(2)
        .f(1)
        .a()
    private var playlist: j_2? = null
    private var notificationManager: k_2? = null
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: w6.a_2? = null

    companion object : SingletonHolder<AudioGuidePlayer, Context>(
        ::AudioGuidePlayer
    ) {
        const val ACTION_AUDIO_GUIDE_STOP: String = "action_audio_guide_stop"
        const val ACTION_AUDIO_GUIDE_START: String = "action_audio_guide_start"
    }

    fun loadMediaItems(mediaItems: List<v1_2>) {
        // Does nothing until initPlayer has created the playlist; afterwards the playlist is set
        // as the source, play is requested and the player is prepared.
        playlist?.N(createMediaSources(mediaItems, dataSourceFactory))
        playlist?.also {
            exoPlayer?.R(it)
            exoPlayer?.q(true)
            exoPlayer?.e()
        }
    }

    fun playItems(index: Int, mediaItems: List<v1_2>) {
        // ended or not playing: replace the sources, then jump to index
        if (exoPlayer?.c() == 4
            || exoPlayer?.isPlaying == false
        ) {
            Handler(Looper.getMainLooper()).also { handler ->
                playlist?.O(
                    createMediaSources(
                        mediaItems,
                        dataSourceFactory
                    ),
                    handler, Runnable { // only seek + prepare, no play
                        try {
                            // This constant is Long.MIN_VALUE + 1, passed as the position for the
                            // seek to the item at index.
                            exoPlayer?.C(index, -9223372036854775807L)
                            exoPlayer?.f()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                )
            }
        } else {
            // While playing, the new items are added without interrupting the current one.
            playlist?.N(createMediaSources(mediaItems, dataSourceFactory))
        }
    }

    fun pause() {
        exoPlayer?.q(false)
    }

    fun resume() {
        exoPlayer?.q(true)
    }

    fun initNotification(descriptionAdapter: k_2.e_2?) {
        // The notification manager is built once; later calls with a different adapter are ignored
        // until release() clears it.
        if (notificationManager == null) {
            notificationManager = k_2.c_2(
                appContext,
                48563,
                appContext.getString(
                    R.string.notification_channel_audioguide_id
                )
            ).c(descriptionAdapter)
                .b(NotificationProvider())
                .a().apply {
                    x(false)
                    y(false)
                    v(false)
                    w(false)
                    t(exoPlayer)
                    u(R.drawable.ic_headphones_black_16dp)
                    mediaSession?.also {
                        s(it.d())
                    }
                }
        }
    }

    fun initPlayer(
        playerEventListener: g3_2.d_2? = null,
        descriptionAdapter: k_2.e_2? = null
    ) {
        val audiopPlayer = AudioGuidePlayer2.getInstance(appContext)
        // Player, session, connector and playlist are only created on the first call after
        // construction or release(); later calls only add the notification and logging.
        if (exoPlayer == null) {
            exoPlayer = s_2.b_2(appContext)
                .e().apply {

                    // The true flag hands audio focus handling to the player, using the attributes
                    // built above.
                    T(audioAttributes, true)
                    v(true)

                    playerEventListener?.also {
                        J(playerEventListener)
                    }
                }
            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(
                    appContext,
                    appContext.packageName
                ).apply {
                    if (mediaSessionConnector == null) {
                        mediaSessionConnector = w6.a_2(this).also {
                            it.J(exoPlayer)
                            it.K(
                                SessionDescriptionAdapter(
                                    this,
                                    audiopPlayer
                                )
                            )
                        }
                        // The session is activated only when the connector is created in the same
                        // call.
                        h(true)
                    }
                }
            }
            if (playlist == null) {
                playlist = j_2()
            }
        }

        // Without a description adapter no notification is set up, and a later call with one is
        // still needed.
        descriptionAdapter?.also { theDescriptionAdapter ->
            initNotification(theDescriptionAdapter)
        }

        val mainService = OAApplication.getMainServices(appContext)

        // A null main service counts as logging disabled.
        if (mainService?.isDebugLoggingEnabled() == true) {
            exoPlayer?.H(n_2(null as a0_2?))
        }
    }

    /**
     * Release order: the session is deactivated before the notification manager drops the player,
     * and the player is released before the playlist.
     */
    fun release() {
        mediaSession?.also {
            it.h(false)
            it.g()
        }
        mediaSession = null
        mediaSessionConnector = null


        // Detaching the player from the notification manager before release keeps it from touching
        // a released player.
        notificationManager?.t(null)
        notificationManager = null

        exoPlayer?.release()
        exoPlayer = null

        playlist?.R()
        playlist = null
    }

    class SessionDescriptionAdapter(
        mediaSession: MediaSessionCompat,
        private val audioGuidePlayer: AudioGuidePlayer2
    ) : w6.b_2(mediaSession) {

        override fun i(player: g3_2, windowIndex: Int): MediaDescriptionCompat {
            // The session title is the manager's label for the window index.
            return MediaDescriptionCompat.Builder().i(audioGuidePlayer.getItemLabel(windowIndex)).build()
        }
    }

    inner class NotificationProvider : k_2.d_2 {

        override fun a(
            player: g3_2,
            action: String,
            intent: Intent
        ) {
            // not needed
        }

        override fun b(
            appContext: Context,
            instanceId: Int
        ): Map<String, o_2.a_2> {
            val map = HashMap<String, o_2.a_2>()

            // Only the stop action is provided; its key must match the one returned by c() so it
            // is shown.
            map[ACTION_AUDIO_GUIDE_STOP] =
                AudioGuideService.createStopAction(
                    appContext,
                    R.drawable.ic_stop_black_24dp,
                    appContext.getString(R.string.stop)
                )

            return map
        }

        override fun c(player: g3_2): MutableList<String> {
            val list: MutableList<String> =
                ArrayList()

            list.add(ACTION_AUDIO_GUIDE_STOP)
            return list
        }
    }
}
