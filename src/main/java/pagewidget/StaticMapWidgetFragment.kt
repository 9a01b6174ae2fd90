/*
 * Shows a page widget as the shared title-and-text column followed by a map image, whose URL the
 * SDK's static map module builds from the map id stored in the arguments.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.PageWidgetMapItem

/** A static map image of the item's contents, under its title and text. */
class StaticMapWidgetFragment : PageWidgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        column().apply { addView(image(OAX(requireContext()).staticMap().getStaticMapUrl(arg(ARG_MAP_ID), null))) }

    companion object {
        private const val ARG_MAP_ID = "map_id"

        @JvmStatic
        fun create(item: PageWidgetMapItem) = StaticMapWidgetFragment().withItem(item, ARG_MAP_ID to item.id)
    }
}
