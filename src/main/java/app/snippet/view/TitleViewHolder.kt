/*
 * Card that shows only the snippet's title.
 */
package app.snippet.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import app.units.format.FormatterFactory

internal class TitleViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

	private val titleView4: TextView = contentView.findViewById(R.id.snippet_title)

	override fun bind(
		oax: OAX,
		glideRequests: GlideRequests,
		formatter: FormatterFactory,
		snippet: OoiSnippet
	) {
		// This bind does not call super.bind, so the base card fields are not set here; only the
		// title text changes.
		titleView4.text = snippet?.title
	}
}
