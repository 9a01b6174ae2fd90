package app.avalanche.ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zendelix.sdk.objects.ooi.Tag

/** Builds the image of a seal (a quality tag with an icon). */
object SealImageFactory {

    private const val SEAL_HEIGHT_DP = 48f

    /** An image of the seal's icon titled with its name, or null for a tag without an icon. */
    @JvmStatic
    fun createSealImage(context: Context, seal: Tag): View? {
        val url = seal.iconUrl?.takeIf { it.isNotBlank() } ?: return null
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEAL_HEIGHT_DP, context.resources.displayMetrics).toInt()
        return ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height)
            adjustViewBounds = true
            contentDescription = seal.title ?: seal.name
            Glide.with(context).load(url).into(this)
        }
    }
}
