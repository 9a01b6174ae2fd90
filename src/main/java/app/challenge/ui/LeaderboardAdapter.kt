/*
 * Binds challenge participants into leaderboard rows for a ChallengeParticipantsFragment, on top
 * of SelectableSnippetAdapter. Each row is a ChallengeParticipantView wrapped in
 * ParticipantViewHolder, whose methods forward to that view. When a participant's rank skips
 * positions relative to the row above, the row shows a separator and receives the action listener.
 * Row clicks pass the participant and its author to the listener set through setItemClickListener.
 */
package app.challenge.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.action2.DetailCallback
import app.avalanche.ui.OoiDetailedView
import ui.challenges.ChallengeParticipantView
import app.list.SelectableSnippetAdapter
import app.units.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class LeaderboardAdapter(private val fragment: ChallengeParticipantsFragment) : SelectableSnippetAdapter<ChallengeParticipant>(fragment, null) {

    /**
     * Set by the owner after construction; while it is null, row clicks do nothing.
     */
    private var itemClickListener: OnItemClickListener? = null
    private var listener: DetailCallback? = null

    override fun bindItem(item: ChallengeParticipant, viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder is ParticipantViewHolder) {
            // The gap is checked against the row above in the list, whatever order rows are bound
            // in; the first row never shows a separator.
            val hasGap = hasPositionGap(item)
            viewHolder.setSeparatorVisible(hasGap)
            if (hasGap) {
                viewHolder.setListener(listener)
            }
            // If the adapter's oax or formatterFactory is null, binding ends here, after the
            // separator has already been set.
            viewHolder.bindParticipant(oax ?: return, OAGlide.with(fragment), formatterFactory ?: return, item)
            // Rows without an author get their click listener cleared, so a recycled view does not
            // keep the previous participant's handler.
            if (null != item.meta?.author) {
                viewHolder.setOnClickListener { itemClickListener?.onItemClick(item, item.meta.author) }
            } else {
                viewHolder.setOnClickListener(null)
            }
        }
    }

    override fun createOtherViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val participantView = ChallengeParticipantView(parent.context, null)
        return ParticipantViewHolder(participantView)
    }

    /**
     * Every participant returns category 0, so all rows fall into a single category.
     */
    override fun getItemCategory(item: ChallengeParticipant): Int = 0

    fun setItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    fun setActionListener(listener: DetailCallback?) {
        this.listener = listener
    }

    // True if the participant's rank does not directly follow the one of the row above
    private fun hasPositionGap(participant: ChallengeParticipant): Boolean {
        // Items are matched by identity. Example: a row above at position 3 and this row at 7
        // gives 7 > 4, which is a gap; this row at 4 gives 4 > 4, which is not a gap.
        val previous = getItem(indexOfItem { it === participant } - 1) ?: return false
        return participant.leaderboardPosition > previous.leaderboardPosition + 1
    }

    /**
     * Each cast of itemView holds because createOtherViewHolder always builds the holder from a
     * ChallengeParticipantView. Binding goes through bindParticipant, not through bindOoi from
     * OoiDetailedView.
     */
    class ParticipantViewHolder(itemView: ChallengeParticipantView) : RecyclerView.ViewHolder(itemView), OoiDetailedView {

        override fun bindOoi(oa: OAX?, glideRequests: GlideRequests?, formatter: FormatterFactory?, detailed: OoiDetailed?) {
            // Nop
        }

        override fun setListener(listener: DetailCallback?) {
            (itemView as ChallengeParticipantView).setChallengeListener(listener)
        }

        fun bindParticipant(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: ChallengeParticipant) {
            (itemView as ChallengeParticipantView).bindParticipant(oa, glideRequests, formatter, detailed)
        }

        fun setSeparatorVisible(visible: Boolean) {
            (itemView as ChallengeParticipantView).setShowActions(visible)
        }

        fun setOnClickListener(listener: View.OnClickListener?) {
            (itemView as ChallengeParticipantView).setItemClickListener(listener)
        }

    }

    interface OnItemClickListener {
        fun onItemClick(item: ChallengeParticipant, author: Author)
    }
}
