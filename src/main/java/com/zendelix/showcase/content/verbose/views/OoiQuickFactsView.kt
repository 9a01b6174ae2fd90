/*
 * Shows a compact row of key facts, and for some object types extra key/value rows, for whichever
 * detailed object is bound. bind() first creates the unit formatters, hides the second facts row,
 * cancels any distance computation still running and removes rows added earlier. It then passes
 * this view to detailed.apply, through which the handle overload for that object's type fills the
 * columns, and afterwards forwards the same bind arguments to children that implement
 * OoiDetailedBinder. Tappable items call the private open helpers, which report an OoiAction to
 * the DetailCallback stored by setDetailsListener. Handlers read the formatters, so they depend on
 * bind having run first.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.action2.DetailCallback
import app.action2.OoiAction
import app.list.OoiDetailedBinder
import app.challenge.ui.ChallengeTextFormatter
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.CommunityInfo
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.MountainLift
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Product
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.SkiRun
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack
import com.zendelix.sdk.objects.ooi.verbose.WinterSportsTrackOoiDetailed
import com.zendelix.showcase.framework.createKeyValueRowView
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import app.avalanche.ui.OoiDetailedView
import app.display.DimensionUtils
import app.units.format.AltitudeFormatter
import app.units.format.DateFormatter
import app.units.format.DistanceFormatter
import app.units.format.DurationFormatter
import app.units.format.FormatterFactory
import app.units.format.PercentFormatter
import app.units.format.SpeedFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.location.LocationUtils
import app.duration.ResourceTextBuilder
import units.UnitFormat
import app.extensions.forEachChild
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Starts hidden and vertical, and each handler decides its own visibility. Handlers that ignore a
 * type leave visibility and columns exactly as the previous bind left them, which on a fresh view
 * means GONE.
 */
