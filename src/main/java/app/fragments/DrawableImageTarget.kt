package app.fragments

import android.graphics.drawable.Drawable
import android.widget.ImageView
import n5.i_2
import o5.d_2

/**
 * Image target that puts a loaded Drawable directly into the given ImageView.
 */
class DrawableImageTarget(
    private val view: ImageView
) : i_2<Drawable>() {

    override fun i(
        resource: Drawable,
        grabber: d_2<in Drawable>?
    ) {
        view.setImageDrawable(resource)
    }
}
