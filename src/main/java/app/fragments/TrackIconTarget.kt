package app.fragments

import android.graphics.drawable.Drawable
import com.zendelix.sdk.objects.ooi.verbose.Track
import app.ui.fragments.ColorUtils
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class TrackIconTarget(
    iconSize: Int,
    private val fragment: EditTrackModuleFragment,
    private val track: Track
) : SimpleTarget<Drawable>(iconSize, iconSize) {
    override fun onResourceReady(
        drawable: Drawable,
        transition: Transition<in Drawable>?
    ) {
        // Nothing happens when the fragment has no selection button; the icon colour comes from
        // the track category and may be absent.
        fragment.selectionButton?.setIconDrawable(
            drawable,
            ColorUtils.parseColor(track.getCategory()?.getIcon()?.getColor(), android.graphics.Color.BLACK)
        )
    }
}
