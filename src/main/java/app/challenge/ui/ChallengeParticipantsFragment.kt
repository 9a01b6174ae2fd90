/*
 * Shows a paged list of challenge participants, built on PagerListFragment with
 * ChallengeParticipantViewModel as its data source and LeaderboardAdapter for the rows.
 * Participant clicks go from the adapter to clickListener, and leaderboard actions go to
 * leaderboardListener. When the "show_preview" argument is true, a "show all" leaderboard link row
 * and a divider are added to the parent container and detached again in onDestroyView. For
 * shared-element transitions, getSharedElements finds the row showing a given participant and asks
 * that row for its views. The adapter gets the leaderboard listener as it stands when
 * createAdapter runs, so setLeaderboardListener must come first to reach the adapter.
 */
package app.challenge.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.RecyclerConfig
import app.action2.OoiAction
import app.action2.DetailCallback
import app.adapters.DividerDecoration
import androidx.core.content.ContextCompat
import ui.challenges.ChallengeParticipantView
import app.display.DimensionUtils
import app.list.PagerListFragment
import transitions.ImageUrls
import app.extensions.setMediumTypeface
import app.viewmodel.ChallengeParticipantViewModel
import app.viewmodel.PagingViewModel
import java.util.ArrayList

class ChallengeParticipantsFragment : PagerListFragment<ChallengeParticipant, LeaderboardAdapter>(), ImageUrls.SharedElementProvider {

    /**
     * Read only inside the adapter's item-click callback; while it is null, participant clicks do
     * nothing.
     */
    @BaseFragment.RestoredField
    private var clickListener: ParticipantActionListener? = null

    /**
     * The link row reads this field at click time, but the adapter receives only the value held
     * when createAdapter runs.
     */
    private var leaderboardListener: DetailCallback? = null

    /**
     * Kept because the link is added to the parent container rather than to this fragment's view,
     * so onDestroyView needs a reference to detach it.
     */
    private var previewLink: View? = null

    private var previewDivider: View? = null

    /**
     * Both texts use a zero-free wrap_content width with weight 1, so the row's spare width is
     * split equally between them; the right-aligned "show all" text sends
     * OPEN_CHALLENGES_LEADERBOARD to whatever listener is set at click time.
     */
    private fun createLeaderboardLink(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setVerticalGravity(Gravity.CENTER_VERTICAL)

        addView(TextView(context).apply {
            text = resources.getString(R.string.challenge_leaderboard)
            textSize = 16F
            setMediumTypeface()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))

        addView(TextView(context).apply {
            text = context.getString(R.string.showAll)
            gravity = Gravity.END
            textSize = 16F
            setTextColor(ContextCompat.getColor(context, R.color.progress_button_color_one))
            isClickable = true
            setOnClickListener {
                leaderboardListener?.onResult(OoiAction.OPEN_CHALLENGES_LEADERBOARD)
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))
    }

    fun newBuilder() = Builder()

    fun setLeaderboardListener(leaderboardListener: DetailCallback?) {
        this.leaderboardListener = leaderboardListener
    }

    /**
     * Wraps participant clicks so the listener also receives this fragment as the source.
     */
    override fun createAdapter(): LeaderboardAdapter {
        val adapter = LeaderboardAdapter(this)
        adapter.setItemClickListener(object : LeaderboardAdapter.OnItemClickListener {
            override fun onItemClick(item: ChallengeParticipant, author: Author) {
                clickListener?.onParticipantClicked(this@ChallengeParticipantsFragment, item, author)
            }
        })
        adapter.setActionListener(leaderboardListener)
        return adapter
    }

    override fun createViewModel(): PagingViewModel<ChallengeParticipant> {
        return ViewModelProvider(this).get(ChallengeParticipantViewModel::class.java)
    }

    override fun shouldShowAd(): Boolean {
        return false
    }

    /**
     * Returns an empty list unless there is exactly one extra, it is a ChallengeParticipant, the
     * adapter knows its id, and a row for that position is currently laid out; findViewByPosition
     * gives null for rows scrolled off screen. For example, two extras or an off-screen
     * participant both yield an empty list.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val list = ArrayList<Pair<View, String>>()

        if (recyclerView != null && extras.size == 1) {
            val extra = extras[0]
            if (extra is ChallengeParticipant) {
                val participant = extra
                val position = adapter.findPositionById(participant.id)

                if (position != RecyclerView.NO_POSITION) {
                    val view = recyclerView.layoutManager?.findViewByPosition(position)
                    if (view is ChallengeParticipantView) {
                        list.addAll(view.getSharedElements(participant))
                    }
                }
            }
        }

        return list
    }

    /**
     * Collects the arguments that build() writes under "ooi_id", "show_preview" and
     * "participant_count".
     */
    class Builder {
        private var ooiId: String? = null
        private var showPreview: Boolean = false
        private var participantCount: Int = 0

        fun withOoiId(ooiId: String?): Builder {
            this.ooiId = ooiId
            return this
        }

        fun withPreview(showPreview: Boolean): Builder {
            this.showPreview = showPreview
            return this
        }

        fun build(): ChallengeParticipantsFragment = ChallengeParticipantsFragment().apply {
            arguments = toBundle
        }

        /**
         * Each read builds a new Bundle from the current builder values.
         */
        val toBundle: Bundle
            get() = Bundle().apply {
                putString("ooi_id", ooiId)
                putBoolean("show_preview", showPreview)
                putInt("participant_count", participantCount)
            }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView: View? = super.onCreateView(inflater, container, savedInstanceState)

        // In preview mode, the leaderboard link and a divider are added to the parent container,
        // not to this fragment's own view. They are removed again in onDestroyView.
        if (arguments?.getBoolean("show_preview", false) == true) {
            // With a null container, neither preview view is added, and onDestroyView then has
            // nothing to detach. The link gets 16dp side margins and a 10dp bottom margin.
            container?.also {
                it.addView(createLeaderboardLink().also { link -> previewLink = link }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = DimensionUtils.dpToPixelSize(requireContext(), 16F)
                    rightMargin = DimensionUtils.dpToPixelSize(requireContext(), 16F)
                    bottomMargin = DimensionUtils.dpToPixelSize(requireContext(), 10F)
                })
            }

            container?.also {
                it.addView(
                    DividerView(requireContext(), false, false).also { divider -> previewDivider = divider },
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }

        // Gives list items a 32 top padding in full-width dividers, then adds 16dp padding above
        // and below the list itself.
        recyclerView.addItemDecoration(
            DividerDecoration(requireContext(), RecyclerConfig.newBuilder()
                .setTopPadding(32)
                .setFullWidth(true).build())
        )
        val p16 = DimensionUtils.dpToPixelSize(requireContext(), 16F)
        recyclerView.setPadding(0, p16, 0, p16)

        return contentView
    }

    /**
     * Each preview view is detached from its current parent, so this does not depend on the
     * container passed to onCreateView. The fields are then cleared so the old views are not held
     * after the view is destroyed.
     */
    override fun onDestroyView() {
        (previewLink?.parent as? ViewGroup)?.removeView(previewLink)
        (previewDivider?.parent as? ViewGroup)?.removeView(previewDivider)
        previewLink = null
        previewDivider = null
        super.onDestroyView()
    }

    companion object
}
