package pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.objects.project.PageWidgetButtonItem

/** A button opening the item's link. */
class ButtonWidgetFragment : PageWidgetFragment<PageWidgetButtonItem>(PageWidgetButtonItem::class.java) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        column().apply { addView(button(item.buttonText, item.buttonUrl)) }

    companion object {
        @JvmStatic
        fun create(item: PageWidgetButtonItem) = ButtonWidgetFragment().withItem(item)
    }
}
