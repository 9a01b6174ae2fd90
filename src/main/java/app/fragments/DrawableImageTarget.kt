/*
 * Glide target that places the loaded drawable straight into the given ImageView and ignores the
 * transition argument, so no load animation is applied.
 */
package app.fragments

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class DrawableImageTarget(
    private val view: ImageView
) : SimpleTarget<Drawable>() {

    override fun onResourceReady(
        resource: Drawable,
        grabber: Transition<in Drawable>?
    ) {
        view.setImageDrawable(resource)
    }
}
