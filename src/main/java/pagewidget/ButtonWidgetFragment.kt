/*
 * Shows a page widget as the shared title-and-text column followed by one button, whose label and
 * target come from the item's button text and URL stored in the arguments.
 */
package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.objects.project.PageWidgetButtonItem

/** A button opening the item's link. */
class ButtonWidgetFragment : PageWidgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        column().apply { addView(button()) }

    companion object {
        @JvmStatic
        fun create(item: PageWidgetButtonItem) =
            ButtonWidgetFragment().withItem(item, ARG_BUTTON_TEXT to item.buttonText, ARG_BUTTON_URL to item.buttonUrl)
    }
}
