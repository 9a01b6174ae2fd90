/*
 * Shows a teaser page widget: the shared column with the item's image placed above the title, the
 * item's background colour, optional white text and a link button at the end.
 */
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
class TeaserWidgetFragment : PageWidgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = column().apply {
        // Index 0 puts the image before the title and text views that column has already added.
        arg(ARG_IMAGE_ID)?.let { addView(image(OAImage.builder(it).build()), 0) }
        parseColor(arg(ARG_BACKGROUND))?.let { setBackgroundColor(it) }
        // Runs before the button is added, so only the title and text turn white; a missing flag
        // reads as false.
        if (requireArguments().getBoolean(ARG_LIGHT_TEXT)) children.filterIsInstance<TextView>().forEach { it.setTextColor(Color.WHITE) }
        addView(button())
    }

    companion object {
        private const val ARG_IMAGE_ID = "image_id"
        private const val ARG_BACKGROUND = "background_color"
        private const val ARG_LIGHT_TEXT = "light_text"

        @JvmStatic
        fun create(item: PageWidgetTeaserItem) = TeaserWidgetFragment().withItem(
            item, ARG_BUTTON_TEXT to item.buttonText, ARG_BUTTON_URL to item.buttonUrl, ARG_IMAGE_ID to item.image?.id,
            ARG_BACKGROUND to item.backgroundColor, ARG_LIGHT_TEXT to item.isTextColorLight,
        )
    }
}
