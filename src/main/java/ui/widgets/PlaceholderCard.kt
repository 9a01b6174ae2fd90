/*
 * Card with a horizontally centered text and a borderless button below it, both built in code
 * inside a padded RelativeLayout. Callers fill text and action directly; clear() empties both, and
 * isEmpty reports when both are blank.
 */
package ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.display.DimensionUtils
import com.google.android.material.button.MaterialButton
import com.huawei.wearengine.R

class PlaceholderCard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    val text: TextView
    val action: Button

    init {
        // CardView takes pixel values, so the 4dp elevation and 6dp corner radius are converted
        // first.
        cardElevation = DimensionUtils.dpToPixels(context, 4f)
        radius = DimensionUtils.dpToPixels(context, 6f)

        // Despite the name this is a RelativeLayout, with 16dp padding on every side.
        val linear = RelativeLayout(context)
        val padding = DimensionUtils.dpToPixelSize(context, 16f)
        linear.setPadding(padding, padding, padding, padding)

        // Title (centered)
        text = TextView(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // A generated id is needed so the button's BELOW rule can reference this view.
            id = View.generateViewId()
        }
        val titleLp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        linear.addView(text, titleLp)

        // Button
        action = MaterialButton(context, null, R.attr.borderlessButtonStyle)
        val buttonLp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            // Places the button directly under the title, both centered horizontally.
            addRule(RelativeLayout.BELOW, text.id)
        }
        linear.addView(action, buttonLp)

        addView(linear)
    }

    fun clear() {
        text.text = null
        action.text = null
    }

    /**
     * True only when both texts are null or empty; a card with just a title or just a button label
     * is not empty.
     */
    val isEmpty: Boolean
        get() = text.text.isNullOrEmpty() && action.text.isNullOrEmpty()
}
