/*
 * Footer row with an image, a text and a button inside a snippet recycler item; button clicks are
 * forwarded to the listener given to setSnippetActionListener. Every mode inflates the same layout
 * and finds the same views, and any mode other than 5 is also logged as unsupported, once in init
 * and again on each bindViews call.
 */
package feed.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.fragments.Logger2
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.views.StandardButton

/**
 * The view for a feed snippet related "action" footer inside a recycler item.
 */
class SnippetFooterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    private val mode: Int
) : ConstraintLayout(context, attrs) {

    private var imageView: ImageView? = null
    private var textView: TextView? = null
    private var button: StandardButton? = null
    private var clickListener: OnClickListener? = null

    /**
     * The mode property is already assigned from the constructor when this block runs, so the
     * check sees the real value.
     */
    init {
        if (mode == 5) {
            inflate(context, R.layout.footer_action_view, this)
        } else {
            inflate(context, R.layout.footer_action_view, this)
            Logger2.log(
                "OoiSnippetFooterView.kt",
                "Mode $mode not supported yet."
            )
        }

        // Must follow inflation, since findViewById only sees the children that inflate added.
        bindViews()
    }

    /**
     * Bind the view from a layout view.
     */
    fun bindViews() {
        if (mode == 5) {
            imageView = findViewById(com.huawei.wearengine.R.id.image)
            textView = findViewById(com.huawei.wearengine.R.id.text)

            button = findViewById(R.id.button)
            // The lambda reads clickListener at click time, so the listener can be set before or
            // after binding.
            button?.setOnClickListener {
                clickListener?.onClick(it)
            }

        } else {
            imageView = findViewById(com.huawei.wearengine.R.id.image)
            textView = findViewById(com.huawei.wearengine.R.id.text)

            button = findViewById(R.id.button)
            button?.setOnClickListener {
                clickListener?.onClick(it)
            }

            Logger2.log(
                "OoiSnippetFooterView.kt",
                "Mode $mode not supported yet."
            )
        }
    }

    fun setSnippetActionListener(listener: View.OnClickListener?) {
        clickListener = listener
    }
}
