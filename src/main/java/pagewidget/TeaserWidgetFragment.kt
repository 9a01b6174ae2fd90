package pagewidget

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem

/** A teaser: image, title, text and a link button on the item's background colour. */
class TeaserWidgetFragment : PageWidgetFragment<PageWidgetTeaserItem>(PageWidgetTeaserItem::class.java) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = column().apply {
        item.image?.let { addView(image(OAImage.builder(it).build()), 0) }
        parseColor(item.backgroundColor)?.let { setBackgroundColor(it) }
        if (item.isTextColorLight) children.filterIsInstance<TextView>().forEach { it.setTextColor(Color.WHITE) }
        addView(button(item.buttonText, item.buttonUrl))
    }

    companion object {
        @JvmStatic
        fun create(item: PageWidgetTeaserItem) = TeaserWidgetFragment().withItem(item)
    }
}
