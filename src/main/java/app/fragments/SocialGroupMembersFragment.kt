/*
 * Lists a social group's participants in three galleries (invited, pending requests and joined)
 * and lets the user invite more people. The group id and the showRequestors flag come from
 * arguments written by newInstance. The view model's participant LiveData drives showMembers,
 * which splits the list and replaces the three child gallery fragments on every emission.
 * Invitations come back as a fragment result under a fixed key, and a non-empty selection starts
 * an invite call and then refreshes the view model, which re-emits participants. Pull-to-refresh
 * also calls refresh, and showMembers stops the spinner once data arrives.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetGalleryFragment.HeaderActionListener
import app.gallery2.SnippetListFragment
import app.gallery2.SnippetListFragment.OnItemClickListener
import app.menu.Navigator
import app.viewmodel.SocialGroupsViewModel
import pelvanix.ui.ConfirmationDialog
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.StandardButton

class SocialGroupMembersFragment : MapContainerFragment(), HeaderActionListener, OnItemClickListener {

    private lateinit var viewModel: SocialGroupsViewModel

    private var groupId: String? = null
    /**
     * When false, the requesting gallery is built with an empty id list.
     */
    private var showRequestors: Boolean = false

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var inviteButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments or a missing key both give false.
        showRequestors = arguments?.getBoolean("show_requestors") ?: false

        // The group id is required; starting the fragment without it throws here rather than
        // loading an undefined group.
        groupId = arguments?.getString("ooi_id")
            ?: throw IllegalArgumentException("Fragment must not be started without arguments")

        viewModel = ViewModelProvider(this)[SocialGroupsViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.layout_social_group_members, inflater, container)

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        inviteButton = layoutHolder.findView(R.id.invite_participant_button)
        inviteButton?.setOnClickListener { onInviteClicked(it) }

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.run {
            // The pull distance of 180 dp is converted to pixels for the current screen density,
            // so the user must pull that far before onRefresh runs.
            setDistanceToTriggerSync(DimensionUtils.dpToPixelSize(requireContext(), 180f))
        }
        swipeRefreshLayout?.setOnRefreshListener { onRefresh() }

        markInsetsDirty(layoutHolder.view)

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The result key and the "selected_user_ids" array key must match what the picker sends,
        // otherwise no invitation is ever issued.
        parentFragmentManager.setFragmentResultListener(
            "user_picker_fragment_selected_user_ids",
            lifecycleOwner) { _, bundle ->
            val selectedUserIds = bundle.getStringArray("selected_user_ids")
                ?: return@setFragmentResultListener

            // A missing array or an empty selection sends nothing and triggers no refresh.
            if (selectedUserIds.isEmpty()) return@setFragmentResultListener

            arguments?.getString("ooi_id")?.let { groupId ->
                RepositoryManager.instance(requireContext()).socialGroups.invite(
                    groupId,
                    selectedUserIds.toList()
                ).async(null)

                // The refresh is requested right after the invite call is started, not from a
                // completion callback.
                viewModel.refresh()
            }
        }

        // Every emission rebuilds all three galleries through showMembers.
        viewModel.getParticipants(groupId)?.observe(lifecycleOwner) { participants ->
            showMembers(participants)
        }
    }

    private fun onInviteClicked(v: View) {
        // This reads the LiveData's current cached value, which is null when nothing has loaded
        // yet and then gives an empty id list.
        val participants = viewModel.getParticipants(null)?.value
        val alreadyInvitedOrRequesting =
            participants?.map { it.id } ?: listOf()

        val dialog =
            ConfirmationDialog.create(
                alreadyInvitedOrRequesting,
                R.string.socialgroups_already_invited_user,
            )

        delegate.showFragment(dialog, null)
    }

    private fun onRefresh() {
        viewModel.refresh()
    }

    private fun showMembers(participants: List<SocialGroupParticipant>?) {
        // A null emission leaves the current galleries and the refresh spinner unchanged.
        if (participants == null) return

        swipeRefreshLayout?.setRefreshing(false)

        // An accepted participant always counts as joined, and so does one that is neither invited
        // nor a requestor. For example, invited and not accepted goes only to the invited list,
        // invited and accepted goes only to joined, and a non-accepted requestor with
        // showRequestors false lands in no list.
        val acceptedOrMembers =
            participants.filter { it.isAccepted || !(it.isInvited || it.isRequestor) }
        val acceptedOrMembersIds = acceptedOrMembers.map { it.id }

        val invitedUsers = participants.filter { it.isInvited && !it.isAccepted }
        val invitedUserIds = invitedUsers.map { it.id }

        val requestingUserIds = if (showRequestors) {
            participants.filter { it.isRequestor && !it.isAccepted }.map { it.id }
        } else listOf()

        // The list shows at most 3 rows, so the header button is enabled only above that count.
        // For example, 5 invited users give 3 rows plus a button that reaches
        // onHeaderButtonClicked.
        val invitedSnippetGallery = SnippetGalleryFragment.newBuilder()
            .setAutoHideIfEmpty(true)
            .setShowButton(invitedUserIds.size > 3)
            .setMaxVisibleCount(3)
            .setTitle(getString(R.string.socialGroup_invitedParticipants))
            .setDisplay(
                SnippetListFragment.newBuilder()
                    .setMode(2)
                    .setOrientation(RecyclerView.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setIds(invitedUserIds)
            )
            .build()

        val requestingSnippetGallery = SnippetGalleryFragment.newBuilder()
            .setAutoHideIfEmpty(true)
            .setShowButton(requestingUserIds.size > 3)
            .setMaxVisibleCount(3)
            .setTitle(getString(R.string.socialGroup_participationState_pendingRequest_short))
            .setDisplay(
                SnippetListFragment.newBuilder()
                    .setMode(2)
                    .setOrientation(RecyclerView.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setMaxVisibleItems(3)
                    .setIds(requestingUserIds)
            )
            .build()

        // Unlike the other two galleries, this one has no visible-count limit and is not
        // auto-hidden, so every joined id is listed even when the list is empty.
        val acceptedSnippetGallery = SnippetGalleryFragment.newBuilder()
            .setAutoHideIfEmpty(false)
            .setShowButton(false)
            .setTitle(getString(R.string.socialGroup_joined))
            .setDisplay(
                SnippetListFragment.newBuilder()
                    .setMode(2)
                    .setOrientation(RecyclerView.VERTICAL)
                    .clearActionMenus()
                    .setItemsClickability(true, false)
                    .setSwipeToRefresh(false)
                    .setEnableAds(false)
                    .setIds(acceptedOrMembersIds)
            )
            .build()

        // Replacing into fixed containers with fixed tags swaps out the previous galleries on each
        // emission instead of stacking new ones.
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(
            R.id.invited_members_list_container,
            invitedSnippetGallery,
            "invited_members_fragment"
        )

        transaction.replace(
            R.id.joined_members_list_container,
            acceptedSnippetGallery,
            "joined_members_fragment"
        )

        transaction.replace(
            R.id.requesting_members_list_container,
            requestingSnippetGallery,
            "requesting_members_fragment"
        )

        if (!transaction.isEmpty) {
            transaction.commit()
        }

        swipeRefreshLayout?.setRefreshing(false)
    }

    override fun onHeaderButtonClicked(fragment: SnippetGalleryFragment) {
        // Opens the full gallery behind the header button pressed on an invited or requesting
        // list.
        Navigator.openGallery(this, fragment)
    }

    override fun onLargeButtonClicked(fragment: SnippetGalleryFragment) {

    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Navigation starts from the list fragment that received the tap, not from this fragment.
        Navigator.openSnippet(fragment, snippet)
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(groupId: String, showRequestors: Boolean): SocialGroupMembersFragment {
            val args = Bundle()
            // Stored alongside the group id so the screen carries the members title resource.
            args.putInt(
                "module_title_id",
                R.string.members
            )

            args.putString("ooi_id", groupId)
            args.putBoolean("show_requestors", showRequestors)

            val fragment = SocialGroupMembersFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
