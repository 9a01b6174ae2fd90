package app.action2

import android.view.View
import android.widget.ImageView
import androidx.core.view.OneShotPreDrawListener
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet

/**
 * Waits for the next layout pass, then loads the teaser image right before the next draw.
 */
class TeaserLayoutListener(
    private val imageView: ImageView,
    private val snippet: KnowledgePageSnippet,
    private val actionRequest: ActionRequest,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removed first, so only the first layout pass schedules a load.
        view.removeOnLayoutChangeListener(this)
        // Loading waits until just before the next draw, when the layout params of the image view
        // are in place.
        OneShotPreDrawListener.add(view, TeaserImageLoader(view, imageView, snippet, actionRequest))
    }
}
