/*
 * Inflates a vertical layout holding a value text and a subtext label, optionally fixing the value
 * at 14sp and placing an icon at the subtext's start.
 */
package view.datacollector

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.gozo.R
import androidx.core.widget.TextViewCompat

open class TextValueView(context: Context, subtext: String, drawable: Int, small: Boolean) : LinearLayout(context) {
    lateinit var textView: TextView

    lateinit var subtextView: TextView

    init {
        initView(context, subtext, drawable, small)
    }

    /**
     * Called from init, so the lateinit views are assigned before the constructor returns.
     */
    fun initView(context: Context, subtext: String?, drawable: Int, small: Boolean) {
        inflate(context, R.layout.view_text_value, this)
        orientation = VERTICAL

        textView = findViewById(R.id.text_value_text)
        subtextView = findViewById(R.id.text_value_subtext)

        subtext?.let {
            subtextView.text = it
        }

        // Auto-sizing is turned off first so that the fixed 14sp size is kept.
        if (small) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        // -1 means no icon; any other value is used as the start drawable resource.
        if (drawable != -1) {
            subtextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 0, 0, 0)
        }
    }
}
