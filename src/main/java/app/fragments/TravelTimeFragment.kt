/*
 * Shows the travel-time route alternatives for a point of interest and opens a detail fragment
 * when a route is tapped. newInstance packs the start location, date, search mode and snippet into
 * the arguments. onCreate copies the location, mode and departure into the TravelTimeViewModel,
 * and onCreateView builds the toolbar, attribution link, list and loading view. onActivityCreated
 * starts loadTravelTime for the snippet and observes the result, so onChanged sets the loading
 * state and hands the routes to TimetableAdapter. The adapter turns each GeoJSON feature
 * collection into a row with times, duration, number of changes and mode icons sized by duration.
 */
package app.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.LayoutHolder
import fragments.TravelTimeDetailFragment
import app.duration.ResourceTextBuilder
import app.display.DimensionUtils
import app.display.ScreenSize
import app.extensions.getColors
import app.extensions.getIconResId
import app.extensions.hideIfOutsideParent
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
import com.zendelix.showcase.framework.views.LoadingStateView
import java.util.Calendar
import java.util.TimeZone
import kotlin.jvm.JvmStatic
import kotlin.math.max

/**
 * The fragment is its own Observer, so each answer emitted by the LiveData from loadTravelTime
 * arrives in onChanged.
 */
class TravelTimeFragment : MapContainerFragment(), Observer<TravelTimeAnswer?> {

