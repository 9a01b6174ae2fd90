package app.mypage2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AdapterItemDecoration
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.LogonOrganization
import java.util.Locale

/**
 * A [RecyclerView.Adapter] that shows usergroup items for selection. [.selectUserGroup] allows to
 * change the selected usergroup and filtering is also supported. The currently selected usergroup is shown at the top, the
 * list of available usergroups below that.
 */
internal class UserGroupSelectionAdapter constructor(
    private val glideRequests: GlideRequests, selectedUserGroup: LogonOrganization,
    userGroups: List<LogonOrganization>
) : RecyclerView.Adapter<UserGroupSelectionAdapter.UserGroupViewHolder?>() {
    /**
     * Always shown at row 0, whether or not it is also in the displayed list.
     */
    private var selectedUserGroup: LogonOrganization
    private val userGroups: List<LogonOrganization>
    /**
     * Subset of userGroups shown from row 1 on; userGroups itself is never changed.
     */
    private var displayedUserGroups: List<LogonOrganization>
    private var listener: OnUserGroupSelectedListener? = null

    /**
     * A listener for user group changes.
     */
    interface OnUserGroupSelectedListener {
        fun onUserGroupSelected(userGroup: LogonOrganization?)
    }

    init {
        this.selectedUserGroup = selectedUserGroup
        this.userGroups = userGroups
        displayedUserGroups = userGroups.toMutableList()
    }

    override fun getItemCount(): Int {
        // One extra row for the selected group at position 0.
        return displayedUserGroups.size + 1
    }

    /**
     * Header labels are keyed by adapter position: "selected" above row 0, search results above
     * row 1.
     */
    fun buildHeader(context: Context): AdapterItemDecoration {
        return AdapterItemDecoration(
            context,
            mapOf(
                0 to context.getString(R.string.selected).uppercase(Locale.getDefault()),
                1 to context.getString(R.string.searchResults).uppercase(Locale.getDefault())
            )
        )
    }

    override fun onBindViewHolder(holder: UserGroupViewHolder, position: Int) {
        // Row 0 is the selected group; every later row maps to displayedUserGroups[position - 1].
        val userGroup: LogonOrganization = if (position == 0) selectedUserGroup else displayedUserGroups[position - 1]
        holder.titleView.setText(userGroup.getTitle())
        // Placeholder is set first so a recycled view never keeps another group's logo while
        // loading or when the logo id is null.
        holder.imageView.setImageResource(R.drawable.ic_image_snippet_fg_48dp)
        if (userGroup.getLogoId() != null) {
            glideRequests.load(
                OAImage.builder(userGroup.getLogoId()).alpha(true).icon().build()
            )
                .priority(Priority.LOW)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView)
        }
        // Compared by id, so the matching entry in the list is checked as well; INVISIBLE keeps
        // the row's layout stable.
        holder.checkmarkView.setVisibility(if (selectedUserGroup.getId() == userGroup.getId()
        ) View.VISIBLE else View.INVISIBLE)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Captures the group bound to this row; the next bind replaces the listener.
                selectUserGroup(userGroup)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserGroupViewHolder {
        val rootView: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_usergroup_selection, parent, false)
        return UserGroupViewHolder(rootView)
    }

    /**
     * Shows only user groups whose [LogonOrganization.getTitle] matches the given search string. If `null` is given,
     * all user groups are shown.
     */
    fun filter(searchString: String?) {
        // A non-null string, even an empty one, is tested against each title; groups without a
        // title are never shown then.
        displayedUserGroups = if (searchString != null) {
            val list: MutableList<LogonOrganization> = ArrayList<LogonOrganization>()
            for (userGroup in userGroups) {
                val title: String? = userGroup.getTitle()
                if (title != null && title.contains(searchString, true)) {
                    list.add(userGroup)
                }
            }
            list
        } else {
            userGroups.toMutableList()
        }
        // Full refresh, since filtering can add or remove any rows.
        notifyDataSetChanged()
    }

    /**
     * Sets the given [LogonOrganization] as the new selected user group and notifies the
     * [OnUserGroupSelectedListener].
     */
    private fun selectUserGroup(userGroup: LogonOrganization) {
        // Re-renders all rows to move the checkmark and row 0, and notifies the listener even when
        // the same group is chosen again.
        selectedUserGroup = userGroup
        notifyDataSetChanged()
        listener?.onUserGroupSelected(selectedUserGroup)
    }

    /**
     * Adds an [OnUserGroupSelectedListener] which will be called when another user group is
     * selected.
     *
     * @param listener The listener.
     */
    fun setOnUserGroupSelectedListener(listener: OnUserGroupSelectedListener?) {
        this.listener = listener
    }

    /**
     * A ViewHolder for user group items.
     */
    class UserGroupViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val imageView: ImageView
        val checkmarkView: ImageView

        init {
            titleView = itemView.findViewById(R.id.text_source)
            imageView = itemView.findViewById(R.id.image_source)
            checkmarkView = itemView.findViewById(R.id.image_checkmark)
        }
    }
}
