/*
 * Shows the legs of one travel-time route as a vertical list of walking and transit segments.
 * newInstance packs the route index, start location, date, search mode and optional place snippet
 * into the arguments, and onCreate copies them into a fragment-scoped view model.
 * onActivityCreated asks that view model to load travel times for the snippet and observes the
 * result. onChanged picks the route at the stored index and hands it to SegmentAdapter, which
 * binds one row per GeoJSON feature. The view also gets a "powered by" line whose trailing name is
 * a tappable link.
 */
package fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.duration.ResourceTextBuilder
import app.extensions.getColors
import app.extensions.iconResId
import app.units.format.FormatterFactory
import app.viewmodel.TravelTimeViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.routing.TravelTimeAnswer
import com.zendelix.sdk.objects.routing.TravelTimeMode
import com.zendelix.sdk.objects.routing.TravelTimeSearchMode
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.TravelTimeDividerLine
import java.util.Calendar

/**
 * Implements the observer itself, so onActivityCreated can pass `this` to the LiveData returned by
 * the view model.
 */
class TravelTimeDetailFragment : MapContainerFragment(), Observer<TravelTimeAnswer?> {

    private var poweredByTextView: TextView? = null

    private var recyclerView: RecyclerView? = null

    private var viewModel: TravelTimeViewModel? = null

    /**
     * Created with the fragment rather than with the view, so onChanged can hand it a route
     * whenever the observer fires.
     */
    private var adapter = SegmentAdapter()

