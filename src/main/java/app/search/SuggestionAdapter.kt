/*
 * Shows search suggestions in a paged RecyclerView list, styles each row by its suggestion
 * subtype, and passes taps to a listener. setSuggestionsWithHeaders replaces the rows and the
 * header map, and createHeaderDecoration hands that same map to a decoration. bindItem points the
 * one shared SuggestionBinder at the row's holder and then gives the binder to the suggestion's
 * apply. The binder records which suggestion each holder shows, so icon loads and pro-user checks
 * that finish late leave a rebound row alone. Taps go through a ClickForwarder, which calls the
 * listener method for the tapped subtype.
 */
package app.search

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
import app.access.UserAccessGate
import app.adapters.AdapterItemDecoration
import app.adapters.PagingRecyclerViewAdapter
import app.duration.ResourceTextBuilder
import app.ui.fragments.TextViewHelper
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.gozo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.ISuggestionAction
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.search.Suggestion.Type
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import java.util.WeakHashMap
import util.ellipsize
import util.sanitize

class SuggestionAdapter(
    fragment: BaseFragment,
) : PagingRecyclerViewAdapter<Suggestion>(fragment) {

    private val actionHandler = SuggestionBinder(fragment)
    /**
     * The same instance is passed to every decoration made by createHeaderDecoration; it is
     * cleared and refilled in place, never reassigned.
     */
    private val headers = HashMap<Int, String>()

    private var listener: SuggestionListener? = null

    init {
        // Starts the adapter with no rows and no headers.
        resetData()
    }

    /**
     * Every item gets category 0, and createOtherViewHolder ignores the view type, so all rows
     * share one layout and one holder class.
     */
    override fun getItemCategory(item: Suggestion): Int {
        return 0
    }

    fun setListener(listener: SuggestionListener) {
        this.listener = listener
    }

    fun resetData() {
        headers.clear()
        clearItems()
    }

    fun createHeaderDecoration(context: Context): AdapterItemDecoration {
        return AdapterItemDecoration(context, headers)
    }

    /**
     * Old headers are cleared before the new ones are copied in, so no label from earlier results
     * stays behind. The headers are in place before setItems is called.
     */
    fun setSuggestionsWithHeaders(suggestions: List<Suggestion>, preparedHeaders: Map<Int, String>) {
        clearItems()
        headers.clear()
        headers.putAll(preparedHeaders)
        setItems(suggestions)
    }

    override fun createOtherViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_suggest, parent, false)
        return SuggestionViewHolder(view)
    }

    override fun bindItem(suggestion: Suggestion, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is SuggestionViewHolder) {
            // The binder is one instance for all rows, so it must be pointed at this holder before
            // apply. Otherwise the handle methods would write into whichever row was bound last.
            actionHandler.setViewHolder(viewHolder)
            suggestion.apply(actionHandler)
            // Each bind replaces the row's click listener, so a recycled row always reports the
            // suggestion it now shows.
            viewHolder.itemView.setOnClickListener { view -> onItemClick(suggestion, view) }
        }
    }

    private fun onItemClick(suggestion: Suggestion, view: View) {
        // With no listener set, a tap does nothing. Each tap builds a new ClickForwarder, which
        // reads the listener again.
        if (listener != null) {
            suggestion.apply(ClickForwarder(this))
        }
    }

    /**
     * Sends each suggestion subtype to the listener method of the same kind.
     */
    private class ClickForwarder internal constructor(private val adapter: SuggestionAdapter) : ISuggestionAction {
        override fun handle(suggestion: SearchSuggestion) {
            adapter.listener?.onSearchSelected(suggestion)
        }

        override fun handle(suggestion: CoordinateSuggestion) {
            adapter.listener?.onCoordinateSelected(suggestion)
        }

        override fun handle(suggestion: LocationSuggestion) {
            adapter.listener?.onLocationSelected(suggestion)
        }

        override fun handle(suggestion: OoiSuggestion) {
            adapter.listener?.onOoiSelected(suggestion)
        }

        override fun handle(suggestion: EnterCoordinatesSuggestion) {
            adapter.listener?.onEnterCoordinatesSelected(suggestion)
        }
    }

    interface SuggestionListener {
        fun onSearchSelected(suggestion: SearchSuggestion)
        fun onCoordinateSelected(suggestion: CoordinateSuggestion)
        fun onLocationSelected(suggestion: LocationSuggestion)
        fun onOoiSelected(suggestion: OoiSuggestion)
        fun onEnterCoordinatesSelected(suggestion: EnterCoordinatesSuggestion)
    }

    class SuggestionBinder(private val fragment: BaseFragment) : ISuggestionAction {

        /**
         * Holder that the handle methods write into. Until setViewHolder is called it is null, and
         * every write through ?. then does nothing.
         */
        private var viewHolder: SuggestionViewHolder? = null

        // The suggestion each holder currently shows, so late callbacks can tell if the row moved on.
        private val boundSuggestions = WeakHashMap<SuggestionViewHolder, Suggestion>()

        /**
         * Coordinate, location, OOI and enter-coordinates titles are cut to 80 characters. Search
         * titles go through the string template instead and are not shortened.
         */
        private val maxLength = 80

        /**
         * The sanitized query is put into a string resource and set as HTML with links. The
         * subtitle and pro indicator are hidden.
         */
        override fun handle(suggestion: SearchSuggestion) {
            bindIcon(suggestion)

            val titleView = viewHolder?.titleView
            val resourceText = ResourceTextBuilder
                .createWithResource(fragment.requireContext(), R.string.full_text_search_with_value)
            val text = resourceText.withValue(suggestion.title.sanitize()).text

            TextViewHelper.setHtmlTextWithLinks(titleView, text, false)
            // Holders are recycled, so color, visibility and tint are reset here. This undoes any
            // greying that updateCheckedState left from an earlier pro-gated row.
            viewHolder?.titleView?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
            viewHolder?.subtitleView?.visibility = View.GONE
            viewHolder?.proIconIndicator?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        /**
         * The coordinate, location and OOI handlers set exactly the same views: a shortened title,
         * a visible subtitle, a black title, no pro indicator and no icon tint.
         */
        override fun handle(suggestion: CoordinateSuggestion) {
            bindIcon(suggestion)
            viewHolder?.titleView?.text = suggestion.title.ellipsize(maxLength)
            viewHolder?.titleView?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
            viewHolder?.subtitleView?.text = suggestion.subtitle
            viewHolder?.subtitleView?.visibility = View.VISIBLE
            viewHolder?.proIconIndicator?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: LocationSuggestion) {
            bindIcon(suggestion)
            viewHolder?.titleView?.text = suggestion.title.ellipsize(maxLength)
            viewHolder?.titleView?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
            viewHolder?.subtitleView?.text = suggestion.subtitle
            viewHolder?.subtitleView?.visibility = View.VISIBLE
            viewHolder?.proIconIndicator?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: OoiSuggestion) {
            bindIcon(suggestion)
            viewHolder?.titleView?.text = suggestion.title.ellipsize(maxLength)
            viewHolder?.titleView?.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
            viewHolder?.subtitleView?.text = suggestion.subtitle
            viewHolder?.subtitleView?.visibility = View.VISIBLE
            viewHolder?.proIconIndicator?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        /**
         * Shows the pro indicator and leaves title color and tints to the whenProUser callback.
         * Until that callback runs, the row keeps whatever color and tint the holder had before.
         */
        override fun handle(suggestion: EnterCoordinatesSuggestion) {
            bindIcon(suggestion)
            viewHolder?.titleView?.text = suggestion.title.ellipsize(maxLength)
            viewHolder?.subtitleView?.visibility = View.GONE
            viewHolder?.proIconIndicator?.visibility = View.VISIBLE

            // The callback captures this row's holder and styles it only if it still shows this
            // suggestion, since the binder is shared and re-pointed on every bind.
            val holder = viewHolder
            // Checking by identity stops an old callback from styling a row that has since been
            // rebound. Example: holder A shows this suggestion, then is rebound to Y; when the
            // answer arrives, boundSuggestions[A] is Y, so nothing changes.
            UserAccessGate.whenProUser(fragment) { isProUser ->
                if (holder != null && boundSuggestions[holder] === suggestion) {
                    updateCheckedState(holder, isProUser)
                }
            }
        }

        /**
         * Every handle method calls this first, so the holder-to-suggestion mapping is updated
         * before any async work starts for the row.
         */
        fun bindIcon(suggestion: Suggestion) {
            val suggestIcon = suggestion.icon
            viewHolder?.let { boundSuggestions[it] = suggestion }

            when {
                // If the icon has a name, it is loaded from the icon font. Otherwise a bundled
                // drawable is chosen by suggestion type.
                suggestIcon?.name != null -> {
                    // Taken now because the viewHolder field is re-pointed on the next bind, long
                    // before the load may finish.
                    val holder = viewHolder
                    viewHolder?.icon?.let {
                        OAGlide.with(fragment)
                            .load(
                                IconFontIconQuery.builder()
                                    .name(suggestion.icon?.name)
                                    .build()
                            )
                            .into(object : SimpleTarget<Drawable>() {
                                // The callback writes into the image view captured when the load
                                // started, but only while its holder still shows this suggestion.
                                override fun onResourceReady(
                                    resource: Drawable,
                                    transition: Transition<in Drawable>?,
                                ) {
                                    // Drops the image when the holder has moved on. Example:
                                    // holder A starts loading X's icon and is rebound to Y; when
                                    // X's image arrives the map says Y, so it returns early.
                                    if (holder != null && boundSuggestions[holder] !== suggestion) return
                                    val icon: Drawable = DrawableCompat.wrap(resource)
                                    // The wrapped drawable is tinted white in dark mode and black
                                    // otherwise, so the icon contrasts with the theme.
                                    DrawableCompat.setTint(icon, ContextCompat.getColor(
                                        fragment.requireContext(),
                                        if (ViewLayoutUtils.isDarkMode(fragment.requireContext())) {
                                            R.color.white
                                        } else {
                                            R.color.black
                                        }
                                    )
                                    )

                                    it.setImageDrawable(icon)
                                }
                            })
                    }
                }
                else -> {
                    // POI, hut, ski resort, lodging and coordinate share the POI icon, and any
                    // type not listed gets the coordinates icon. The drawable is set right away. A
                    // pending font load for this holder is then dropped by the identity check,
                    // because the map already names the new suggestion.
                    when (suggestion.type) {
                        Type.POI, Type.HUT, Type.SKIRESORT, Type.LODGING -> {
                            viewHolder?.icon?.setImageResource(R.drawable.ic_suggest_poi)
                        }
                        Type.REGION -> viewHolder?.icon?.setImageResource(R.drawable.ic_suggest_region)
                        Type.TOUR -> viewHolder?.icon?.setImageResource(R.drawable.ic_suggest_tour)
                        Type.LOCATION -> viewHolder?.icon?.setImageResource(R.drawable.ic_suggest_pin)
                        Type.SEARCH -> viewHolder?.icon?.setImageResource(R.drawable.ic_suggest_recent)
                        Type.COORDINATE -> {
                            viewHolder?.icon?.setImageResource(R.drawable.ic_suggest_poi)
                        }
                        else -> viewHolder?.icon?.setImageResource(R.drawable.ic_coordinates)
                    }
                }
            }
        }

        // Shows the pro indicator as unlocked for pro users and greys the row out otherwise.
        private fun updateCheckedState(holder: SuggestionViewHolder, isProUser: Boolean) {
            // Pro users get a black title, the checked indicator and no tints. Others get gray 7b
            // on the title, the indicator and the row icon.
            if (isProUser) {
                holder.titleView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_black))
                holder.proIconIndicator.setImageResource(R.drawable.ic_pro_checked_black)
                holder.icon.imageTintList = null
                holder.proIconIndicator.imageTintList = null
            } else {
                holder.titleView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.oa_gray_7b))
                holder.proIconIndicator.setImageResource(R.drawable.ic_pro)
                holder.proIconIndicator.imageTintList = ContextCompat.getColorStateList(fragment.requireContext(), R.color.oa_gray_7b)
                holder.icon.imageTintList = ContextCompat.getColorStateList(fragment.requireContext(), R.color.oa_gray_7b)
            }
        }

        /**
         * Must be called before each apply, because every handle method reads this field.
         */
        fun setViewHolder(viewHolder: SuggestionViewHolder) {
            this.viewHolder = viewHolder
        }
    }

    /**
     * Looks up the four row views once per holder. The fields are non-null, so a layout missing
     * any of these ids fails when the holder is created.
     */
    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val icon: ImageView = itemView.findViewById(R.id.icon)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
        val proIconIndicator: ImageView = itemView.findViewById(R.id.pro_icon_indicator)
    }
}
