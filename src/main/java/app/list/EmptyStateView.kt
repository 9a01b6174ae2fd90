/*
 * Builds a banner view that shows an image, a text and a button from values fixed at construction,
 * and forwards button clicks to an optional BannerListener. createView inflates the layout and
 * fills its three views, and the listener can be set at any time.
 */
package app.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton

class ConnectAccountsBanner(private val imageResId: Int, private val text: String, private val buttonText: String) {
    private var listener: BannerListener? = null
    private var textView: TextView? = null
    private var imageView: ImageView? = null
    private var button: StandardButton? = null

    /**
     * Each call inflates a new view without attaching it to the container, and the view fields
     * then point at the latest one.
     */
    fun createView(fragment: BaseFragment, container: ViewGroup?): View {
        val view = LayoutInflater.from(fragment.context).inflate(R.layout.view_ooi_snippets_fragment_empty_addition, container, false)
        textView = view.findViewById(R.id.empty_view_text)
        imageView = view.findViewById(R.id.empty_view_image)
        button = view.findViewById(R.id.empty_view_button)

        textView?.text = text
        imageView?.setImageResource(imageResId)
        button?.text = buttonText

        // The listener field is read on every click, so setOnActionListener works before or after
        // createView; clicks with no listener do nothing.
        button?.setOnClickListener { onButtonClick(it) }

        return view
    }

    private fun onButtonClick(view: View) {
        listener?.onAction()
    }

    fun setOnActionListener(listener: BannerListener) = run { this.listener = listener }

    /**
     * Implemented by callers to react to a press of the banner's button.
     */
    interface BannerListener {
        fun onAction()
    }
}