    /**
     * Kept for the adapter: it supplies the destination name for a walking leg that has no
     * following station.
     */
    private var snippet: OoiSnippet? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_traveltime_connection_details,
            inflater,
            container
        )
        setupToolbar(holder.findView(R.id.toolbar))
        poweredByTextView = holder.findView(R.id.powered_by_traveltime)

        // The span is built only when both strings resolve; otherwise the text view keeps whatever
        // the layout gives it.
        if (context?.getString(R.string.poweredBy) != null) {
            context?.getString(R.string.traveltime)?.let { clickableText ->
                val wholeText =
                    ResourceTextBuilder.createWithResource(
                        requireContext(),
                        R.string.poweredBy
                    ).withValue(clickableText).getText()
                // The clickable range is the last clickableText.length characters, which assumes
                // the builder puts the value at the end. For example, with a whole text of 20
                // characters and a 9-character name, the span covers characters 11 to 20.
                val clickableSpannableText = SpannableString(wholeText)
                clickableSpannableText.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val customServiceOrWebIntent =
                            IntentFactory.createIfResolvableFromUrl(
                                context,
                                "https://docs.traveltime.com/api/overview/introduction"
                            )
                        // The activity is started only when the factory returns an intent, so a
                        // tap does nothing if no app can open the address.
                        customServiceOrWebIntent?.let {
                            startActivity(customServiceOrWebIntent)
                        }
                    }
                }, wholeText.length - clickableText.length, wholeText.length, 0)
                poweredByTextView?.text = clickableSpannableText
                // Without a link movement method, a ClickableSpan in a TextView receives no taps.
                poweredByTextView?.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        recyclerView = holder.findView(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter

        markInsetsDirty(holder.view)
        return holder.view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the loaded answer lives as long as the fragment instance.
        viewModel = ViewModelProvider(this)[TravelTimeViewModel::class.java]

        // A missing or non-Calendar start_date leaves the view model's departure time and date
        // untouched.
        val startDate = arguments?.getSerializable("start_date") as? Calendar
        // An absent key yields an empty string; when `from` returns null, the view model keeps its
        // own search mode.
        val searchMode = TravelTimeSearchMode.from(arguments?.getString("search_mode", ""))
        val location = BundleUtils.getApiLocation(arguments, "location")
        viewModel?.location = location
        searchMode?.let { viewModel?.searchMode = it }
        // Hour and minute are set before the date, both taken from the same Calendar.
        startDate?.let {
            viewModel?.setDepartureTime(
                startDate.get(Calendar.HOUR_OF_DAY),
                startDate.get(Calendar.MINUTE)
            )
            viewModel?.setDepartureDate(startDate)
        }

        snippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reads the snippet from the arguments again rather than from the field. Observing with
        // the view lifecycle owner stops updates once the view is destroyed. With no snippet,
        // nothing is loaded and the list stays empty.
        BundleUtils.getOoiSnippet(arguments, "ooi_snippet")?.let { snippet ->
            viewModel?.loadTravelTime(snippet)?.observe(this.viewLifecycleOwner, this)
        }
    }

    /**
     * The route index defaults to 0. An index beyond the list makes getOrNull return null, and the
     * adapter keeps its previous route.
     */
    override fun onChanged(value: TravelTimeAnswer?) {
        val index = arguments?.getInt("travel_time_route_index") ?: 0
        value?.routes?.let {
            val route = it.getOrNull(index)
            if (route != null) {
                adapter.setRoute(route)
            }
        }
    }

    private inner class SegmentAdapter : RecyclerView.Adapter<SegmentAdapter.SegmentViewHolder>() {

        /**
         * While null, getItemCount reports zero rows.
         */
        private var route: GeoJsonFeatureCollection? = null

        override fun getItemCount(): Int {
            return route?.features?.size ?: 0
        }

        override fun onBindViewHolder(holder: SegmentViewHolder, position: Int) {
            // A position with no matching feature binds nothing, so the holder keeps its previous
            // content.
            with(route?.features?.getOrNull(position)) {
                if (this != null) {

                    val distanceFormatter =
                        FormatterFactory.createWithUnits(requireContext())
                            .createDistanceFormatter()

                    // The "mode" property decides between the walking layout and the transit
                    // layout.
                    val mode = TravelTimeMode.from(properties.get("mode").asText())

                    if (mode == TravelTimeMode.WALK) {
                        // Walking
                        val walkingDistance =
                            properties.get("length").asDouble()
                        // Walking leads to the next leg's departure station. For the last leg, it
                        // falls back to the snippet title, then to an empty string. For example, a
                        // walk at position 2 followed by a bus leg names that bus leg's departure
                        // station.
                        val name =
                            route?.features?.getOrNull(position + 1)?.properties?.get("departure_station")
                                ?.asText()
                                ?: snippet?.title
                                ?: ""
                        holder.segmentTitle?.text =
                            ResourceTextBuilder.createWithResource(
                                requireContext(),
                                R.string.timetable_walkTo
                            ).withFirst(
                                String.format(
                                    distanceFormatter.formatWithRules(
                                        walkingDistance
                                    )
                                )
                            )
                                .withSecond(name).getText()
                        holder.segmentTitle?.text
                        holder.segmentTitle?.setTextColor(
                            resources.getColor(R.color.oa_gray_6f)
                        )

                        // Walking rows show only the title and a dotted divider, with times, stop
                        // names and the icon hidden.
                        holder.startTime?.visibility = View.GONE
                        holder.startTitle?.visibility = View.GONE
                        holder.endTime?.visibility = View.GONE
                        holder.endTitle?.visibility = View.GONE

                        holder.icon?.visibility = View.GONE

                        holder.dividerLine?.style = TravelTimeDividerLine.Style.DOTTED
                    } else {
                        // Transit rows take their times, stop names and line label straight from
                        // the feature properties as text.
                        val startTime = properties?.get("departure")?.asText()
                        val endTime = properties?.get("arrival")?.asText()
                        val startTitle = properties?.get("departure_station")?.asText()
                        val endTitle = properties?.get("arrival_station")?.asText()
                        val title = properties?.get("line")?.asText()

                        holder.startTime?.text = startTime
                        holder.endTime?.text = endTime
                        holder.startTitle?.text = startTitle
                        holder.endTitle?.text = endTitle
                        holder.segmentTitle?.text = title
                        holder.icon?.setImageResource(mode.iconResId)
                        holder.segmentTitle?.setTextColor(
                            resources.getColor(R.color.black)
                        )

                        holder.dividerLine?.style = TravelTimeDividerLine.Style.LINE

                        // Visibility is restored here because RecyclerView reuses holders, and a
                        // holder last bound as walking would otherwise keep these views hidden.
                        holder.startTime?.visibility = View.VISIBLE
                        holder.startTitle?.visibility = View.VISIBLE
                        holder.endTime?.visibility = View.VISIBLE
                        holder.endTitle?.visibility = View.VISIBLE
                        holder.icon?.visibility = View.VISIBLE
                    }

                    // Extra top spacing above the first segment
                    if (position == 0) {
                        // Only the first row gets a 16 dp top margin. The cast is safe-guarded, so
                        // params of another type are left alone.
                        val layoutParams = holder.itemView.layoutParams as?
                                RecyclerView.LayoutParams
                        layoutParams?.setMargins(
                            0,
                            DimensionUtils.dpToPixelSize(requireContext(), 16F),
                            0,
                            0
                        )

                        if (layoutParams != null) {
                            // Reassigning the params makes the view lay out again with the new
                            // margin.
                            holder.itemView.layoutParams = layoutParams
                        }
                    } else {
                        val layoutParams = holder.itemView.layoutParams as?
                                RecyclerView.LayoutParams
                        // A reused holder may still carry the first row's margin, so a non-zero
                        // top margin is cleared for every other position.
                        if (layoutParams != null && layoutParams.topMargin != 0) {
                            layoutParams.topMargin = 0
                            holder.itemView.layoutParams = layoutParams
                        }
                    }

                    // Runs for both row kinds. The pair's first colour fills the icon background,
                    // and the second tints the icon's opaque pixels through SRC_IN.
                    holder.icon?.setBackgroundColor(
                        mode.getColors(requireContext(), colored = true).first
                    )
                    holder.icon?.setColorFilter(
                        mode.getColors(requireContext(), colored = true).second,
                        PorterDuff.Mode.SRC_IN
                    )
                }
            }
        }

        /**
         * Replaces the whole route and redraws every row, since the old and new feature lists are
         * not compared.
         */
        fun setRoute(route: GeoJsonFeatureCollection) {
            this.route = route
            notifyDataSetChanged()
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SegmentViewHolder {
            return SegmentViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_traveltime_segment, parent, false)
            )
        }

        /**
         * Each view is nullable, so a layout lacking one of these ids simply skips that binding
         * through the safe calls in onBindViewHolder.
         */
        inner class SegmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val startTime: TextView? = view.findViewById(R.id.start_time)
            val startTitle: TextView? = view.findViewById(R.id.start_title)
            val endTime: TextView? = view.findViewById(R.id.end_time)
            val endTitle: TextView? = view.findViewById(R.id.end_title)
            val segmentTitle: TextView? = view.findViewById(R.id.segment_title)
            val icon: ImageView? = view.findViewById(R.id.icon)
            val dividerLine: TravelTimeDividerLine? = view.findViewById(R.id.divider_line)
        }
    }

    companion object {
        /**
         * Builds the arguments read by onCreate, onActivityCreated and onChanged. The snippet key
         * is written only when a snippet is given.
         */
        fun newInstance(
            selectedRouteIndex: Int,
            startLocation: ApiLocation,
            date: Calendar,
            searchMode: TravelTimeSearchMode,
            snippet: OoiSnippet?,
        ) = TravelTimeDetailFragment().apply {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.journey_details)
            arguments.putInt("travel_time_route_index", selectedRouteIndex)
            snippet?.let { BundleUtils.put(arguments, "ooi_snippet", snippet) }
            arguments.putSerializable("start_date", date)
            // Stores the raw value so that TravelTimeSearchMode.from can rebuild the mode in
            // onCreate.
            arguments.putString("search_mode", searchMode.mRawValue)
            BundleUtils.put(arguments, "location", startLocation)
            setArguments(arguments)
        }
    }
}
