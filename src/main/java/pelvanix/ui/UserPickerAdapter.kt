/*
 * Binds user suggestions to rows that each have a name, an avatar and a checkbox, and tracks which
 * user IDs are ticked. The selection lives in its own list, apart from the suggestions. It
 * therefore survives rebinding, updateSuggestions and clear. The owning fragment supplies the
 * excluded IDs, the hint, the suggestions and the headers, and later reads getSelectedUserIds and
 * createHeaderDecoration. Ticking an excluded user is undone at once, and the hint dialog is shown
 * instead.
 */
package pelvanix.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment
import app.adapters.AdapterItemDecoration
import dialog.AlertDialogFragment

/**
 * The fragment scopes Glide image loads and supplies childFragmentManager for the hint dialog.
 */
class UserPickerAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<UserPickerAdapter.UserViewHolder>() {

    private var suggestions: MutableList<UserSuggestion>? = null
    private var excludedUserIds: List<String>? = null
    private var selectedHint: Int? = null

    /**
     * Maps adapter positions to header titles. This same map object is handed to each decoration
     * created by createHeaderDecoration.
     */
    private val headers: MutableMap<Int, String> = HashMap()
    /**
     * IDs stay here even after their rows leave the list. Duplicates are collapsed only when
     * getSelectedUserIds is read.
     */
    private var selectedUserIds: MutableList<String> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_picker_suggestion, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        suggestions?.get(position)?.let { suggestion ->
            holder.userNameView.text = "${suggestion.firstName} ${suggestion.lastName}"

            // Resets the avatar first so that a recycled row does not show the previous user's
            // image while the new one loads.
            holder.profileImageView.setImageResource(R.drawable.user_profile_image_default)
            OAGlide.with(fragment)
                    .load(OAImage.builder(suggestion.primaryImage).smallSquare().build())
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.user_profile_image_default)
                    .error(R.drawable.user_profile_image_default)
                    .circleCrop()
                    .into(holder.profileImageView)

            // The listener is detached before setting isChecked. Otherwise the programmatic change
            // on a recycled row would run onSuggestionChecked for the wrong state and alter the
            // selection.
            holder.checkBoxView.setOnCheckedChangeListener(null)
            holder.checkBoxView.isChecked = selectedUserIds.contains(suggestion.id)
            holder.checkBoxView.setOnCheckedChangeListener { buttonView, isChecked -> onSuggestionChecked(this, suggestion, holder, buttonView, isChecked) }
            // Tapping the row flips the checkbox, which fires the listener above, so the row and
            // the checkbox follow the same path.
            holder.itemView.setOnClickListener { view -> onRowClicked(holder, view) }
        }
    }

    private fun onSuggestionChecked(adapter: UserPickerAdapter, suggestion: UserSuggestion, holder: UserViewHolder, buttonView: CompoundButton, isChecked: Boolean) {
        // Users that are already part of the selection elsewhere cannot be picked; show the hint instead
        if (adapter.excludedUserIds?.contains(suggestion.id) == true) {
            // Resetting the box to false below re-enters this method with isChecked false, and
            // that call returns here without touching the selection.
            if (!isChecked) return
            holder.checkBoxView.isChecked = false
            // If no hint was set, the box is just unticked and no dialog is shown.
            adapter.selectedHint?.let { hint ->
                AlertDialogFragment.newBuilder()
                        .setMessage(holder.checkBoxView.context.resources.getString(hint))
                        .setNegativeButton(holder.checkBoxView.context.resources.getString(R.string.ok))
                        .setCancelable(true)
                        .setCancelableOnTouchOutside(true)
                        .build()
                        .show(adapter.fragment.childFragmentManager, null)
            }
            return
        }

        if (isChecked) {
            adapter.selectedUserIds.add(suggestion.id)
        } else {
            // remove drops only the first matching entry.
            adapter.selectedUserIds.remove(suggestion.id)
        }
    }

    private fun onRowClicked(holder: UserViewHolder, view: View) {
        val isChecked = holder.checkBoxView.isChecked
        holder.checkBoxView.isChecked = !isChecked
    }

    override fun getItemCount(): Int {
        return suggestions?.size ?: 0
    }

    fun clear() {
        // Empties the current list in place, and does nothing if no list was ever set. Ticked IDs
        // are left alone.
        suggestions?.clear()
        headers.clear()
        notifyDataSetChanged()
    }

    fun updateSuggestions(suggestionList: List<UserSuggestion>, preparedHeaders: Map<Int, String>) {
        headers.clear()
        headers.putAll(preparedHeaders)
        // Copies the caller's list, so later changes to that list do not reach the adapter.
        suggestions = suggestionList.toMutableList()
        notifyDataSetChanged()
    }

    fun setExcludedUserIds(userIds: List<String>?) {
        this.excludedUserIds = userIds
    }

    fun setSelectedHint(selectedHint: Int?) {
        this.selectedHint = selectedHint
    }

    fun createHeaderDecoration(context: Context): AdapterItemDecoration? {
        // Builds a new decoration on each call over the shared headers map. It never actually
        // returns null.
        return AdapterItemDecoration(context, headers)
    }

    fun getSelectedUserIds(): List<String> {
        // Keeps the order in which IDs were first ticked. For example, [x, y, x] gives [x, y].
        return selectedUserIds.distinct()
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userNameView: TextView = itemView.findViewById(R.id.user_name)
        val profileImageView: ImageView = itemView.findViewById(R.id.profile_image)
        val checkBoxView: CheckBox = itemView.findViewById(R.id.check_box)
    }
}
