/*
 * Lays out a 48 dp sign image beside a column holding a 22 sp distance line and an instruction
 * line. bind fills them from the route's next crossing for the UI output channel. Because bind can
 * run again on the same view, each call overwrites or clears every field it sets.
 */
package com.zendelix.showcase.navigation.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.units.format.FormatterFactory
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.navigation.OutputChannel

/** The next crossing of the navigated route: its sign, the distance to it and its instruction. */
class RouteCourseCrossingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val signView = ImageView(context)
    private val distanceView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f) }
    private val textView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Converts 48 dp to pixels; at density 2.0 this gives 96 px, and the padding below becomes
        // 24 px.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()
        addView(signView, LayoutParams(size, size))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            // A quarter of the sign size separates the text column from the sign.
            setPadding(size / 4, 0, 0, 0)
            addView(distanceView)
            addView(textView)
        })
    }

    fun bind(oa: OAX?, glide: GlideRequests, formatter: FormatterFactory, routeCourse: RouteCourse) {
        // This is null when no crossing lies ahead; then there is no sign, and the distance below
        // falls back to the route's remaining distance.
        val next = routeCourse.nextCrossing(OutputChannel.UI)
        val sign = next?.crossing?.announcement?.sign
        val icon = NavigationUtils.drawableForSign(sign)
        // A 0 resource means no drawable for this sign, so the image is cleared rather than
        // keeping the previous sign.
        if (icon != 0) glide.load(icon).into(signView) else signView.setImageDrawable(null)
        // scaleX -1 mirrors the sign horizontally; it is reset to 1 so a flip does not carry over
        // to the next bind.
        signView.scaleX = if (NavigationUtils.shouldFlipSign(sign)) -1f else 1f
        distanceView.text = NavigationUtils.formatDistance(formatter, next?.distance ?: routeCourse.remainingDistance)
        // The sign's own text wins; otherwise a 0 string id yields null, which clears the line.
        textView.text = sign?.text ?: NavigationUtils.stringResForSign(sign).takeIf { it != 0 }?.let { context.getString(it) }
    }
}
