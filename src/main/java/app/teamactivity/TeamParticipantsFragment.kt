/*
 * Shows a team activity's accepted participants, plus the organizer, as a tappable list under a
 * header that has a "show all" link. newInstance packs the arguments, and onCreate reads them
 * back. onCreateView then builds the header, a divider and a RecyclerView in code.
 * onActivityCreated asks UsersViewModel for the matching User records and hands each result to
 * ParticipantsAdapter. Tapping a row opens that user's profile, and the header link opens the full
 * participants screen with the same activity id, organizer id and organizer flag.
 */
package app.teamactivity

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.access.OaxSdkFragment
import app.adapters.DividerDecoration
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.extensions.setMediumTypeface
import app.fragments.UserProfileFragment
import app.viewmodel.UsersViewModel
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.RecyclerConfig

class TeamParticipantsFragment : OaxSdkFragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: ParticipantsAdapter? = null

    private lateinit var viewModel: UsersViewModel
    /**
     * Assigned in onCreate; reading it earlier throws because it is lateinit.
     */
    private lateinit var participants: List<TeamActivityParticipant>
    /**
     * Holds the organizer id passed to newInstance, not necessarily the viewing user; when null,
     * onActivityCreated loads no users at all.
     */
    private var userId: String? = null
    private var currentUserIsOrganizer: Boolean = false

    /**
     * Both TextViews use wrap_content with weight 1, so they split the leftover width equally; the
     * second is pushed to the right edge by its END gravity.
     */
    private fun buildHeaderLayout(): LinearLayout {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setVerticalGravity(Gravity.CENTER_VERTICAL)
        }

        layout.addView(TextView(context).apply {
            text = resources.getString(R.string.teamActivity_participants)
            textSize = 16f
            setMediumTypeface()
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        ))

        layout.addView(TextView(context).apply {
            text = ResourceTextBuilder.createWithResource(context, R.string.showAll).text
            gravity = Gravity.END
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.progress_button_color_one))
            isClickable = true
            setOnClickListener { onShowAllClicked() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        ))

        return layout
    }

    private fun onShowAllClicked() {
        // This literal key must match the one written in newInstance; if it is missing, the tap
        // does nothing.
        arguments?.getString("ooi_id")?.let { teamActivityId ->
            delegate.openFragmentWithTransitions(
                TeamActivityParticipantsFragment.newInstance(teamActivityId, userId, currentUserIsOrganizer),
                null
            )
        }
    }

    private fun onParticipantsLoaded(users: List<User>) {
        adapter?.setUsers(users)
    }

    private fun onUserSelected(userId: String) {
        delegate.openFragmentWithTransitions(
            UserProfileFragment.newInstanceForUserId(requireContext(), userId),
            null
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments lacking the participants list, for example from a fragment not built through
        // newInstance, stop creation with an exception.
        participants =
            BundleUtils.getTeamActivityParticipants(arguments, ARGS_PARTICIPANTS) ?: throw IllegalArgumentException("Instances of this fragment must be created using newInstance")

        userId = arguments?.getString(ARGS_USER_ID)
        // getBoolean already yields false for a missing key; the Elvis fallback only covers null
        // arguments.
        currentUserIsOrganizer = arguments?.getBoolean(ARGS_CURRENT_USER_IS_ORGANIZER) ?: false

        // Scoped to this fragment, so the same view model is returned after a configuration
        // change.
        viewModel = ViewModelProvider(this).get(UsersViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the base class supplies no ViewGroup, a vertical LinearLayout takes its place so the
        // three children still stack.
        val rootView = (super.onCreateView(inflater, container, savedInstanceState) as? ViewGroup)
            ?: LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }

        // Header, divider and list are appended to the fragment's own view in this order, so the
        // header sits above the list.
        rootView.addView(
            buildHeaderLayout(),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = DimensionUtils.dpToPixelSize(requireContext(), 16f)
                rightMargin = DimensionUtils.dpToPixelSize(requireContext(), 16f)
                bottomMargin = DimensionUtils.dpToPixelSize(requireContext(), 10f)
            })

        rootView.addView(
            DividerView(
                requireContext(),
                false,
                false
            ),
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

        recyclerView = RecyclerView(requireContext())
        // A new adapter is made for each view creation; its click callback forwards the tapped
        // user's id to onUserSelected.
        adapter = ParticipantsAdapter(requireContext()).apply {
            setOnUserClickListener { onUserSelected(it) }
        }

        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        rootView.addView(recyclerView, RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

        // The list's dividers come from DividerDecoration, configured through the built
        // RecyclerConfig.
        recyclerView?.addItemDecoration(DividerDecoration(requireContext(),
            RecyclerConfig.newBuilder().setSpanCount(8).setFullWidth(true).build()))

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only accepted participants are loaded; e.g. A accepted, B pending and organizer O give
        // [A, O].
        val participantIds = participants
            .filter { it.isAccepted }
            .map { it.id }

        // Accepted participants plus the organizer; nothing is loaded without an organizer id
        val participantsToLoad = userId?.let { participantIds.plus(it) ?: listOf(it) }

        // If the organizer is also an accepted participant, their id appears twice in the request.
        if (participantsToLoad != null) {
            // Every emission replaces the whole list; a null result shows an empty list and null
            // entries are dropped.
            viewModel.loadUsers(participantsToLoad).observe(lifecycleOwner) { onParticipantsLoaded(it.orEmpty().filterNotNull()) }
        }
    }

    class ParticipantsAdapter(private val context: Context) : RecyclerView.Adapter<ParticipantViewHolder>() {

        /**
         * Owned by the adapter and replaced wholesale by setUsers, never edited item by item.
         */
        private val users = mutableListOf<User>()

        private var onUserClickListener: ((String) -> Unit)? = null

        fun setOnUserClickListener(listener: (String) -> Unit) {
            this.onUserClickListener = listener
        }

        /**
         * Copies the given users into the adapter's own list, so later changes to the caller's
         * list do not show up, then redraws every row.
         */
        fun setUsers(participants: List<User>) {
            this.users.clear()
            this.users.addAll(participants)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return users.size
        }

        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            val user = users[position]
            holder.textView.text = user.title

            // The size is set on each bind so every recycled row gets the same square avatar size.
            val avatarSize = holder.imageView.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
            holder.imageView.layoutParams.width = avatarSize
            holder.imageView.layoutParams.height = avatarSize
            // The default image is set first so a recycled row does not keep showing the previous
            // user's avatar while the new one loads.
            holder.imageView.setImageResource(R.drawable.user_profile_image_default)

            // Loads the small square variant at low priority and crops it to a circle; the default
            // drawable is shown while loading and on failure.
            OAGlide.with(context)
                .load(OAImage.builder(user.primaryImage).smallSquare().build())
                .priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(holder.imageView)

            // The listener is reattached on every bind, so a recycled view reports the user it now
            // shows.
            holder.itemView.setOnClickListener { onItemClick(user) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
            // attachToRoot is false because RecyclerView adds the item view itself.
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_generic_items_module, parent, false)
            return ParticipantViewHolder(itemView)
        }

        /**
         * Clicks are ignored until setOnUserClickListener has been called.
         */
        private fun onItemClick(user: User) {
            onUserClickListener?.invoke(user.id)
        }
    }

    class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The inflated layout must contain views with ids image and text; they are looked up once
         * per holder and reused.
         */
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    companion object {
        /**
         * Argument keys shared by newInstance and onCreate; the activity id key is written as a
         * literal in both places instead.
         */
        private const val ARGS_PARTICIPANTS = "participants_list"
        private const val ARGS_USER_ID = "user_id"
        private const val ARGS_CURRENT_USER_IS_ORGANIZER = "current_user_is_organizer"

        /**
         * A null organizerId is stored as-is and causes the list to stay empty, because
         * onActivityCreated then requests no users.
         */
        fun newInstance(
            teamActivityId: String,
            participants: List<TeamActivityParticipant>,
            organizerId: String?,
            currentUserIsOrganizer: Boolean
        ): TeamParticipantsFragment {
            return TeamParticipantsFragment().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", teamActivityId)
                    BundleUtils.putTeamActivityParticipants(this, ARGS_PARTICIPANTS, participants)
                    putString(ARGS_USER_ID, organizerId)
                    putBoolean(ARGS_CURRENT_USER_IS_ORGANIZER, currentUserIsOrganizer)
                }
            }
        }
    }
}
