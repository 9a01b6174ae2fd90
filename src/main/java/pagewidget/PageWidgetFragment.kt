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
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.showcase.framework.MapContainerFragment

/** Base of the page widget fragments: the widget item travels as JSON in the arguments. */
abstract class PageWidgetFragment<T : PageWidgetItem>(private val itemClass: Class<T>) : MapContainerFragment() {

    protected val item: T by lazy { ObjectMappers.getSharedMapper().readValue(requireArguments().getString(ARG_ITEM), itemClass) }

    /** A vertical, padded column holding the title and text of the item, if any. */
    protected fun column(): LinearLayout = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        DimensionUtils.dpToPixelSize(context, 16f).let { setPadding(it, it, it, it) }
        item.title?.takeIf { it.isNotEmpty() }?.let { addView(TextView(context).apply { text = it; textSize = 18f }) }
        item.htmlText?.takeIf { it.isNotEmpty() }?.let { addView(TextView(context).apply { text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) }) }
    }

    protected fun image(model: Any?): ImageView = ImageView(requireContext()).apply {
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.CENTER_CROP
        if (model != null) Glide.with(this@PageWidgetFragment).load(model).into(this)
    }

    protected fun button(text: String?, url: String?): Button = Button(requireContext()).apply {
        this.text = text
        visibility = if (text.isNullOrEmpty() || url.isNullOrEmpty()) View.GONE else View.VISIBLE
        setOnClickListener { openUrl(url) }
    }

    /** App links go to the deep link handler, all other links to the in-app web view. */
    protected fun openUrl(url: String?) {
        if (url.isNullOrEmpty() || WebViewFragment2.handleDeepLink(this, url)) return
        delegate?.openFragmentWithTransitions(WebViewFragment2.createInstance(url), null)
    }

    protected fun parseColor(color: String?): Int? = color?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    companion object {
        private const val ARG_ITEM = "page_widget_item"

        internal fun <F : PageWidgetFragment<*>> F.withItem(item: PageWidgetItem): F =
            apply { arguments = bundleOf(ARG_ITEM to ObjectMappers.getSharedMapper().writeValueAsString(item)) }
    }
}
