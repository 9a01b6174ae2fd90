package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.PageWidgetMapItem

/** A static map image of the item's contents, under its title and text. */
class StaticMapWidgetFragment : PageWidgetFragment<PageWidgetMapItem>(PageWidgetMapItem::class.java) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        column().apply { addView(image(OAX(requireContext()).staticMap().getStaticMapUrl(item.id, null))) }

    companion object {
        @JvmStatic
        fun create(item: PageWidgetMapItem) = StaticMapWidgetFragment().withItem(item)
    }
}
