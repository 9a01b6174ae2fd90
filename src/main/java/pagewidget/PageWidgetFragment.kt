/*
 * Base for the page widget fragments: each subclass's create method stores the item's fields in
 * the arguments bundle through withItem, and onCreateView rebuilds the views from those arguments
 * with the column, image and button helpers. Because the views come only from arguments, the item
 * itself is not needed when the fragment is recreated. Button clicks go through openUrl, which
 * tries the deep link handler before the in-app web view.
 */
package pagewidget

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import app.display.DimensionUtils
import app.fragments.WebViewFragment2
import com.bumptech.glide.Glide
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.showcase.framework.MapContainerFragment

/** Base of the page widget fragments: the item's title, text and link travel in the arguments. */
abstract class PageWidgetFragment : MapContainerFragment() {

    protected fun arg(key: String): String? = requireArguments().getString(key)

    /** A vertical, padded column holding the title and text of the item, if any. */
    protected fun column(): LinearLayout = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        DimensionUtils.dpToPixelSize(context, 16f).let { setPadding(it, it, it, it) }
        // Title and text are each added only when present and not empty; the text is parsed as
        // HTML in compact mode.
        arg(ARG_TITLE)?.takeIf { it.isNotEmpty() }?.let { addView(TextView(context).apply { text = it; textSize = 18f }) }
        arg(ARG_TEXT)?.takeIf { it.isNotEmpty() }?.let { addView(TextView(context).apply { text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) }) }
    }

    protected fun image(model: Any?): ImageView = ImageView(requireContext()).apply {
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.CENTER_CROP
        if (model != null) Glide.with(this@PageWidgetFragment).load(model).into(this)
    }

    protected fun button(): Button = Button(requireContext()).apply {
        text = arg(ARG_BUTTON_TEXT)
        // The button stays hidden unless both its label and its URL are non-empty, so it cannot be
        // clicked with a missing link.
        visibility = if (text.isNullOrEmpty() || arg(ARG_BUTTON_URL).isNullOrEmpty()) View.GONE else View.VISIBLE
        setOnClickListener { openUrl(arg(ARG_BUTTON_URL)) }
    }

    /** App links go to the deep link handler, all other links to the in-app web view. */
    protected fun openUrl(url: String?) {
        // Stops on an empty URL or when the deep link handler took it; otherwise the web view
        // opens through the delegate, if there is one.
        if (url.isNullOrEmpty() || WebViewFragment2.handleDeepLink(this, url)) return
        delegate?.openFragmentWithTransitions(WebViewFragment2.createInstance(url), null)
    }

    protected fun parseColor(color: String?): Int? = color?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    companion object {
        internal const val ARG_TITLE = "title"
        internal const val ARG_TEXT = "html_text"
        internal const val ARG_BUTTON_TEXT = "button_text"
        internal const val ARG_BUTTON_URL = "button_url"

        internal fun <F : PageWidgetFragment> F.withItem(item: PageWidgetItem, vararg extras: kotlin.Pair<String, Any?>): F =
            apply { arguments = bundleOf(ARG_TITLE to item.title, ARG_TEXT to item.htmlText, *extras) }
    }
}
