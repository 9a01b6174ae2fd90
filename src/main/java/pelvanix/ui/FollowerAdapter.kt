/*
 * Lists the users following the beacon as checked rows, each with a name, a round profile image
 * and a checkbox. The host supplies the list through setFollowers, which redraws every row, and
 * hears about removals through the listener: unchecking a row reports that follower's id, and a
 * long press on any row asks to remove followers.
 */
package pelvanix.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.showcase.framework.BaseFragment

/**
 * The people following my beacon. Each row is checked; unchecking it removes that follower, and a
 * long press asks to remove followers.
 */
class FollowerAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<FollowerAdapter.FollowerViewHolder>() {

    interface FollowerListener {
        fun removeFollower(id: String?)
        fun onRemoveFollowersClick()
    }

    private var followers: List<Buddy> = emptyList()
    private var listener: FollowerListener? = null

    fun setListener(listener: FollowerListener?) {
        this.listener = listener
    }

    fun setFollowers(followers: List<Buddy>?) {
        // A null list is shown as an empty one.
        this.followers = followers.orEmpty()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = followers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowerViewHolder =
        FollowerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_picker_suggestion, parent, false))

    override fun onBindViewHolder(holder: FollowerViewHolder, position: Int) {
        val buddy = followers[position]
        // First and last name joined by a space, skipping missing parts; when that is blank, the
        // title or an empty string is shown.
        holder.nameView.text = listOfNotNull(buddy.firstName, buddy.lastName).joinToString(" ").ifBlank { buddy.title.orEmpty() }
        // Clearing first keeps an earlier load for a recycled row from landing here, and the
        // default picture stays for followers without an image.
        OAGlide.with(fragment).clear(holder.imageView)
        holder.imageView.setImageResource(R.drawable.user_profile_image_default)
        buddy.primaryImage?.let {
            OAGlide.with(fragment)
                .load(OAImage.builder(it).smallSquare().build())
                .priority(Priority.LOW)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(holder.imageView)
        }
        // The old listener is removed before the box is checked, so resetting a recycled row does
        // not report a removal.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = true
        holder.checkBox.setOnCheckedChangeListener { _, isChecked -> if (!isChecked) listener?.removeFollower(buddy.id) }
        // A tap anywhere on the row toggles the box, so it goes through the same removal path as
        // the checkbox.
        holder.itemView.setOnClickListener { holder.checkBox.toggle() }
        holder.itemView.setOnLongClickListener { listener?.onRemoveFollowersClick(); true }
    }

    class FollowerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.user_name)
        val imageView: ImageView = itemView.findViewById(R.id.profile_image)
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
    }
}
