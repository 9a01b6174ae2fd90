package audioplayer

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnAttach
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import app.audioguide.AudioGuideListener
import app.fennolio.filterAudioGuideImages
import app.fennolio.loadAudioGuideMedia
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer as SessionPlayer

/**
 * Play/pause control and title of an audio guide, built into [container]. [Mode.LOCAL_ONLY] plays
 * the given images' audio in a player of its own, [Mode.REMOTE_ONLY] controls the audio guide
 * session, [Mode.REMOTE_AND_LOCAL] hands a loaded object to the session while it runs and plays it
 * here otherwise. With [singleImage] an image id loads that image's audio alone, else the images
 * from it on.
 */
class AudioGuidePlayer @JvmOverloads constructor(
    context: Context,
    container: ViewGroup,
    private val mode: Mode,
    private val singleImage: Boolean = false,
) {
    enum class Mode { LOCAL_ONLY, REMOTE_ONLY, REMOTE_AND_LOCAL }

    private val context: Context = context.applicationContext
    private val button = ImageButton(context)
    private val title = TextView(context)
    private var images: List<Image> = emptyList()
    private var listener: AudioGuideListener? = null
    private var localPlayer: ExoPlayer? = null

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) = updateButton()

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            title.text = mediaItem?.mediaMetadata?.title
            listener?.onImageIdChanged(mediaItem?.mediaId)
        }
    }

    init {
        container.addView(LinearLayout(context).apply {
            addView(button)
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        button.setOnClickListener { player()?.let { it.playWhenReady = !it.playWhenReady } }
        if (mode == Mode.REMOTE_ONLY) SessionPlayer.getInstance(this.context).exoPlayer?.addListener(playerListener)
        updateButton()
        // When the screen that shows the container is destroyed, the control leaves the session's
        // player and releases its own.
        container.doOnAttach {
            it.findViewTreeLifecycleOwner()?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    player()?.removeListener(playerListener)
                    localPlayer?.release()
                    localPlayer = null
                }
            })
        }
    }

    fun setImages(images: List<Image>) {
        this.images = images
    }

    fun setListener(listener: AudioGuideListener?) {
        this.listener = listener
    }

    /** Loads the audio of the image [imageId] of the set images; playback starts with [autoPlay]. */
    fun load(imageId: String?, autoPlay: Boolean) {
        val index = images.indexOfFirst { it.id == imageId }.takeIf { it >= 0 } ?: return
        if (localPlayer?.currentMediaItem?.mediaId == imageId) return
        playLocally(if (singleImage) listOf(images[index]) else images.drop(index), autoPlay)
    }

    /** Loads the audio guide of [ooi]. */
    fun load(ooi: OoiDetailed) {
        title.text = ooi.title
        val manager = AudioGuideManager.getInstance(context)
        if (mode != Mode.LOCAL_ONLY && manager.isActive) {
            manager.insertAudioGuide(ooi)
        } else if (mode != Mode.REMOTE_ONLY) {
            images = ooi.filterAudioGuideImages().orEmpty()
            playLocally(images, false)
        }
    }

    private fun playLocally(audioImages: List<Image>, autoPlay: Boolean) {
        if (audioImages.isEmpty()) return
        audioImages.loadAudioGuideMedia(context, ResultListener { items ->
            val player = localPlayer ?: ExoPlayer.Builder(context).build().also {
                it.addListener(playerListener)
                localPlayer = it
            }
            player.setMediaItems(items.orEmpty())
            player.playWhenReady = autoPlay
            player.prepare()
        })
    }

    private fun player(): Player? =
        if (mode == Mode.REMOTE_ONLY) SessionPlayer.getInstance(context).exoPlayer else localPlayer

    private fun updateButton() {
        val playing = player()?.isPlaying == true
        button.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }
}
