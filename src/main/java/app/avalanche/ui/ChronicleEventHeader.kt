package app.avalanche.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A day of the avalanche report history: the day's highest danger level icon above its label. */
class ChronicleEventHeader(context: Context?) : LinearLayout(context) {

    private val icon = ImageView(context)
    private val label = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val size = (40 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        addView(label)
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    }

    /** [dangerLevel] 1 to 5 shows that level's icon, any other value the unknown icon. */
    fun bind(selected: Boolean, dangerLevel: Int, text: String) {
        isSelected = selected
        val name = if (dangerLevel in 1..5) "ic_avalanche_danger_level_$dangerLevel" else "ic_avalanche_danger_level_unknown"
        icon.setImageResource(resources.getIdentifier(name, "drawable", context.packageName))
        label.text = text
        label.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    fun setTitle(text: String) {
        label.text = text
    }
}
