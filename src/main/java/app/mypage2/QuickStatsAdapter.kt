/*
 * Lists QuickStat entries as rows of a label, a value and an icon-font icon. Each bind sets the
 * texts at once and starts an asynchronous OAGlide load of the icon by its name. The holder's
 * boundStat records which stat the row shows, so a late result can be matched to it. The loaded
 * drawable is tinted with the group_b customer color before it is shown.
 */
package app.mypage2

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.community.QuickStat

class QuickStatsAdapter(
    private val context: Context, quickStatsList: List<QuickStat>
) : RecyclerView.Adapter<QuickStatsAdapter.QuickStatViewHolder>() {

    private val quickStats: List<QuickStat>

    init {
        this.quickStats = quickStatsList
    }

    override fun onBindViewHolder(holder: QuickStatViewHolder, position: Int) {
        val quickStat = quickStats[position]
        // Recorded before the load starts so that the callback can compare against it.
        holder.boundStat = quickStat
        holder.labelView.text = quickStat.label
        holder.valueView.text = quickStat.value
        val iconView = holder.iconView
        OAGlide.with(context).load(
            IconFontIconQuery.builder()
                .name(quickStat.iconFontIcon.name)
                .build()
        ).into(object : CustomTarget<Drawable?>() {
            override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable?>?) {
                // A recycled holder may be rebound to another stat before the load finishes; this
                // reference check drops that stale icon so it never overwrites the newer row.
                // Because identity is compared, an equal but distinct QuickStat instance also
                // counts as a different row.
                if (holder.boundStat !== quickStat) return
                val tintedDrawable = DrawableCompat.wrap(drawable)
                DrawableCompat.setTint(tintedDrawable, ContextCompat.getColor(context, R.color.customer_colors__group_b))
                iconView.setImageDrawable(tintedDrawable)
            }

            // Nothing is cleared here, so the view keeps the last icon it was given.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickStatViewHolder {
        val rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.user_stats_quick_stats_item, parent, false)
        return QuickStatViewHolder(rootView)
    }

    override fun getItemCount(): Int = quickStats.size

    inner class QuickStatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val labelView: TextView
        val valueView: TextView
        var iconView: ImageView
        /**
         * Null until the holder is first bound.
         */
        var boundStat: QuickStat? = null

        init {
            labelView = itemView.findViewById(R.id.text_label)
            valueView = itemView.findViewById(R.id.text_value)
            iconView = itemView.findViewById(R.id.image_icon)
        }
    }
}
