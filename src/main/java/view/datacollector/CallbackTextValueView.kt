/*
 * A text value view that hands binding to a caller-supplied lambda, which receives the value
 * TextView, the data bundle and the formatter on each bind call; the OAX and Glide arguments are
 * ignored.
 */
package view.datacollector

import android.content.Context
import android.widget.TextView
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import app.units.format.FormatterFactory

class CallbackTextValueView(
    context: Context,
    subtext: String,
    drawable: Int,
    small: Boolean,
    callback: (TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) -> Unit
) : TextValueView(context, subtext, drawable, small), TextValueBinder  {
    private var callback: ((TextView, bundle: DataCollectorBundle, formatter: FormatterFactory) -> Unit)? = callback

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, dataCollectorBundle: DataCollectorBundle) {
        callback?.invoke(textView, dataCollectorBundle, formatter)
    }
}
