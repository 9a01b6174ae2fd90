/*
 * Shows the participants of one team activity in four stacked sections: organizer, accepted,
 * pending requests and invited. onCreate reads the required activity id and the user id from the
 * arguments written by newInstance. onCreateView sets up the toolbar, an invite button shown only
 * to the organizer, and swipe-to-refresh. onActivityCreated then registers the invite result
 * listener and the participants observer. Each participants result goes through
 * updateParticipantSections, which builds child gallery fragments from ids filtered by
 * participation state and commits them in one transaction. Inviting takes two steps: the button
 * opens a dialog given the current participant ids, and a fragment result under the
 * selected-user-ids key sends the invite to the repository and refreshes the view model.
 */
package app.teamactivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.viewmodel.TeamActivityViewModel2
import pelvanix.ui.ConfirmationDialog
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.StandardButton

/**
 *
 * A simple [Fragment] subclass.
 * Use the [TeamActivityParticipantsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class TeamActivityParticipantsFragment : MapContainerFragment() {

    private lateinit var viewModel: TeamActivityViewModel2

    /**
     * Set in onCreate, which throws IllegalArgumentException when the argument is missing, so the
     * rest of the class can use it without checks.
     */
    private lateinit var teamActivityId: String
    /**
     * Holds the value newInstance received as organizerId; it is the only id listed in the
     * organizer section.
     */
    private var userId: String? = null

    private var searchButton: StandardButton? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    // Fragments for each list section
    private var organizerFragment: SnippetGalleryFragment? = null
    private var acceptedFragment: SnippetGalleryFragment? = null
    private var pendingFragment: SnippetGalleryFragment? = null
    private var invitedFragment: SnippetGalleryFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments
        userId = arguments?.getString(ARG_PARAM_CURRENT_USER_ID)
        teamActivityId = arguments?.getString(ARG_PARAM_OOI_ID)
            ?: throw IllegalArgumentException("Must not be started without id argument")

        // The view model is scoped to this fragment, so its participants data lives only as long
        // as this fragment.
        viewModel = ViewModelProvider(this).get(TeamActivityViewModel2::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Analytics2.trackScreen(null, this)
        val layoutHolder: LayoutHolder = LayoutHolder.inflate(
            R.layout.fragment_teamactivity_participants_list,
            inflater,
            container
        )

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.title = getString(R.string.teamActivity_participants)

        searchButton = layoutHolder.findView<StandardButton>(R.id.search_for_people)
        searchButton?.setOnClickListener {
            // The list starts empty, so if no participants have loaded yet, or participants
            // returns null, the dialog gets no ids to exclude.
            var alreadySelectedIds: List<String?> = emptyList()
            val participants: List<TeamActivityParticipant>? =
                viewModel.participants(teamActivityId)?.value
            if (participants != null) {
                alreadySelectedIds = participants.map { it.id }
            }
            // Null ids are dropped first; for example, participants with ids a, null and b give
            // the dialog a and b.
            val dialog = ConfirmationDialog.newInstance(
                alreadySelectedIds.filterNotNull(),
                R.string.teamActivity_inviteParticipants_alreadyInvited,
            )
            delegate.openFragmentWithTransitions(dialog, null)
        }

        // only display the button if current user is the organizer
        if (arguments?.getBoolean(ARG_PARAM_CURRENT_USER_IS_ORGANIZER) == true) {
            searchButton?.visibility = View.VISIBLE
        } else {
            searchButton?.visibility = View.GONE
        }

        refreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout)
        // Raises the pull distance needed to trigger a refresh to 180 dp, converted to pixels for
        // the screen density.
        refreshLayout?.setDistanceToTriggerSync(DimensionUtils.dpToPixelSize(requireContext(), 180f))
        refreshLayout?.setOnRefreshListener {
            // The spinner is stopped in updateParticipantSections when the next participants value
            // arrives, not here.
            viewModel.refresh()
        }

        markInsetsDirty(layoutHolder.view)
        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Results are delivered only while lifecycleOwner is at least STARTED, and the listener is
        // removed when that owner is destroyed; the key must match the one used by the fragment
        // that sets the result.
        parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids",
            lifecycleOwner) { _, data ->
                val array = data.getStringArray("selected_user_ids") ?: arrayOf()

                // A missing array counts as empty, and either case returns without inviting or
                // refreshing.
                if (array.isEmpty()) {
                    return@setFragmentResultListener
                }

                val repositoryManager =
                    RepositoryManager.instance(requireContext())
                // The invite runs asynchronously with no callback, so the refresh below starts at
                // once and may finish before the invite is stored.
                repositoryManager.teamActivities.invite(
                    teamActivityId,
                    array.toList(),
                ).async(null)
                viewModel.refresh()
            }

        // If participants returns null, no observer is registered and the sections are never
        // built.
        viewModel.participants(teamActivityId)?.observe(lifecycleOwner) { participants ->
            updateParticipantSections(participants)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    private fun updateParticipantSections(result: List<TeamActivityParticipant>?) {
        // The swipe spinner is stopped for every result, including null.
        refreshLayout?.isRefreshing = false

        // All section changes go into one transaction so they appear together when it commits.
        val transaction = childFragmentManager.beginTransaction()

        val organizerFragmentContainer = childFragmentManager.findFragmentById(R.id.organizer_fragment_container)
        // The organizer section is created only when its container is empty, so its id stays as
        // first loaded; the participant sections below are rebuilt whenever a new result arrives.
        if (organizerFragmentContainer == null) {
            organizerFragment = SnippetGalleryFragment.newBuilder()
                .setTitle(getString(R.string.teamActivity_organiser))
                .setAutoHideIfEmpty(true)
                .setDisplay(SnippetListFragment.newBuilder()
                    .setMode(2)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(LinearLayout.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setIds(listOf(userId))
                )
                .build()
            // The organizer section uses add because its container was found empty; the other
            // sections use replace so that a new result swaps out the previous fragment.
            organizerFragment?.let { transaction.add(R.id.organizer_fragment_container, it) }
        }

        val acceptedFragmentContainer = childFragmentManager.findFragmentById(R.id.invitation_accepted_fragment_container)
        // The section is rebuilt when its container is empty or a non-null result arrives. A null
        // result on a filled container keeps the old list, and a first null result builds an empty
        // section that setAutoHideIfEmpty hides.
        if (acceptedFragmentContainer == null || result != null) {
            acceptedFragment = SnippetGalleryFragment.newBuilder()
                .setTitle(getString(R.string.teamActivity_participationState_accepted_short))
                .setAutoHideIfEmpty(true)
                .setDisplay(SnippetListFragment.newBuilder()
                    .setMode(2)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(LinearLayout.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setIds(result?.filter { it.isAccepted }?.map { it.id }.orEmpty())
                )
                .build()
            acceptedFragment?.let { transaction.replace(R.id.invitation_accepted_fragment_container, it) }
        }

        val pendingFragmentContainer = childFragmentManager.findFragmentById(R.id.request_pending_fragment_container)
        // The filters are independent, so a participant who is both accepted and a requestor is
        // listed in both the accepted and the pending sections.
        if (pendingFragmentContainer == null || result != null) {
            pendingFragment = SnippetGalleryFragment.newBuilder()
                .setTitle(getString(R.string.teamActivity_participationState_pendingRequest_short))
                .setAutoHideIfEmpty(true)
                .setDisplay(SnippetListFragment.newBuilder()
                    .setMode(2)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(LinearLayout.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setIds(result?.filter { it.isRequestor }?.map { it.id }.orEmpty())
                )
                .build()
            pendingFragment?.let { transaction.replace(R.id.request_pending_fragment_container, it) }
        }

        val invitedFragmentContainer = childFragmentManager.findFragmentById(R.id.invited_fragment_container)
        // Accepted participants are excluded here; for example, someone with isInvited and
        // isAccepted both true appears only under accepted.
        if (invitedFragmentContainer == null || result != null) {
            invitedFragment = SnippetGalleryFragment.newBuilder()
                .setTitle(getString(R.string.teamActivityInvited))
                .setAutoHideIfEmpty(true)
                .setDisplay(SnippetListFragment.newBuilder()
                    .setMode(2)
                    .setBackgroundColor(R.color.oa_white)
                    .setOrientation(LinearLayout.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setIds(result
                        ?.filter { it.isInvited && !it.isAccepted }
                        ?.map { it.id }.orEmpty()
                    )
                )
                .build()
            invitedFragment?.let { transaction.replace(R.id.invited_fragment_container, it) }
        }

        // commit is asynchronous, so the new child fragments attach later, and findFragmentById
        // during the next update sees them only once this commit has run.
        transaction.commit()
    }

    companion object {

        /**
         * These argument keys are read in onCreate and onCreateView and must match the ones
         * written in newInstance.
         */
        private const val ARG_PARAM_OOI_ID: String = "ooi_id"
        private const val ARG_PARAM_CURRENT_USER_IS_ORGANIZER: String = "current_user_is_organizer"
        private const val ARG_PARAM_CURRENT_USER_ID: String = "user_id"

        /**
         * organizerId is stored under the user id key and shown in the organizer section, while
         * currentUserIsOrganizer only controls whether the invite button is visible.
         */
        @JvmStatic
        fun newInstance(
            teamActivityId: String,
            organizerId: String?,
            currentUserIsOrganizer: Boolean,
        ): TeamActivityParticipantsFragment {
            val fragment = TeamActivityParticipantsFragment()
            val args = Bundle()
            args.putString(ARG_PARAM_OOI_ID, teamActivityId)
            args.putString(ARG_PARAM_CURRENT_USER_ID, organizerId)
            args.putBoolean(ARG_PARAM_CURRENT_USER_IS_ORGANIZER, currentUserIsOrganizer)
            fragment.arguments = args
            return fragment
        }
    }
}
