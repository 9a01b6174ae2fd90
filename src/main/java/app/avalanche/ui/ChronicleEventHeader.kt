package app.avalanche.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.api.avalanchereport.AvalancheReportTriangleFactory

/** A day of the avalanche report history: the day's highest danger level icon above its label. */
class ChronicleEventHeader(context: Context?) : LinearLayout(context) {

    private val icon = ImageView(context)
    private val label = TextView(context).apply { gravity = Gravity.CENTER }
    private val size = (40 * resources.displayMetrics.density).toInt()

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(icon, LayoutParams(size, size))
        addView(label)
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    }

    /** [dangerLevel] 1 to 5 shows that level's danger triangle, any other value the unknown one ("?"). */
    fun bind(selected: Boolean, dangerLevel: Int, text: String) {
        isSelected = selected
        icon.setImageBitmap(AvalancheReportTriangleFactory.createTriangleViewBitmap(context, size, size, dangerLevel, dangerLevel, null))
        label.text = text
        label.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    fun setTitle(text: String) {
        label.text = text
    }
}
