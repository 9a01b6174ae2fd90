package app.action2

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import app.resources2.IconResolver

/**
 * Loads the teaser image of the snippet, or its primary image as a fallback.
 */
class TeaserImageLoader(
    private val view: View,
    private val imageView: ImageView,
    private val snippet: KnowledgePageSnippet,
    private val actionRequest: ActionRequest,
) : Runnable {
    override fun run() {
        // This is the measured width of the image view. It sizes the fallback
        // request only.
        val teaserWidth = imageView.width

        // A teaser image whose id is a URI is loaded directly from that URI
        val teaserImage = snippet.teaserImage
        // A null teaser image, or one whose id is not a URI, goes to the sized image request
        // below.
        if (teaserImage != null && IconResolver.isUri(teaserImage.id)) {
            OAGlide.with(actionRequest)
                .load(Uri.parse(teaserImage.id))
                .placeholder(R.drawable.pro_visual)
                .error(R.drawable.pro_visual)
                .into(imageView)
        } else {
            // Use the primary image of snippet as a fallback
            OAGlide.with(actionRequest)
                .load(
                    OAImage.builder(snippet.teaserImage ?: snippet.primaryImage)
                        .maintainAspect(teaserWidth, 0)
                        .build()
                )
                .placeholder(R.drawable.pro_visual)
                .error(R.drawable.pro_visual)
                .into(imageView)
        }
    }
}
