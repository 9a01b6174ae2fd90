/*
 * Fills a team activity card with the title, a first teaser and a second teaser. The first teaser
 * is built from the start time as three zone-formatted parts joined by commas. The second teaser
 * describes the participant count.
 */
package app.snippet.view

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.duration.ResourceTextBuilder
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet

/**
 * TeamActivity view holder
 */
internal class TeamActivityViewHolder(contentView: ConstraintLayout) : BaseSnippetCard(contentView) {

	private val titleView3: TextView = contentView.findViewById(R.id.snippet_title)
	private val firstTeaserView: TextView = contentView.findViewById(R.id.text_teaser_first)
	private val secondTeaserView: TextView = contentView.findViewById(R.id.text_teaser_second)

	override fun handle(teamActivitySnippet: TeamActivitySnippet) {
		bindTeamActivitySnippet(teamActivitySnippet)
	}

	private fun bindTeamActivitySnippet(teamActivitySnippet: TeamActivitySnippet) {
		titleView3.text = teamActivitySnippet.title
		// A fresh date formatter is created from the context on every bind.
		val formatter = FormatterFactory.create(context).createDateFormatter()
		val dateTimeText = formatter.parseDate(teamActivitySnippet.timeOfStartActivity)
		// Weekday, numeric date with year, time of day
		firstTeaserView.text = dateTimeText.formatWithZone(2) +
			", " + dateTimeText.formatWithZone(131076) +
			", " + dateTimeText.formatWithZone(1)
		val numberOfMembers = teamActivitySnippet.participants.size
		// Zero and one members use fixed strings. Any larger count, such as 5, replaces {0} in the
		// N string with "5".
		val membersString = when (numberOfMembers) {
			0 -> context.getString(R.string.teamActivity_members0)
			1 -> context.getString(R.string.teamActivity_members1)
			else -> ResourceTextBuilder.createWithResource(context, R.string.teamActivity_membersN).replace("{0}", numberOfMembers.toString()).getText()
		}
		secondTeaserView.text = membersString
	}
}