class OoiQuickFactsView : LinearLayout, OoiDetailedView,
    OoiDetailedAction {
    /**
     * Main facts row, created and added as the first child in initViews, so it is set before any
     * handler can use it.
     */
    private lateinit var quickFactsView: ThreeColumnQuickFactsView
    /**
     * Second facts row, added right after the first one. Only the Tour handler shows it, and only
     * when a last known location exists. bind hides it again every time.
     */
    private lateinit var secondQuickFactsView: ThreeColumnQuickFactsView
    /**
     * The six formatters stay null until bind creates them. Every use goes through ?., so an unset
     * formatter yields the dash or empty fallback instead of a crash.
     */
    private var distanceFormatter: DistanceFormatter? = null
    private var elevationFormatter: AltitudeFormatter? = null
    private var percentFormatter: PercentFormatter? = null
    private var durationFormatter: DurationFormatter? = null
    private var dateFormatter: DateFormatter? = null
    private var speedFormatter: SpeedFormatter? = null
    /**
     * Receives every action raised by a tap. While it is null, all open helpers do nothing.
     */
    private var actionListener: DetailCallback? = null
    /**
     * Tracks only the row and divider views appended by addRow. clearRows can then remove exactly
     * those views and keep the two facts rows as children.
     */
    private var addedViews: MutableList<View> = ArrayList()
    /**
     * Coroutine that fills the second row with tour distances. bind cancels it so that a late
     * result cannot write into a row that now belongs to another object.
     */
    private var distanceJob: Job? = null

    /**
     * Both constructors build the same two facts rows through initViews.
     */
    constructor(context: Context) : super(context) {
        initViews(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context, attrs)
    }

    /**
     * Stores the callback for the open helpers and passes it to direct children that are
     * OoiDetailedView. The MetaView created in handle(Product) instead gets whatever listener is
     * stored at the moment it is built.
     */
    override fun setDetailsListener(verboseActionListener: DetailCallback) {
        actionListener = verboseActionListener
        forEachChild { child: View -> if (child is OoiDetailedView) child.setDetailsListener(verboseActionListener) }
    }

    /**
     * Accessibility reports add nothing to the quick facts. Visibility is not touched, so it keeps
     * its previous value.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
        // ignore
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // ignore
    }

    override fun handle(comment: Comment) {
        // ignore
    }

    override fun handle(customPage: CustomPage) {
        // ignore
    }

    override fun handle(guide: Guide) {
        // ignore
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // ignore
    }

    override fun handle(socialGroup: SocialGroup) {
        // ignore
    }

    override fun handle(user: User) {
        // ignore
    }

    /**
     * The formatters are recreated on every bind, so a changed FormatterFactory (for example other
     * units) takes effect on the next bind.
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        distanceFormatter = formatter.createDistanceFormatter()
        elevationFormatter = formatter.createAltitudeFormatter()
        percentFormatter = formatter.createPercentFormatter()
        durationFormatter = formatter.createDurationFormatter()
        dateFormatter = formatter.createDateFormatter()
        speedFormatter = formatter.createSpeedFormatter()

        // Reset the state shared between binds before the type handler runs. That handler may show
        // the second row again, start a new distanceJob or add rows, and doing the reset
        // afterwards would wipe what it just set.
        secondQuickFactsView.visibility = View.GONE
        distanceJob?.cancel()
        distanceJob = null
        clearRows()
        // Runs the type-specific handle overload, which fills the columns and may call addRow.
        detailed.apply(this)

        // Children are bound after the handler, so they see the view in the state the handler
        // left. Both facts rows and any added rows are direct children that get this call if they
        // implement OoiDetailedBinder.
        forEachChild { child: View ->
            if (child is OoiDetailedBinder) {
                child.bind(oa, glideRequests, formatter, detailed)
            }
        }
    }

    /**
     * Each call appends two views, the key/value row and a divider below it, and records both in
     * addedViews. Two rows therefore add four children, and clearRows removes all four.
     */
    fun addRow(key: String, value: String) {
        val textView = createKeyValueRowView(context, key, value)
        addedViews.add(textView)
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val dividerView = DividerView(context, false, false)
        addedViews.add(dividerView)
        addView(dividerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Only views created by addRow are removed, never the facts rows. Calling it again when
     * nothing was added is a no-op.
     */
    fun clearRows() {
        for (view: View in addedViews) removeView(view)
        addedViews.clear()
    }

    override fun handle(landingPage: LandingPage) {
        // ignore
    }

    /**
     * Stories get the getting-there action in the first column, shown only when route planning is
     * available, and the community rating in the third column. The second column is not set here.
     */
    override fun handle(story: Story) {
        visibility = View.VISIBLE
        quickFactsView.showThreeColumns()
        addGettingThereItem(ThreeColumnQuickFactsView.Column.FIRST, story)
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, story.getCommunityInfo())
    }

    /**
     * Tours fill three columns (length and duration, ascent and descent, rating). They can also
     * fill the second row with distances from the last known location and add a last-grooming row.
     */
    override fun handle(tour: Tour) {
        visibility = View.VISIBLE
        val dash = resources.getString(R.string.no_value_hyphen)

        // First column: Length and Duration

        val lengthValue = tour.metrics?.distance?.track ?: tour.metrics?.length
        var length = dash
        if (lengthValue != null) {
            length = distanceFormatter?.formatWholeDistance(lengthValue.toInt()) ?: dash
        }
        val totalDistance = context.getString(R.string.tacho_total_distance) + " " + length

        // Use `clientEdit/metrics/duration/minimal` over `metrics/duration/minimal`
        val minimalDurationInMinutes = tour.clientEdit?.metrics?.duration?.minimal?.takeIf { it.toDouble() > 0.0 }
            ?: tour.metrics?.duration?.minimal
        // A client-edited minimal duration is used only when it is above 0. For example, a client
        // value of 0 with metrics minimal 240 shows 240 minutes formatted. The spoken description
        // is built only when a duration exists, otherwise it stays null.
        var minimalDuration = dash
        var minimalDurationContentDescription: String? = null
        if (minimalDurationInMinutes != null) {
            minimalDuration =
                durationFormatter?.measureMinutes(minimalDurationInMinutes.toDouble())?.format() ?: dash
            minimalDurationContentDescription = context.getString(R.string.duration) + " " +
                    durationFormatter?.measureMinutes(minimalDurationInMinutes.toDouble())?.formatWords(false)
        }

        // Second column: Ascent and Descent

        // Show `clientEdit/metrics/elevation` values over `metrics/elevation` values
        var ascent = dash
        // A client-edited ascent counts only when its integer part is above 0. A value of 0.4
        // truncates to 0, so the metrics ascent is used instead. Descent below follows the same
        // rule.
        val ascentValue = tour.clientEdit?.metrics?.elevation?.ascent?.takeIf { it.toInt() > 0 }
            ?: tour.metrics?.elevation?.ascent
        if (ascentValue != null) {
            ascent = elevationFormatter?.formatAscentDescent(ascentValue.toDouble()) ?: dash
        }
        val ascentContentDescription = context.getString(R.string.ascent) + " " + ascent
        var descent = dash
        val descentValue = tour.clientEdit?.metrics?.elevation?.descent?.takeIf { it.toInt() > 0 }
            ?: tour.metrics?.elevation?.descent
        if (descentValue != null) {
            descent = elevationFormatter?.formatAscentDescent(descentValue.toDouble()) ?: dash
        }
        val descentContentDescription = context.getString(R.string.descent) + " " + descent
        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            R.drawable.ic_arrow_left_right_16dp,
            length,
            totalDistance,
            false,
            R.drawable.ic_clock_16dp,
            minimalDuration,
            minimalDurationContentDescription,
            false
        )
        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            R.drawable.ic_caret_up,
            ascent,
            ascentContentDescription,
            false,
            R.drawable.ic_caret_down,
            descent,
            descentContentDescription,
            false
        )
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, tour.getCommunityInfo())
        // Premium tours hide the distance row unless premium user access is exactly true. A
        // missing meta or premium block also counts as no access.
        var showDistanceToStartEndMetrics = true
        if (tour.hasLabel(Label.PREMIUM)) {
            if (tour.meta?.premium?.isUserAccess != true) {
                showDistanceToStartEndMetrics = false
            }
        }
        if (showDistanceToStartEndMetrics) {
            // Without a last known location the second row stays hidden as bind left it, and no
            // coroutine starts.
            val locationLatLon = LocationUtils.getLastKnownLocation(context)
            if (locationLatLon != null) {
                // The row is shown at once in two columns with "--" placeholders, which the
                // coroutine replaces when its results arrive.
                secondQuickFactsView.visibility = View.VISIBLE
                secondQuickFactsView.showTwoColumns()
                secondQuickFactsView.setTextPairItem(
                    ThreeColumnQuickFactsView.Column.FIRST,
                    context.getString(R.string.route_distance_to_start),
                    context.getString(R.string.route_distance_to_start),
                    false,
                    "--",
                    context.getString(R.string.route_distance_to_start),
                    false,
                    false,
                    17
                )
                secondQuickFactsView.setTextPairItem(
                    ThreeColumnQuickFactsView.Column.SECOND,
                    context.getString(R.string.route_distance_to_end),
                    context.getString(R.string.route_distance_to_end),
                    false,
                    "--",
                    context.getString(R.string.route_distance_to_end),
                    false,
                    false,
                    17
                )

                // The job is kept in distanceJob so the next bind can cancel it. Each withContext
                // suspends until its computation on Dispatchers.Default finishes, so the four
                // computations run one after another. The "Deferred" values are already plain
                // results, not handles.
                distanceJob = OA(context).launch {
                    val startEndpointDeferred = withContext(Dispatchers.Default) { StartAndEndpointCoroutine(tour, locationLatLon)(this) }
                    val distanceToRouteDeferred = withContext(Dispatchers.Default) { DistanceToRouteCoroutine(tour, locationLatLon)(this) }
                    val distanceToStartSoFarDeferred =
                        withContext(Dispatchers.Default) { DistanceToStartSoFarCoroutine(tour, locationLatLon)(this) }
                    val distanceToStartDeferred = withContext(Dispatchers.Default) { DistanceToStartCoroutine(tour, locationLatLon)(this) }

                    val startEndpoint = startEndpointDeferred
                    val distanceToRoute = distanceToRouteDeferred
                    val distanceToStartSoFar = distanceToStartSoFarDeferred
                    val distanceToStart = distanceToStartDeferred

                    // Above 2000 the row collapses to a single column that shows only the distance
                    // to the route. The start and end columns are not filled.
                    if (distanceToRoute.toFloat() > 2000f) {
                        secondQuickFactsView.showOneColumn()
                        // too far away from route
                        secondQuickFactsView.setTextPairItem(
                            ThreeColumnQuickFactsView.Column.FIRST,
                            context.getString(R.string.route_distance_to_route),
                            context.getString(R.string.route_distance_to_route),
                            false,
                            distanceFormatter?.formatWithRules(distanceToRoute.toDouble()) ?: "--",
                            context.getString(R.string.route_distance_to_route),
                            false,
                            false,
                            17
                        )
                    } else {
                        // A distance-so-far above 0.05 means the start counts as already passed.
                        // The label then reads "back to start" and the value is
                        // startEndpoint.first. Otherwise the label reads "to start" and the value
                        // is distanceToStart. For example, so-far 0.0 shows "to start" with
                        // distanceToStart.
                        val distanceResourceIdStart =
                            if (distanceToStartSoFar.toFloat() > 0.05) {
                                R.string.route_distance_back_to_start
                            } else {
                                R.string.route_distance_to_start
                            }
                        val value =
                            (if (distanceToStartSoFar.toFloat() > 0.05) startEndpoint.first else distanceToStart).toDouble()

                        // Both columns are overwritten only when startEndpoint.first is above
                        // 0.05. Otherwise the "--" placeholders set before launch remain.
                        if (startEndpoint.first > 0.05) {
                            secondQuickFactsView.setTextPairItem(
                                ThreeColumnQuickFactsView.Column.FIRST,
                                context.getString(distanceResourceIdStart),
                                context.getString(distanceResourceIdStart),
                                false,
                                distanceFormatter?.formatWithRules(value) ?: "--",
                                context.getString(distanceResourceIdStart),
                                false,
                                false,
                                17
                            )
                            secondQuickFactsView.setTextPairItem(
                                ThreeColumnQuickFactsView.Column.SECOND,
                                context.getString(R.string.route_distance_to_end),
                                context.getString(R.string.route_distance_to_end),
                                false,
                                distanceFormatter?.formatWithRules(startEndpoint.second.toDouble())
                                    ?: "--",
                                context.getString(R.string.route_distance_to_end),
                                false,
                                false,
                                17
                            )
                        }
                    }
                }
            }
        }

        // An empty or missing grooming value adds no row. If parsing fails or no formatter exists,
        // the row is still added with an empty value.
        val lastGrooming = tour.winterInfo?.lastGrooming
        if (lastGrooming != null && lastGrooming.isNotEmpty()) {
            addRow(
                resources.getString(R.string.ccsLastGrooming),
                dateFormatter?.parseDateWithZone(lastGrooming)?.formatWithZone(21) ?: ""
            )
        }
    }

    /**
     * Tracks show length, moving time, ascent and descent, and average speed. This handler does
     * not call a show*Columns method, so the column count stays as last set.
     */
    override fun handle(track: Track) {
        visibility = View.VISIBLE
        val dash = resources.getString(R.string.no_value_hyphen)

        // First column: Length and Duration

        val length = track.metrics?.let {
            distanceFormatter?.formatWholeDistance(it.length)
        } ?: dash
        val totalDistance = context.getString(R.string.tacho_total_distance) + " " + length

        // Moving time wins over minimal duration. The spoken description is built only when one of
        // them exists.
        val movingTimeValue = track.metrics?.duration?.moving ?: track.metrics?.duration?.minimal
        val movingTime = movingTimeValue?.let {
            durationFormatter?.measureMinutes(movingTimeValue.toDouble())?.format()
        } ?: dash
        var movingTimeContentDescription: String? = null
        if(movingTimeValue != null){
            movingTimeContentDescription = context.getString(R.string.duration) + " " + durationFormatter?.measureMinutes(movingTimeValue.toDouble())?.formatWords(false)
        }

        // Second column: Ascent and Descent; third column: average speed

        val ascentValue = track.metrics?.elevation
        val ascent = ascentValue?.let {
            elevationFormatter?.formatAscentDescent(it.ascent.toDouble())
        } ?: dash
        val ascentContentDescription = context.getString(R.string.ascent) + " " + ascent
        val descent = track.metrics?.elevation?.let {
            elevationFormatter?.formatAscentDescent(it.descent.toDouble())
        } ?: dash
        val descentContentDescription = context.getString(R.string.descent) + " " + descent
        // The average speed is handed to the formatter as km/h. The third column has no second
        // icon and empty second texts, so only the speed shows there.
        val averageSpeedValue = track.metrics?.speed?.average
        val avgSpeed = averageSpeedValue?.let {
            speedFormatter?.setSpeedKilometersPerHour(averageSpeedValue.toDouble())?.format()
        } ?: dash
        val avgSpeedContentDescription = context.getString(R.string.tacho_average_speed) + " " + avgSpeed

        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            R.drawable.ic_arrow_left_right_16dp,
            length,
            totalDistance,
            false,
            R.drawable.ic_clock_moving_time_16dp,
            movingTime,
            movingTimeContentDescription,
            false
        )
        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            R.drawable.ic_caret_up,
            ascent,
            ascentContentDescription,
            false,
            R.drawable.ic_caret_down,
            descent,
            descentContentDescription,
            false
        )
        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.THIRD,
            R.drawable.ic_speedometer_16dp,
            avgSpeed,
            avgSpeedContentDescription,
            false,
            null,
            "",
            "",
            false
        )
    }

    override fun handle(image: Image) {
        // ignore

    }

    /**
     * Ski resorts show snow height and open lifts, open percentage with transmission time, and the
     * rating.
     */
    override fun handle(skiResort: SkiResort) {
        visibility = View.VISIBLE

        val snowInfo = skiResort.snowInfo
        // Without snow info the display formats 0, but the spoken description says unknown instead
        // of that 0.
        val snowHeight = (if (snowInfo != null) {
            elevationFormatter?.formatSnowWhole(snowInfo.snowfallTotalTop)
        } else {
            elevationFormatter?.formatSnowWhole(0)
        }) ?: ""
        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            R.drawable.ic_snowflake,
            snowHeight,
            context.getString(R.string.snowHeight_top) + " " + (if (snowInfo != null) snowHeight else context.getString(R.string.unknown)),
            false,
            R.drawable.ic_chairlift,
            skiResort.liftsInfo?.let { "" + it.open + "/" + it.total } ?: "",
            context.getString(R.string.liftsOpened) + " " + (if (skiResort.liftsInfo?.open != null && skiResort.liftsInfo?.total != null) ResourceTextBuilder.createWithResource(
                context,
                R.string.accessibility_x_outof_y
            ).withFirst("" + skiResort.liftsInfo!!.open).withSecond("" + skiResort.liftsInfo!!.total)
                .getText() else context.getString(R.string.unknown)),
            false
        )
        // The same open-percentage text serves as both label and description. The transmission
        // time is shown only when it is non-empty, and an empty string is shown otherwise.
        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            ResourceTextBuilder
                .createWithResource(context, R.string.snippet_open_percent)
                .withValue(percentFormatter?.setPercentage(skiResort.openPercent)?.format() ?: "")
                .getText(),
            ResourceTextBuilder
                .createWithResource(context, R.string.snippet_open_percent)
                .withValue(percentFormatter?.setPercentage(skiResort.openPercent)?.format() ?: "")
                .getText(),
            false,
            if ((skiResort.transmissionTime.isNullOrEmpty())) "" else dateFormatter?.parseDateWithZone(skiResort.transmissionTime)?.formatWithZone(131092)
                ?: "",
            ResourceTextBuilder.createWithResource(context, R.string.last_modified_with_placeholder)
                .withValue(dateFormatter?.parseDateWithZone(skiResort.transmissionTime)?.formatWithZone(131092) ?: "")
                .getText(),
            false
        )
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, skiResort.getCommunityInfo())
    }

    /**
     * Literature shows a "from" price in the first column and the rating in the third.
     */
    override fun handle(literature: Literature) {
        visibility = View.VISIBLE

        quickFactsView.showThreeColumns()

        val premiumPriceText = literature.meta?.premium?.priceText
        val priceText = literature.priceInfo?.priceText
        // A non-empty premium price text wins. Otherwise the regular price text is used whenever
        // it is non-null, even when it is empty. With neither, the first column is not set at all.
        val price = if (!premiumPriceText.isNullOrEmpty()) {
            ResourceTextBuilder
                .createWithResource(context, R.string.snippet_from_price)
                .withValueAndUnit(premiumPriceText)
                .getText()
        } else if (priceText != null) {
            ResourceTextBuilder
                .createWithResource(context, R.string.snippet_from_price)
                .withValueAndUnit(priceText)
                .getText()
        } else {
            null
        }
        if (price != null) {
            quickFactsView.setTextItem(
                ThreeColumnQuickFactsView.Column.FIRST,
                price,
                highlighted = true
            )
        }
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, literature.communityInfo)
    }

    /**
     * Offers show a price, with the duration too when one is set, or otherwise the getting-there
     * action.
     */
    override fun handle(offer: Offer) {
        visibility = View.VISIBLE

        quickFactsView.showThreeColumns()

        if (offer.getPriceInfo()?.priceText != null) {
            val builder = ResourceTextBuilder
                .createWithResource(context, R.string.snippet_from_price)
            val price = builder.withValueAndUnit(offer.getPriceInfo()?.priceText!!).getText()
            // With a positive duration the column pairs the approximate duration with the price.
            // Otherwise the price alone is shown, highlighted.
            if (offer.duration > 0) {
                quickFactsView.setTextPairItem(
                    ThreeColumnQuickFactsView.Column.FIRST,
                    durationFormatter?.measureMinutes(offer.duration)?.formatShortApprox() ?: "",
                    null,
                    false,
                    price,
                    null,
                    false
                )
            } else {
                quickFactsView.setTextItem(
                    ThreeColumnQuickFactsView.Column.FIRST,
                    price,
                    highlighted = true
                )
            }
        } else {
            addGettingThereItem(ThreeColumnQuickFactsView.Column.FIRST, offer)
        }
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, offer.getCommunityInfo())
    }

    /**
     * The columns are filled even though the view is set to GONE, so nothing shows unless its
     * visibility is changed elsewhere. Gastronomy and Lodging do the same.
     */
    override fun handle(poi: Poi) {
        visibility = View.GONE

        quickFactsView.showThreeColumns()
        addGettingThereItem(ThreeColumnQuickFactsView.Column.FIRST, poi)
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, poi.communityInfo)
    }

    override fun handle(gastronomy: Gastronomy) {
        visibility = View.GONE

        quickFactsView.showThreeColumns()
        addGettingThereItem(ThreeColumnQuickFactsView.Column.FIRST, gastronomy)
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, gastronomy.communityInfo)
    }

    /**
     * Conditions show a date in the first column and the rating in the third.
     */
    override fun handle(condition: Condition) {
        visibility = View.VISIBLE

        quickFactsView.showThreeColumns()

        // validFrom takes precedence, and dayOfInspection is used only when validFrom is null. If
        // parsing the chosen date fails, the first column is left unset.
        if (condition.validFrom != null) {
            val date =
                dateFormatter?.parseDateWithZone(condition.validFrom)
                    ?.formatWithZone(131092)
            if (date != null) {
                val text = ResourceTextBuilder
                    .createWithResource(context, R.string.date_from_active)
                    .withFirst(date).getText()
                quickFactsView.setTextItem(
                    ThreeColumnQuickFactsView.Column.FIRST,
                    text,
                    text,
                    true
                )
            }
        } else if (condition.dayOfInspection != null) {
            val date = dateFormatter?.parseDateWithZone(condition.dayOfInspection)
                ?.formatWithZone(131092)
            if (date != null) {
                val text = ResourceTextBuilder
                    .createWithResource(context, R.string.inspection_at)
                    .withValue(date).getText()
                // Here the bare date is the visible text, while the full "inspection at" sentence
                // is used as the description.
                quickFactsView.setTextItem(
                    ThreeColumnQuickFactsView.Column.FIRST,
                    date,
                    text,
                    true
                )
            }
        }
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, condition.getCommunityInfo())
    }

    /**
     * Events show the next date, or "not specified", in the first column and the rating in the
     * third.
     */
    override fun handle(event: Event) {
        visibility = View.VISIBLE

        // With enlarged system text (font scale above 1) the content container gets a fixed 92dp
        // height. At scale 1 or below its height is left unchanged.
        val fontScale = resources.configuration.fontScale
        val contentContainer = findViewById<ConstraintLayout>(R.id.content_container)
        val layoutParams = contentContainer.layoutParams
        if (fontScale > 1.0f && layoutParams != null) {
            layoutParams.height = DimensionUtils.dpToPixelSize(context, 92f)
        }

        quickFactsView.showThreeColumns()

        // Only the first of nextDates is shown. The last argument is true only when a real date
        // exists, so "not specified" gets false.
        val isConcreteDate: Boolean = event.nextDates != null && event.nextDates.size > 0
        val dateInfo: String = if(isConcreteDate){
            event.nextDates[0].getText()
        } else {
            resources.getString(R.string.notSpecified)
        }

        quickFactsView.setTextItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            dateInfo,
            null,
            isConcreteDate
        )
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, event.communityInfo)
    }

    override fun handle(webcam: Webcam) {
        visibility = View.VISIBLE

        quickFactsView.showThreeColumns()
        addGettingThereItem(ThreeColumnQuickFactsView.Column.FIRST, webcam)
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, webcam.getCommunityInfo())
    }

    /**
     * Lodging shows a "from" price when price text exists, and otherwise the getting-there action.
     * The rating goes in the third column.
     */
    override fun handle(lodging: Lodging) {
        visibility = View.GONE

        quickFactsView.showThreeColumns()
        if(lodging.priceInfo != null && lodging.priceInfo!!.priceText != null){
            quickFactsView.setTextItem(
                ThreeColumnQuickFactsView.Column.FIRST,
                ResourceTextBuilder
                    .createWithResource(context, R.string.snippet_from_price)
                    .withValueAndUnit(lodging.priceInfo!!.priceText)
                    .getText()
            )
        } else
            addGettingThereItem(ThreeColumnQuickFactsView.Column.FIRST, lodging)
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, lodging.communityInfo)
    }

    /**
     * Organizations show counts of published tours, lists and points of interest. Missing stats
     * count as 0.
     */
    override fun handle(organization: Organization) {
        visibility = View.VISIBLE

        val stats = organization.stats
        val publishedToursCount = stats?.publishedToursCount ?: 0
        val publishedListsCount = stats?.publishedListsCount ?: 0
        val publishedPoisCount = stats?.publishedPoisCount ?: 0

        // A count of 0 or less gets a null listener, so empty categories are not tappable. A tours
        // count of 3, for example, opens the organization tours when tapped.
        var quickFactsClickListener: View.OnClickListener? = View.OnClickListener { v: View -> openOrganizationTours(v) }
        if (publishedToursCount <= 0) {
            quickFactsClickListener = null
        }
        quickFactsView.setItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            String.format(Locale.getDefault(), "%d", publishedToursCount),
            context.getString(R.string.tours),
            false,
            quickFactsClickListener
        )

        quickFactsClickListener = View.OnClickListener { v: View -> openOrganizationLists(v) }
        if (publishedListsCount <= 0) {
            quickFactsClickListener = null
        }
        quickFactsView.setItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            String.format(Locale.getDefault(), "%d", publishedListsCount),
            context.getString(R.string.collections),
            false,
            quickFactsClickListener
        )

        quickFactsClickListener = View.OnClickListener { v: View -> openPois(v) }
        if (publishedPoisCount <= 0) {
            quickFactsClickListener = null
        }
        quickFactsView.setItem(
            ThreeColumnQuickFactsView.Column.THIRD,
            String.format(Locale.getDefault(), "%d", publishedPoisCount),
            context.getString(R.string.sights),
            false,
            quickFactsClickListener
        )
    }

    /**
     * Products place a meta view, with author hidden and legal info shown, in the first column.
     * Tapping it opens the source.
     */
    override fun handle(product: Product) {
        visibility = View.VISIBLE

        quickFactsView.showThreeColumns()

        val metaView = MetaView(context, null)
        metaView.setShowAuthor(false)
        metaView.setShowLegal(true)
        metaView.setShowBottomDivider(false)
        metaView.setDetailsListener(actionListener)

        quickFactsView.setViewItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            metaView
        ) { v: View -> openSource(v) }
        addCommunityRating(ThreeColumnQuickFactsView.Column.THIRD, product.getCommunityInfo())
    }

    /**
     * Facilities show open tasks, the last inspection date and the last modified date, and may add
     * location rows.
     */
    override fun handle(facility: Facility) {
        visibility = View.VISIBLE

        // Dates are parsed to millis and shown as medium date style in the default locale. A
        // missing or unparsable date shows the dash text.
        val dateOfInspection =
            facility.dayOfInspection?.let { dateFormatter?.parseDateWithZone(it)?.millis }
        val dateOfInspectionFormatted =
            if (dateOfInspection != null) DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(dateOfInspection)) else context.getString(
                R.string.text_dash
            )
        val lastModified =
            facility.meta?.timestamp?.lastModifiedAt?.let { dateFormatter?.parseDateWithZone(it)?.millis }
        val lastModifiedFormatted =
            if (lastModified != null) DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(lastModified)) else context.getString(
                R.string.text_dash
            )

        // Open tasks give a red circle and "yes", none give a green circle and "no". Tapping the
        // column opens the task list.
        val openIcon =
            if (facility.hasOpenTasks()) R.drawable.ic_circle_red else R.drawable.ic_circle_green
        val openPlaceholder = if (facility.hasOpenTasks()) R.string.yes else R.string.no
        val iconDescription = context.getString(openPlaceholder)

        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            openIcon,
            iconDescription,
            context.getString(R.string.openTasks),
            true,
            null,
            context.getString(R.string.openTasks),
            context.getString(if (facility.hasOpenTasks()) R.string.yes else R.string.no),
            false,
            true,
            17
        ) { v: View -> openTasks(v) }

        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            dateOfInspectionFormatted,
            context.getString(R.string.lastInspection),
            true,
            context.getString(R.string.lastInspection),
            dateOfInspectionFormatted,
            false,
            true,
            17
        )

        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.THIRD,
            lastModifiedFormatted,
            context.getString(R.string.last_modified),
            true,
            context.getString(R.string.last_modified),
            lastModifiedFormatted,
            false,
            true,
            17
        )

        // Each non-empty location number or label adds one key/value row, which clearRows removes
        // on the next bind.
        if (facility.locationNumber != null && facility.locationNumber?.isNotEmpty() == true) {
            addRow(resources.getString(R.string.locationNumber), facility.locationNumber!!)
        }
        if (facility.locationLabel != null && facility.locationLabel?.isNotEmpty() == true) {
            addRow(
                resources.getString(R.string.locationNumber_optional),
                facility.locationLabel!!
            )
        }
    }

    /**
     * Tasks use the same layout as facilities but attach no tap action to the open-state column.
     */
    override fun handle(task: Task) {
        visibility = View.VISIBLE

        val dateOfInspection =
            task.dateOfInspection?.let { dateFormatter?.parseDateWithZone(it)?.millis }
        val dateOfInspectionFormatted =
            if (dateOfInspection != null) DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(dateOfInspection)) else context.getString(
                R.string.text_dash
            )
        val lastModified =
            task.meta?.timestamp?.lastModifiedAt?.let { dateFormatter?.parseDateWithZone(it)?.millis }
        val lastModifiedFormatted =
            if (lastModified != null) DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(lastModified)) else context.getString(
                R.string.text_dash
            )

        val openIcon = if (task.isOpen) R.drawable.ic_circle_red else R.drawable.ic_circle_green
        val iconDescription = context.getString(if (task.isOpen) R.string.yes else R.string.no)

        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            openIcon,
            iconDescription,
            context.getString(R.string.openTasks),
            true,
            null,
            context.getString(R.string.openTasks),
            context.getString(if (task.isOpen) R.string.yes else R.string.no),
            false,
            true,
            17
        )
        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            dateOfInspectionFormatted,
            context.getString(R.string.lastInspection),
            true,
            context.getString(R.string.lastInspection),
            dateOfInspectionFormatted,
            false,
            true,
            17
        )

        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.THIRD,
            lastModifiedFormatted,
            context.getString(R.string.last_modified),
            true,
            context.getString(R.string.last_modified),
            lastModifiedFormatted,
            false,
            true,
            17
        )
    }

    /**
     * Challenges show two columns: the goal (with the primary region when one exists) and the
     * period.
     */
    override fun handle(challenge: Challenge) {
        visibility = View.VISIBLE
        quickFactsView.showTwoColumns()

        if (challenge.getPrimaryRegion() != null) {
            quickFactsView.setTextPairItem(
                ThreeColumnQuickFactsView.Column.FIRST,
                ResourceTextBuilder
                    .createWithResource(context, R.string.whatWhere_title)
                    .withFirst(
                        ChallengeTextFormatter(context)
                            .formatGoal(challenge.goal)
                    )
                    .withSecond(challenge.getPrimaryRegion().title).getText(),
                null,
                true,
                context.getString(R.string.challenge),
                null,
                false,
                false,
                17
            )
        } else {
            quickFactsView.setTextPairItem(
                ThreeColumnQuickFactsView.Column.FIRST,
                ChallengeTextFormatter(context)
                    .formatGoal(challenge.goal),
                null,
                true,
                context.getString(R.string.challenge),
                null,
                false,
                false,
                17
            )
        }
        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            challenge.durationString,
            null,
            true,
            context.getString(R.string.period),
            null,
            false,
            false,
            17
        )
    }

    /**
     * Team activities show two columns: all participants and pending invitations.
     */
    override fun handle(teamActivity: TeamActivity) {
        visibility = View.VISIBLE

        quickFactsView.showTwoColumns()

        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            teamActivity.participants.size.toString(),
            null,
            true,
            context.getString(R.string.teamActivity_participants),
            null,
            false,
            false,
            17
        )
        // Pending means invited but not yet accepted. For example, 5 participants of whom 2 are
        // invited and 1 of those accepted gives 1.
        val invitedParticipants: MutableList<TeamActivityParticipant> = ArrayList()
        for(participant: TeamActivityParticipant in teamActivity.participants) {
            if (participant.isInvited && !participant.isAccepted) {
                invitedParticipants.add(participant)
            }
        }
        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            invitedParticipants.size.toString(),
            null,
            true,
            context.getString(R.string.teamActivity_invitedParticipants),
            null,
            false,
            false,
            17
        )
    }

    /**
     * Lifts show lowest and highest altitude, length, and either persons per unit or getting
     * there. No show*Columns call is made here.
     */
    override fun handle(mountainLift: MountainLift) {
        visibility = View.VISIBLE

        quickFactsView.setIconPairItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            R.drawable.ic_lowest_point,
            mountainLift.altitudeBottom?.let { elevationFormatter?.formatWholeMeters(it.toInt()) }
                ?: context.getString(R.string.no_value_hyphen),
            context.getString(R.string.tour_point_lowest),
            false,
            R.drawable.ic_highest_point,
            mountainLift.altitudeTop?.let { elevationFormatter?.formatWholeMeters(it.toInt()) }
                ?: context.getString(R.string.no_value_hyphen),
            context.getString(R.string.tour_point_highest),
            false,
            clickMarginInDp = 17
        )

        quickFactsView.setTextItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            distanceFormatter?.formatWholeDistance(mountainLift.length)
                ?: context.getString(R.string.no_value_hyphen),
            context.getString(R.string.length),
            false,
            R.drawable.ic_arrow_left_right_16dp
        )

        // A persons-per-unit value above 0 fills the third column. Otherwise the getting-there
        // action goes there, and only when route planning is available.
        val operationInfo = mountainLift.operationInfo
        var personPerUnit = 0

        if (operationInfo != null)
            personPerUnit = operationInfo.personPerUnit

        if (operationInfo != null && personPerUnit > 0)
            quickFactsView.setItem(
                ThreeColumnQuickFactsView.Column.THIRD,
                personPerUnit.toString(),
                context.getString(R.string.personPerUnit)
            )
        else
            addGettingThereItem(ThreeColumnQuickFactsView.Column.THIRD, mountainLift)
    }

    /**
     * Every winter sports track type shares the same two-column layout from bindWinterSportsTrack.
     */
    override fun handle(skiRun: SkiRun) {
        bindWinterSportsTrack(skiRun)
    }

    override fun handle(crossCountrySkiRun: CrossCountrySkiRun) {
        bindWinterSportsTrack(crossCountrySkiRun)
    }

    override fun handle(sledgingTrack: SledgingTrack) {
        bindWinterSportsTrack(sledgingTrack)
    }

    override fun handle(snowShoeingTrack: SnowShoeingTrack) {
        bindWinterSportsTrack(snowShoeingTrack)
    }

    override fun handle(winterHikingTrack: WinterHikingTrack) {
        bindWinterSportsTrack(winterHikingTrack)
    }

    /**
     * Baskets show the last modified date, the number of entries and whether they are public or
     * private.
     */
    override fun handle(basket: Basket) {
        visibility = View.VISIBLE

        val lastModified = basket.meta?.timestamp?.lastModifiedAt
        // Without a timestamp the first column is not set.
        if(lastModified != null) {
            quickFactsView.setTextItem(
                ThreeColumnQuickFactsView.Column.FIRST,
                dateFormatter?.parseDateWithZone(lastModified)?.formatWithZone(131092) ?: "",
                ResourceTextBuilder
                    .createWithResource(context, R.string.last_modified_with_placeholder)
                    .withValue(
                        dateFormatter?.parseDateWithZone(lastModified)?.formatWithZone(131092)
                            ?: context.getString(R.string.unknown)
                    ).getText()
            )
        }
        //show entries
        quickFactsView.setTextItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            ResourceTextBuilder
                .createWithQuantity(
                    context,
                    R.plurals.entry_quantity,
                    basket.items.size
                ).getText()
        )
        //show state
        if (basket.meta?.workflow != null && basket.meta?.workflow == Meta.WorkflowState.PUBLISHED) {
            quickFactsView.setTextItem(
                ThreeColumnQuickFactsView.Column.THIRD,
                context.getString(R.string.content_public),
                null,
                false,
                R.drawable.ic_globe_alt_50
            )
        } else {
            quickFactsView.setTextItem(
                ThreeColumnQuickFactsView.Column.THIRD,
                context.getString(R.string.content_private),
                null,
                false,
                R.drawable.ic_lock_50
            )
        }
    }

    /**
     * Huts show the bed count and the altitude, and then switch to two columns.
     */
    override fun handle(hut: Hut) {
        visibility = View.VISIBLE

        quickFactsView.setItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            String.format(Locale.getDefault(), "%d", hut.bedCount),
            resources.getString(R.string.hut_sleepingBerths)
        )
        // An altitude of 0 or below shows the dash and describes the altitude as unknown.
        quickFactsView.setTextPairItem(
            ThreeColumnQuickFactsView.Column.SECOND,
            if (hut.getPoint().altitude > 0) elevationFormatter?.format(hut.getPoint().altitude) ?: "" else context.getString(
                R.string.no_value_hyphen
            ),
            context.getString(R.string.altitude),
            false,
            context.getString(R.string.altitude),
            if (hut.getPoint().altitude > 0) elevationFormatter?.format(hut.getPoint().altitude) ?: "" else context.getString(
                R.string.unknown
            ),
            false,
            clickMarginInDp = 17
        )

        quickFactsView.showTwoColumns()
    }

    override fun handle(region: Region) {
        // skip
    }

    override fun handle(document: Document) {
        // ignore
    }

    /**
     * The View argument is ignored. Each open helper only reports its action and does nothing when
     * no listener is set.
     */
    private fun openGettingThere(v: View) {
        actionListener?.onResult(OoiAction.OPEN_GETTING_THERE_DIALOG)
    }

    private fun openReviews(v: View) {
        actionListener?.onResult(OoiAction.OPEN_REVIEWS)
    }

    private fun openOrganizationTours(v: View) {
        actionListener?.onResult(OoiAction.OPEN_ORGANIZATION_TOURS)
    }

    private fun openOrganizationLists(v: View) {
        actionListener?.onResult(OoiAction.OPEN_ORGANIZATION_LISTS)
    }

    private fun openPois(v: View) {
        actionListener?.onResult(OoiAction.OPEN_POIS)
    }

    private fun openTasks(v: View) {
        actionListener?.onResult(OoiAction.OPEN_TASKS)
    }

    private fun openSource(v: View) {
        actionListener?.onResult(OoiAction.OPEN_SOURCE)
    }

    /**
     * The children are added in this order: the main row first, the second row next. Rows from
     * addRow are appended after both.
     */
    private fun initViews(context: Context, attributeSet: AttributeSet?) {
        visibility = View.GONE
        orientation = VERTICAL
        quickFactsView = ThreeColumnQuickFactsView(context)
        addView(quickFactsView)
        secondQuickFactsView = ThreeColumnQuickFactsView(context)
        addView(secondQuickFactsView)
        // make invisible as long as no second row is given
        secondQuickFactsView.visibility = View.GONE
    }

    /**
     * When route planning is not available for the object, the column is left untouched.
     */
    fun addGettingThereItem(column: ThreeColumnQuickFactsView.Column, ooi: OoiDetailed) {
        if (OoiAction.PLAN_A_ROUTE.isAvailable(context, ooi)) {
            val text = context.getString(R.string.gettingThere)
            quickFactsView.setActionItem(column, text) { v: View -> openGettingThere(v) }
        }
    }

    /**
     * Length goes in the first column and getting there in the second. The length falls back to
     * the dash only when no distance formatter exists.
     */
    private fun bindWinterSportsTrack(detailed: WinterSportsTrackOoiDetailed) {
        visibility = View.VISIBLE

        quickFactsView.setTextItem(
            ThreeColumnQuickFactsView.Column.FIRST,
            distanceFormatter?.formatWholeDistance(detailed.length) ?: context.getString(
                R.string.no_value_hyphen
            ),
            context.getString(R.string.length),
            false,
            R.drawable.ic_arrow_left_right_16dp
        )
        addGettingThereItem(ThreeColumnQuickFactsView.Column.SECOND, detailed)
        quickFactsView.showTwoColumns()
    }

    /**
     * Missing community info becomes rating 0.0 with count 0, so the rating item is still shown
     * and still opens the reviews when tapped.
     */
    fun addCommunityRating(column: ThreeColumnQuickFactsView.Column, communityInfo: CommunityInfo?) {
        val ratingValue = communityInfo?.rating ?: 0.0
        val ratingCount = communityInfo?.ratingCount ?: 0
        quickFactsView.setRatingItem(
            column, ratingValue, ratingCount
        ) { v: View -> openReviews(v) }
    }
}
