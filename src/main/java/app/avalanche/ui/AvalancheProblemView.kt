package app.avalanche.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.avalanche.AvalancheProblem
import com.zendelix.showcase.framework.views.ExpositionView

/** One avalanche problem of a report: its image, title, comment and the affected expositions. */
class AvalancheProblemView(context: Context?) : LinearLayout(context) {

    private val dp = resources.displayMetrics.density
    private val icon = ImageView(context)
    private val title = TextView(context).apply { setTypeface(typeface, Typeface.BOLD) }
    private val comment = TextView(context)
    private val exposition = ExpositionView(context!!)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = (8 * dp).toInt()
        setPadding(pad, pad, pad, pad)
        addView(icon, LayoutParams((48 * dp).toInt(), (48 * dp).toInt()))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(comment)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = pad; marginEnd = pad })
        addView(exposition, LayoutParams((48 * dp).toInt(), (48 * dp).toInt()))
    }

    fun bind(problem: AvalancheProblem, glideRequests: GlideRequests) {
        title.text = problem.title
        comment.text = problem.comment
        comment.visibility = if (problem.comment.isNullOrBlank()) View.GONE else View.VISIBLE
        val imageId = problem.primaryImage?.id
        icon.visibility = if (imageId == null) View.GONE else View.VISIBLE
        if (imageId != null) glideRequests.load(OAImage.builder(imageId).build()).into(icon)
        exposition.hideAll()
        problem.exposition?.let { exposition.setExpositionsVisible(it, true) }
        exposition.visibility = if (problem.exposition.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