    private var loadingView: LoadingStateView? = null
    private var recyclerView: RecyclerView? = null
    private var poweredByText: TextView? = null
    private var viewModel: TravelTimeViewModel? = null
    private val adapter = TimetableAdapter()
    /**
     * Read from the arguments in onCreateView and used later by onActivityCreated and by the row
     * click handler.
     */
    private var snippet: OoiSnippet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this).get(TravelTimeViewModel::class.java)
        this.viewModel = viewModel
        // Written with putSerializable in newInstance; any value that is not a Calendar becomes
        // null, and the departure is then left unset in the view model.
        val departure = arguments?.getSerializable("start_date")
        val calendar = departure as? Calendar
        // The key holds searchMode.mRawValue as written by newInstance.
        val deprecatedSearchMode = arguments?.getString("search_mode", "")
        val searchMode = TravelTimeSearchMode.from(deprecatedSearchMode)
        val location = BundleUtils.getApiLocation(arguments, "location")
        viewModel?.location = location
        viewModel?.searchMode = searchMode
        // Hour and minute are read from the calendar in its own time zone and passed separately
        // from the full date.
        calendar?.let {
            viewModel?.setDepartureTime(it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE])
            viewModel?.setDepartureDate(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_traveltime_overview, inflater, container)

        setupToolbarWithClickHandler(layoutHolder.findView(R.id.toolbar) as Toolbar?)

        poweredByText = layoutHolder.findView(R.id.powered_by_traveltime)
        if (context?.getString(R.string.poweredBy) != null) {
            context?.getString(R.string.traveltime)?.let { link ->
                val regularText = ResourceTextBuilder
                    .createWithResource(requireContext(), R.string.poweredBy)
                    .withValue(link)
                    .text
                // The span covers the last link.length characters, so the clickable part is
                // correct only when the formatted text ends with the inserted value; for example,
                // text of length 25 with a link of length 10 marks characters 15 to 25.
                val linkedText = SpannableString(regularText)
                linkedText.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // A null intent is skipped by the safe call, so tapping then does nothing.
                        IntentFactory.createIfResolvableFromUrl(
                            context,
                            "https://docs.traveltime.com/api/overview/introduction"
                        )?.let { intent ->
                            startActivity(intent)
                        }
                    }
                }, regularText.length - link.length, regularText.length, 0)
                poweredByText?.text = linkedText
                poweredByText?.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        snippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet")

        recyclerView = layoutHolder.findView(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter

        loadingView = layoutHolder.findView(R.id.loading_state)
        // Reload cancels the current request in the view model and shows the busy state again.
        loadingView?.setOnReloadClickListener {
            viewModel?.cancel()
            loadingView?.setState(LoadingStateView.State.BUSY)
        }

        // Every load starts in the busy state. The error message is set now so that the
        // ERRONEOUS_MESSAGE state chosen in onChanged has text to show.
        loadingView?.setState(LoadingStateView.State.BUSY)
        loadingView?.setMessage(getString(R.string.timetable_error))

        markInsetsDirty(view)

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no snippet in the arguments, nothing is loaded and the view stays busy.
        snippet?.let { snippet ->
            viewModel?.loadTravelTime(snippet)?.observe(lifecycleOwner, this)
        }
    }

    override fun onChanged(answer: TravelTimeAnswer?) {
        // A null answer, null routes or an empty route list all lead to the error message; only a
        // non-empty list switches to idle.
        loadingView?.setState(
            when (answer?.routes?.isNotEmpty()) {
                true -> LoadingStateView.State.IDLE
                else -> LoadingStateView.State.ERRONEOUS_MESSAGE
            }
        )
        // An empty list still replaces the rows and clears them, while null routes keep the
        // previous rows.
        answer?.routes?.let { adapter.setRoutes(it) }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            startLocation: ApiLocation,
            startTitle: String,
            date: Calendar,
            searchMode: TravelTimeSearchMode,
            snippet: OoiSnippet,
            title: String
        ) =
            TravelTimeFragment().apply {
                // These keys must match the ones read back in onCreate and onCreateView.
                arguments = Bundle().apply {
                    putString("module_title", title)
                    putString("start_title", startTitle)
                    putSerializable("start_date", date)
                    putString("search_mode", searchMode.mRawValue)
                    BundleUtils.put(this, "location", startLocation)
                    BundleUtils.put(this, "ooi_snippet", snippet)
                }
            }
    }

    inner class TimetableAdapter :
        RecyclerView.Adapter<TimetableAdapter.TimetableViewHolder>() {

        /**
         * setRoutes copies into this list, so later changes to the caller's list do not reach the
         * adapter.
         */
        private val routes: MutableList<GeoJsonFeatureCollection> = mutableListOf()

        override fun getItemCount() = routes.size

        fun setRoutes(routes: List<GeoJsonFeatureCollection>) {
            this.routes.clear()
            this.routes.addAll(routes)
            // The whole list is redrawn, because rows can be replaced in any number and order.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimetableViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.layout_traveltime_snippet, parent, false)
            return TimetableViewHolder(view)
        }

        override fun onBindViewHolder(holder: TimetableViewHolder, position: Int) {

            // Hide item while processing
            holder.itemView.visibility = View.GONE

            // Every early return below leaves the row GONE, so a route with a missing position,
            // meta map or duration is hidden instead of half drawn.
            val route = routes.getOrNull(position) ?: return
            val meta = route["meta"] as? Map<String, Any> ?: return

            val factory = FormatterFactory.create(requireContext())

            val defaultTimeZone = TimeZone.getDefault().id

            // The duration may arrive as a Double or an Int. It is treated as seconds, since it is
            // multiplied by 1000 before it is formatted.
            val duration = meta["duration"] as? Double ?: (meta["duration"] as? Int)?.toDouble() ?: return
            // A missing departure or arrival is parsed as an empty string in the device's default
            // time zone.
            val departure = factory.createDateFormatter()
                .parseDateWithZone(meta["departure"] as? String ?: "", defaultTimeZone)
            val arrival = factory.createDateFormatter()
                .parseDateWithZone(meta["arrival"] as? String ?: "", defaultTimeZone)

            val routeLegs = route.features
                .map { feature ->
                    Leg(
                        mode = TravelTimeMode.from(feature.properties["mode"].asText()),
                        duration = feature.properties["duration"].asDouble()
                    )
                }
                .toMutableList()

            // Changes are the non-walking legs minus one, floored at zero. They are counted before
            // any legs are dropped below. Walk, bus, walk, train, walk gives 2 - 1 = 1, and a
            // walk-only route gives 0.
            val changes = max(routeLegs.count { it.mode != TravelTimeMode.WALK } - 1, 0)

            val screenWidth = ScreenSize.create(requireContext()).width.toFloat()
            val iconPadding = DimensionUtils.dpToPixelSize(requireContext(), 5f)
            val iconSpacing = DimensionUtils.dpToPixelSize(requireContext(), 4f)
            val iconSize = DimensionUtils.dpToPixelSize(requireContext(), 32f)
            var needsMoreIconsLink = false

            // Drop trailing legs until the icons fit into the screen width
            while (routeLegs.size * (iconSize + iconPadding + iconSpacing) > screenWidth - resources.getDimension(R.dimen.activity_horizontal_margin) * 2 && routeLegs.size > 1) {
                // Each leg needs iconSize + iconPadding + iconSpacing pixels (32 + 5 + 4 dp), and
                // at least one leg is always kept. For example, with 328 px available and 41 px
                // per slot, 9 legs are cut to 8. The last kept slot later becomes the ellipsis
                // icon.
                routeLegs.removeLast()
                needsMoreIconsLink = true
            }

            // Click listener
            holder.itemView.setOnClickListener {
                // The handler reads the view model when the row is clicked, not when it is bound.
                // If the location, departure time or search mode is missing, the click does
                // nothing.
                val location = viewModel?.location ?: return@setOnClickListener
                val startTime = viewModel?.departureTimeResult ?: return@setOnClickListener
                val mode = viewModel?.searchMode ?: return@setOnClickListener

                delegate.showFragment(
                    TravelTimeDetailFragment.newInstance(
                        position,
                        location,
                        startTime,
                        mode,
                        snippet
                    ),
                    null
                )
            }

            // Time
            holder.timeText?.let { textView ->
                val timeText = ResourceTextBuilder
                    .createWithResource(requireContext(), R.string.restrictDate0_1)
                    .withFirst(departure.formatWithFlags(1))
                    .withSecond(arrival.formatWithFlags(1))
                    .text
                textView.text = timeText
            }

            // Duration
            holder.durationText?.let { textView ->
                textView.text = factory.createDurationFormatter().measureMillis((duration * 1000).toLong()).formatWithOptions(showSeconds = false)
            }

            // Changes
            holder.changesText?.let { textView ->
                val changesText = ResourceTextBuilder
                    .createWithResource(requireContext(), R.string.timetable_changes)
                    .withValue(changes.toString())
                    .text
                textView.text = changesText
            }

            // Icons
            holder.iconContainer?.let { container ->
                container.weightSum = if (needsMoreIconsLink) {
                    // When the ellipsis is shown, every icon gets weight 1, so the sum equals the
                    // leg count. Otherwise the weights are percentages of relevantDuration and add
                    // up to about 100.
                    routeLegs.size.toFloat()
                } else {
                    100f
                }
            }

            // Walking legs at either end get a fixed weight of 1, so their time is removed from
            // the total that the other legs share. With 1800 s in total, a 300 s walk first and a
            // 200 s walk last, 1300 s remain; a 1000 s bus leg then gets a weight of about 76.9.
            var relevantDuration = duration

            if (routeLegs.firstOrNull()?.mode == TravelTimeMode.WALK) {
                relevantDuration -= routeLegs.firstOrNull()?.duration ?: 0.0
            }
            if (routeLegs.lastOrNull()?.mode == TravelTimeMode.WALK) {
                relevantDuration -= routeLegs.lastOrNull()?.duration ?: 0.0
            }

            // Holders are reused, so icons from a previous binding must be removed before new ones
            // are added.
            holder.iconContainer?.removeAllViews()

            routeLegs.forEachIndexed { index, feature ->
                val imageView = ImageView(requireContext())
                imageView.id = View.generateViewId()

                // The last kept slot shows the ellipsis instead of its own leg's mode, in gray.
                if (needsMoreIconsLink && index == routeLegs.size - 1) {
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_map_ellipsis_32dp))
                    imageView.setBackgroundColor(resources.getColor(R.color.oa_gray_f3))
                    imageView.setColorFilter(
                        resources.getColor(R.color.oa_gray_6f),
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    imageView.setImageDrawable(resources.getDrawable(feature.mode.getIconResId()))
                    imageView.setBackgroundColor(
                        feature.mode.getColors(
                            requireContext(),
                            false
                        ).first
                    )
                    imageView.setColorFilter(
                        feature.mode.getColors(
                            requireContext(),
                            false
                        ).second, PorterDuff.Mode.SRC_IN
                    )
                }

                val layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                // With the ellipsis, every icon gets weight 1. Without it, only walking legs at
                // the ends are fixed, and the rest are weighted by their share of
                // relevantDuration.
                if (shouldUseFixedWidthFor(
                        feature.mode,
                        index,
                        routeLegs.size,
                        needsMoreIconsLink
                    )
                ) {
                    layoutParams.weight = 1f
                } else {
                    layoutParams.weight = (100 * (feature.duration / relevantDuration)).toFloat()
                }
                if (index != routeLegs.size - 1) {
                    // The 4 dp end margin is the same iconSpacing counted in the width check
                    // above, and the 5 dp padding below is iconPadding.
                    layoutParams.marginEnd = DimensionUtils.dpToPixelSize(requireContext(), 4f)
                }
                imageView.layoutParams = layoutParams

                val padding = DimensionUtils.dpToPixelSize(requireContext(), 5f)
                imageView.setPadding(padding, padding / 2, padding, padding / 2)

                holder.iconContainer?.let { container ->
                    container.addView(imageView)

                    // The icon is added first so it can be checked against the container. Whenever
                    // the check returns true, a "..." text is added after it.
                    if (imageView.hideIfOutsideParent(container)) {
                        val ellipsisText = TextView(context)
                        ellipsisText.text = "..."
                        container.addView(ellipsisText)
                    }
                }
            }

            // Show item again
            holder.itemView.visibility = View.VISIBLE
        }

        /**
         * Holds one feature's mode and duration, read from its "mode" and "duration" properties.
         */
        inner class Leg(val mode: TravelTimeMode, val duration: Double)

        /**
         * Each view may be null if the layout lacks its id, which is why every use in
         * onBindViewHolder goes through a safe call.
         */
        inner class TimetableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val timeText: TextView? = itemView.findViewById(R.id.time_text)
            val durationText: TextView? = itemView.findViewById(R.id.duration_text)
            val changesText: TextView? = itemView.findViewById(R.id.changes_text)
            val iconContainer: LinearLayout? = itemView.findViewById(R.id.transportation_icon_container)
        }

        /**
         * Returns true if the icon should get a fixed weight of 1 instead of a weight
         * proportional to the duration of its leg.
         */
        private fun shouldUseFixedWidthFor(mode: TravelTimeMode, index: Int, total: Int, hasEllipsis: Boolean): Boolean {
            // && binds tighter than ||, so hasEllipsis alone makes every icon fixed. Without it,
            // only a WALK leg at index 0 or total - 1 is fixed; a walk in the middle is still
            // weighted by its duration.
            return (index == 0 || index == total - 1) && mode == TravelTimeMode.WALK || hasEllipsis
        }
    }
}
