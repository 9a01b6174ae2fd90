/*
 * Helpers for turn-by-turn navigation: they map route signs to icons, spoken text and mirroring,
 * relative bearings to text keys, and compass directions to announcements. They also detect
 * crossing features in route GeoJSON, format distances with a precision that grows with distance,
 * and enrich a tour or track with server-built titles and texts. createDescription runs three
 * request steps in order: it builds a query and a simplified line on a worker block, loads way
 * attributes, then merges the returned texts into the item. None of the methods share mutable
 * state; they read only the constants and their arguments.
 */
package com.zendelix.navigation

import android.content.Context
import android.graphics.Bitmap
import app.duration.OutputFormat
import app.duration.CompassDirection
import app.units.format.FormatterFactory
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.chain
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.InvalidParameterException
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.filter.FilterQuery.QuantityFormat
import com.zendelix.sdk.api.navigation.WayAttributesQuery
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.GeoJsonSimplification
import math.MathUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import app.time.UnitFactory
import units.SimpleUnit.Rule as FormatOptions
import units.UnitSystem

object NavigationUtils {

    /**
     * When wrong direction lasts for this amount of milliseconds, it is considered wrong direction
     */
    const val MIN_MILLIS_TO_BE_CONSIDERED_WRONG_DIRECTION: Long = 10000

    /**
     * Minimum deviation angle to be considered wrong direction
     */
    const val MIN_ANGLE_TO_BE_CONSIDERED_WRONG_DIRECTION: Int = 135

    /**
     * When on route again for this amount of milliseconds, it is considered back on route
     */
    const val MIN_MILLIS_TO_BE_CONSIDERED_BACK_ON_ROUTE: Long = 5000

    /**
     * Maximum distance from route to be matched on the route
     */
    const val MAX_DISTANCE_TO_MATCH_ON_ROUTE: Int = 20

    /**
     * Rounding steps chosen by precisionFor from the size of the distance. The distance formatter
     * receives them as its precision argument.
     */
    private const val LONG_DISTANCE_PRECISION = 50.0
    private const val MEDIUM_DISTANCE_PRECISION = 10.0
    private const val SHORT_DISTANCE_PRECISION = 5.0

    const val TIME_TO_CROSSING_FOR_SPEAK_AT = 5500L
    const val MIN_TIME_TO_CROSSING_FOR_SPEAK_BEFORE = 11000L
    const val MAX_TIME_TO_CROSSING_FOR_SPEAK_BEFORE = 16000L
    const val MAX_TIME_TO_CROSSING_FOR_SCHEDULING_SPEAK_AT = 12000L

    /**
     * String resource ids for the texts shown when navigation ends. Callers resolve them through a
     * Context.
     */
    val ENDED_NAVIGATION_HEAD_RES_ID = R.string.nav_ended

    val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID = R.string.nav_reached_destination

    val ENDED_NAVIGATION_TEXT_RES_ID = R.string.nav_proceed_recording

    val STOP_TEXT_RES_ID = R.string.nav_stop_recording

    val PROCEED_TEXT_RES_ID = R.string.nav_proceed

    /**
     * Each rawValue is the key getMetaText looks up in the route's meta.texts map. Each constant
     * also has a local string resource that is used when that key is absent.
     */
    enum class MetaTextKey(val rawValue: String) {
        CLAUSE_LINKAGE("clauseLinkage"),
        BESIDE_THE_TRACK("besideTheTrack"),
        FAR_OFF_THE_TRACK("farOffTheTrack"),
        BACK_ON_THE_TRACK("backOnTheTrack"),
        WRONG_DIRECTION("wrongDirection"),
        TRACK_IS_BEHIND("trackIsBehind"),
        TRACK_IS_IN_FRONT("trackIsInFront"),
        TRACK_IS_LEFT("trackIsLeft"),
        TRACK_IS_RIGHT("trackIsRight"),
    }

    /**
     * Turns a relative angle into one of four 90-degree sectors. The bearing from RouteMatching is
     * tested from behind, through left and front, to right. Worked values: -90 gives
     * TRACK_IS_LEFT, 0 gives TRACK_IS_IN_FRONT, 90 gives TRACK_IS_RIGHT, and 180 gives
     * TRACK_IS_BEHIND.
     */
    fun getMetaTextKeyFromAngle(angle: Float): MetaTextKey {
        val trueNorthBearing = RouteMatching.trueNorthBearing(angle)
        return when {
            // Sector edges: -45 falls in front, 45 falls right, 135 falls behind and -135 falls
            // left, because each test is a strict less-than against the lower edge.
            trueNorthBearing < -135 || trueNorthBearing >= 135 -> MetaTextKey.TRACK_IS_BEHIND
            trueNorthBearing < -45 -> MetaTextKey.TRACK_IS_LEFT
            trueNorthBearing < 45 -> MetaTextKey.TRACK_IS_IN_FRONT
            else -> MetaTextKey.TRACK_IS_RIGHT
        }
    }

    /**
     * The angle is normalized before CompassDirection picks a direction. The when has no else
     * branch, so it must cover every CompassDirection value, and a new value breaks compilation
     * here until it gets a string.
     */
    @JvmStatic
    fun announcementResourceFor(direction: Float): Int {
        return when (CompassDirection.fromDegrees(MathUtils.normalizeAngle(direction.toDouble()))) {
            CompassDirection.NORTH -> R.string.turnDirectionNorth
            CompassDirection.SOUTH -> R.string.turnDirectionSouth
            CompassDirection.EAST -> R.string.turnDirectionEast
            CompassDirection.WEST -> R.string.turnDirectionWest
            CompassDirection.NORTH_EAST -> R.string.turnDirectionNorthEast
            CompassDirection.SOUTH_EAST -> R.string.turnDirectionSouthEast
            CompassDirection.NORTH_WEST -> R.string.turnDirectionNorthWest
            CompassDirection.SOUTH_WEST -> R.string.turnDirectionSouthWest
        }
    }

    /**
     * Build a [WayAttributesQuery] using [OoiDetailed] properties and
     * use the result to compile a description.
     *
     * @see WayAttributesQuery
     */
    @JvmStatic
    fun createDescription(
        oa: OAX,
        data: OoiDetailed?,
        addDescriptions: Boolean = false,
        addTimeToTitle: Boolean = true,
        forceUpdate: Boolean = true,
    ): BaseRequest<OoiDetailed> {
        // Nothing is loaded for a null item or any other type. The caller gets an already-failed
        // request carrying InvalidParameterException instead of a thrown exception.
        if (data == null || (data.type != OoiType.TOUR && data.type != OoiType.TRACK)) {
            return RequestFactory.createResultRequest(
                InvalidParameterException("createDescription is only supported for TOUR and TRACK")
            )
        }

        // Tour and Track each expose path and metrics. The safe casts try Tour first, then Track,
        // and return a failed request when neither yields a value.
        val tourPath = (data as? Tour)?.path ?: (data as? Track)?.path
        ?: return RequestFactory.createResultRequest(
            InvalidParameterException("createDescription data is missing path")
        )

        val metrics = (data as? Tour)?.metrics ?: (data as? Track)?.metrics
        ?: return RequestFactory.createResultRequest(
            InvalidParameterException("createDescription data is missing metrics")
        )

        // Prepare parameters
        return oa.util().block {
            // Everything in this block runs inside the request built by oa.util().block. Its
            // result, the query paired with the geometry, is destructured by the next chain step.
            val meta = data.getMeta()
            val category = data.getCategory()

            // All path coordinates are joined into one line and then simplified with tolerance
            // 5.0. This keeps the geometry sent to loadWayAttributes small.
            val apiLocations = tourPath.asGeoJson().joinedCoordinates()
            val simplified = GeoJsonSimplification.simplify(apiLocations, 5.0, false)

            // Enclose the simplified line-string in a feature collection.
            val lineString = LineString.builder().coordinates(simplified).build()
            // The simplified line is wrapped as the only feature of a collection, because
            // loadWayAttributes takes a GeoJson.
            val featureCollection = GeoJsonFeatureCollection.builder()
                .features(listOf(lineString.asFeature()))
                .build()

            // Either the engine or the routing meta may be absent. Then routingEngine is null and
            // the OSM-only branch is taken.
            val routingEngine = tourPath.meta?.routing?.engine
            // Zendelix-routed paths may draw on the OAC, IGN, Swisstopo and OSM sources; any
            // other or unknown engine uses OSM alone.
            val sources = if (routingEngine == RoutingEngine.ZENDELIX) {
                setOf(
                    RoutingModule.RoutingSource.OAC,
                    RoutingModule.RoutingSource.IGN,
                    RoutingModule.RoutingSource.SWISSTOPO,
                    RoutingModule.RoutingSource.OSM
                )
            } else {
                setOf(RoutingModule.RoutingSource.OSM)
            }

            // Give some values a default in case they are null
            val startTime = (data as? Track)?.times?.startTime ?: meta.timestamp?.createdAt
            // Unlike navigationQuantityFormat, this query maps every unit system other than
            // IMPERIAL, DEFAULT included, to METRIC.
            val units = FormatterFactory.createWithUnits(oa.context).resolvedDistanceUnits()

            // The minimal duration is preferred over the moving one. The category name comes from
            // the routing meta, else from the category icon name. The timestamp and timezone are
            // sent only when addTimeToTitle is true. The timestamp is startTime parsed to
            // milliseconds and divided down to whole seconds; the timezone is the device default
            // zone id.
            val query = WayAttributesQuery.builder()
                .addDescriptions(addDescriptions)
                .ascent(metrics.elevation?.ascent)
                .categoryName(tourPath.meta?.routing?.categoryName ?: category?.icon?.name)
                .quantityFormat(if (units == UnitSystem.IMPERIAL) QuantityFormat.IMPERIAL else QuantityFormat.METRIC)
                .fallbackLanguageCode(fallbackLanguage(oa.context))
                .duration(metrics.duration?.minimal?.toInt() ?: metrics.duration?.moving?.toInt())
                .timestamp(
                    if (addTimeToTitle) TimeUnit.MILLISECONDS.toSeconds(
                        FormatterFactory.createWithUnits(oa.context)
                            .createDateFormatter()
                            .parseDateWithZone(startTime.orEmpty())
                            .millis
                    ).toString() else null
                )
                .timezone(if (addTimeToTitle) Calendar.getInstance().timeZone.id else null)
                .sources(sources)
                .build()

            // The pair is typed loosely across the chain, so the next step casts both parts back
            // to their types.
            query to featureCollection
        }.chain { (query, featureCollection) ->
            oa.navigation().loadWayAttributes(featureCollection as GeoJson, query as WayAttributesQuery)

        }.chain { wayAttributes ->
            // Updated descriptions are inserted into existing descriptions.
            // Additionally it will insert missing values instead of overwriting existing
            oa.util().block {
                val texts = data.getTexts()
                val sharedMapper = ObjectMappers.getSharedMapper()
                val mergedTexts: Texts?

                mergedTexts = if (wayAttributes.getTexts() != null) {
                    // When the server returns texts but descriptions were not requested,
                    // mergedTexts is null. The builder below then keeps the item's own texts.
                    if (!addDescriptions) {
                        null
                    } else {
                        // Converted to ObjectNode for (de)serialization; ignoring entries with blank texts
                        val newUnmappedTextsObject = sharedMapper
                            .convertValue(wayAttributes.getTexts(), ObjectNode::class.java)
                        // textValue() is null for any non-text node, so numbers and objects are
                        // dropped along with null or blank strings.
                        newUnmappedTextsObject?.removeAll { node: JsonNode -> node.textValue().isNullOrBlank() }

                        // The existing texts as ObjectNode
                        val textsObject = sharedMapper
                            .convertValue(texts ?: Texts.builder().build(), ObjectNode::class.java)

                        // Keep existing values unless the update is forced
                        if (!forceUpdate && newUnmappedTextsObject != null) {
                            // Removing every field name the item already has leaves only new keys.
                            // setAll then adds missing texts without overwriting existing ones.
                            // When forceUpdate is true, matching keys are overwritten instead.
                            newUnmappedTextsObject.remove(textsObject.fieldNames().asSequence().toList())
                        }


                        // Update any existing values with the new ones
                        textsObject.setAll<JsonNode>(newUnmappedTextsObject)
                        // The merged JSON object is mapped back into a Texts instance through the
                        // shared mapper.
                        sharedMapper.convertValue(textsObject, Texts::class.java)
                    }
                } else {
                    // Without server texts, the item's own texts are kept unchanged.
                    data.getTexts()
                }

                // Only a Tour takes over the way-attribute properties and labels; a Track keeps
                // its own. In both cases the title is replaced by the way-attribute title.
                val updateData = if (data is Tour) {
                    data.newBuilder()
                        .properties(data.getProperties() + wayAttributes.getProperties())
                        .labels(data.getLabels() + wayAttributes.getLabels())
                } else {
                    data.newBuilder()
                }

                // GET title and description's introduction part from extra data
                updateData
                    .title(wayAttributes.getTitle())
                    .texts(mergedTexts ?: data.getTexts())
                    .build()
            }
        }
    }

    /**
     * The value returned depends on the navigation sign.
     *
     * @return a drawable resource, or 0 for an unknown sign.
     */
    @JvmStatic
    fun drawableForSign(sign: Sign?): Int {
        // alternateCode wins over code when both are set. A null sign or an unlisted code falls to
        // else and returns 0, so callers must check for 0 before loading a drawable.
        return when (sign?.alternateCode ?: sign?.code) {
            Sign.Code.BRIDGE -> R.drawable.ic_sign_bridge
            Sign.Code.FERRY -> R.drawable.ic_sign_ferry
            Sign.Code.FOLLOW -> R.drawable.ic_sign_up
            Sign.Code.FOLLOW_KEEP_LEFT -> R.drawable.ic_sign_follow_keep_left
            Sign.Code.FOLLOW_KEEP_RIGHT -> R.drawable.ic_sign_follow_keep_right
            Sign.Code.KEEP_LEFT -> R.drawable.ic_sign_keep_left
            Sign.Code.KEEP_RIGHT -> R.drawable.ic_sign_keep_right
            Sign.Code.LEFT_135 -> R.drawable.ic_sign_135_left
            Sign.Code.LEFT_45 -> R.drawable.ic_sign_45_left
            Sign.Code.LEFT_90 -> R.drawable.ic_sign_90_left
            Sign.Code.RIGHT_135 -> R.drawable.ic_sign_135_right
            Sign.Code.RIGHT_45 -> R.drawable.ic_sign_45_right
            Sign.Code.RIGHT_90 -> R.drawable.ic_sign_90_right
            // Entering, passing and leaving a roundabout all share the entry icon, and
            // shouldFlipSign never mirrors it.
            Sign.Code.ROUNDABOUT_IN,
            Sign.Code.ROUNDABOUT_ENTER,
            Sign.Code.ROUNDABOUT_EXIT,
            -> R.drawable.ic_sign_roundabout_enter
            // Left roundabout exits reuse the same exit-count icons as the right ones. For
            // example, ROUNDABOUT_LEFT_135 gives ic_sign_roundabout_2_exit, and shouldFlipSign
            // returns true so the icon is mirrored.
            Sign.Code.ROUNDABOUT_LEFT_45,
            Sign.Code.ROUNDABOUT_LEFT_90,
            -> R.drawable.ic_sign_roundabout_1_exit
            Sign.Code.ROUNDABOUT_LEFT_135,
            -> R.drawable.ic_sign_roundabout_2_exit
            Sign.Code.ROUNDABOUT_LEFT_180,
            -> R.drawable.ic_sign_roundabout_3_exit
            Sign.Code.ROUNDABOUT_LEFT_225,
            -> R.drawable.ic_sign_roundabout_4_exit
            Sign.Code.ROUNDABOUT_LEFT_270,
            Sign.Code.ROUNDABOUT_LEFT_315,
            -> R.drawable.ic_sign_roundabout_5_exit
            // Right exits use the icons unmirrored. 45 and 90 degrees share the first-exit icon,
            // and 270 and 315 share the fifth.
            Sign.Code.ROUNDABOUT_RIGHT_45,
            Sign.Code.ROUNDABOUT_RIGHT_90,
            -> R.drawable.ic_sign_roundabout_1_exit
            Sign.Code.ROUNDABOUT_RIGHT_135,
            -> R.drawable.ic_sign_roundabout_2_exit
            Sign.Code.ROUNDABOUT_RIGHT_180,
            -> R.drawable.ic_sign_roundabout_3_exit
            Sign.Code.ROUNDABOUT_RIGHT_225,
            -> R.drawable.ic_sign_roundabout_4_exit
            Sign.Code.ROUNDABOUT_RIGHT_270,
            Sign.Code.ROUNDABOUT_RIGHT_315,
            -> R.drawable.ic_sign_roundabout_5_exit
            Sign.Code.STRAIGHT_AHEAD -> R.drawable.ic_sign_up
            Sign.Code.TUNNEL -> R.drawable.ic_sign_tunnel
            Sign.Code.TURNAROUND -> R.drawable.ic_sign_turnaround
            Sign.Code.START -> R.drawable.ic_sign_start
            Sign.Code.FINISH -> R.drawable.ic_sign_finish
            Sign.Code.WAYPOINT_LEFT -> R.drawable.ic_sign_90_left
            Sign.Code.WAYPOINT_RIGHT -> R.drawable.ic_sign_90_right
            Sign.Code.WAYPOINT_UP,
            Sign.Code.WAYPOINT_FLAG,
            Sign.Code.WAYPOINT_UNKOWN,
            -> R.drawable.ic_sign_up

            Sign.Code.STREET_CROSSING -> R.drawable.ic_sign_street_crossing
            Sign.Code.VIA_FERRATA -> R.drawable.ic_sign_via_ferrata

            Sign.Code.MOUNTAINPASS -> R.drawable.ic_sign_mountain_pass
            Sign.Code.MOUNTAINPASS_AHEAD -> R.drawable.ic_sign_mountain_pass_ahead
            Sign.Code.MOUNTAINPASS_AHEAD_FIRST -> R.drawable.ic_sign_mountain_pass_ahead_first

            else -> 0
        }
    }

    /**
     * The value returned depends on the navigation sign.
     *
     * @return a string resource explaining the navigation step, or 0 for an unknown sign.
     */
    @JvmStatic
    fun stringResForSign(sign: Sign?): Int {
        // The code is resolved the same way as in drawableForSign, and 0 again stands for an
        // unknown or null sign.
        return when (sign?.alternateCode ?: sign?.code) {
            Sign.Code.BRIDGE -> R.string.turnDirectionBridgeAt
            Sign.Code.FERRY -> R.string.turnDirectionRoadTypeFerry
            Sign.Code.FOLLOW -> R.string.turnDirectionFollowAtStreet
            Sign.Code.FOLLOW_KEEP_LEFT -> R.string.turnDirectionKeepLeftAt
            Sign.Code.FOLLOW_KEEP_RIGHT -> R.string.turnDirectionKeepRightAt
            Sign.Code.KEEP_LEFT -> R.string.turnDirectionKeepLeftAt
            Sign.Code.KEEP_RIGHT -> R.string.turnDirectionKeepRightAt
            Sign.Code.LEFT_135 -> R.string.turnDirectionSharpLeftAt
            Sign.Code.LEFT_45 -> R.string.turnDirectionSlighlyLeftAt
            Sign.Code.LEFT_90 -> R.string.turnDirectionLeftAt
            Sign.Code.RIGHT_135 -> R.string.turnDirectionSharpRightAt
            Sign.Code.RIGHT_45 -> R.string.turnDirectionSlighlyRightAt
            Sign.Code.RIGHT_90 -> R.string.turnDirectionRightAt
            // Every roundabout entry and exit-angle code is spoken with one entry text. Only
            // ROUNDABOUT_EXIT has a text of its own.
            Sign.Code.ROUNDABOUT_IN,
            Sign.Code.ROUNDABOUT_LEFT_45,
            Sign.Code.ROUNDABOUT_LEFT_90,
            Sign.Code.ROUNDABOUT_LEFT_135,
            Sign.Code.ROUNDABOUT_LEFT_180,
            Sign.Code.ROUNDABOUT_LEFT_225,
            Sign.Code.ROUNDABOUT_LEFT_270,
            Sign.Code.ROUNDABOUT_LEFT_315,
            Sign.Code.ROUNDABOUT_RIGHT_45,
            Sign.Code.ROUNDABOUT_RIGHT_90,
            Sign.Code.ROUNDABOUT_RIGHT_135,
            Sign.Code.ROUNDABOUT_RIGHT_180,
            Sign.Code.ROUNDABOUT_RIGHT_225,
            Sign.Code.ROUNDABOUT_RIGHT_270,
            Sign.Code.ROUNDABOUT_RIGHT_315,
            Sign.Code.ROUNDABOUT_ENTER,
            -> R.string.turnDirectionRoundaboutAtEnter
            // ROUNDABOUT_EXIT shares its icon with the entry codes but gets a separate text.
            Sign.Code.ROUNDABOUT_EXIT -> R.string.turnDirectionRoundaboutAtExit

            Sign.Code.STRAIGHT_AHEAD -> R.string.turnDirectionStraightAheadAt
            Sign.Code.TUNNEL -> R.string.turnDirectionTunnelAt
            Sign.Code.TURNAROUND -> R.string.turnDirectionTurnaroundAt
            Sign.Code.START -> R.string.start
            Sign.Code.FINISH -> R.string.nav_reached_destination
            Sign.Code.WAYPOINT_LEFT -> R.string.turnDirectionLeftAt
            Sign.Code.WAYPOINT_RIGHT -> R.string.turnDirectionRightAt
            Sign.Code.WAYPOINT_UP -> R.string.turnDirectionStraightAheadAt
            Sign.Code.WAYPOINT_FLAG -> R.string.turnDirectionStraightAheadAt
            Sign.Code.WAYPOINT_UNKOWN -> R.string.turnDirectionStraightAheadAt

            Sign.Code.STREET_CROSSING -> R.string.turnDirectionStraightAheadAt
            Sign.Code.VIA_FERRATA -> R.string.turnDirectionRoadTypeViaFerrata

            Sign.Code.MOUNTAINPASS -> R.string.turnDirectionMountainPassAt
            Sign.Code.MOUNTAINPASS_AHEAD -> R.string.mountainPassAheadWithAt
            Sign.Code.MOUNTAINPASS_AHEAD_FIRST -> R.string.turnDirectionMountainPassAheadFirstAt

            else -> 0
        }
    }

    /**
     * The value returned depends on the navigation sign.
     *
     * @return true, if the given sign should be mirrored
     */
    fun shouldFlipSign(sign: Sign?): Boolean {
        // Only the seven left roundabout codes return true; they pair with the shared exit icons
        // chosen in drawableForSign.
        return when (sign?.alternateCode ?: sign?.code) {
            Sign.Code.ROUNDABOUT_LEFT_45,
            Sign.Code.ROUNDABOUT_LEFT_90,
            Sign.Code.ROUNDABOUT_LEFT_135,
            Sign.Code.ROUNDABOUT_LEFT_180,
            Sign.Code.ROUNDABOUT_LEFT_225,
            Sign.Code.ROUNDABOUT_LEFT_270,
            Sign.Code.ROUNDABOUT_LEFT_315,
            -> true

            else -> false
        }
    }

    // region Crossings

    @JvmStatic
    fun containsCrossingFeatures(geoJson: GeoJson): Boolean {
        // Only a feature collection can hold crossings; a single feature or geometry returns
        // false.
        if (geoJson.getType() != GeoJson.Type.FEATURE_COLLECTION) {
            return false
        }

        // A null feature list gives null from any, which compares unequal to true, so the result
        // is false.
        val featureCollection = geoJson as? GeoJsonFeatureCollection ?: return false
        return featureCollection.getFeatures()?.any(::isCrossingFeature) == true
    }

    /**
     * Returns true when the feature is a crossing matching the optional channel and sign code.
     */
    @JvmStatic
    @JvmOverloads
    fun isCrossingFeature(
        feature: GeoJsonFeature,
        channel: OutputChannel? = null,
        signCode: Sign.Code? = null,
    ): Boolean {
        // path() yields a missing node instead of null for absent keys, and asText("") then gives
        // the empty default. A feature without a type is therefore not a crossing.
        val type = feature.getProperties()?.path("type")?.asText("")
        if (type == "crossing") {
            if (channel != null) {
                // If announcement or outputChannels is absent, the missing node has no elements.
                // The contains test then fails and the feature is rejected whenever a channel was
                // asked for.
                val channels = feature.getProperties().path("announcement").path("outputChannels")
                if (!channels.contains(
                        JsonNodeFactory.instance.textNode(channel.mRawValue)
                    )
                ) {
                    return false
                }
            }
            if (signCode != null) {
                // The sign code is compared as text against the raw value of the requested code. A
                // missing code becomes the default and does not match.
                val sign = feature.getProperties()?.path("announcement")?.path("sign")?.path("code")?.asText("")
                if (sign != signCode.mRawValue) {
                    return false
                }
            }
            return true
        }
        return false
    }

    // endregion

    @JvmStatic
    fun navigationQuantityFormat(context: Context): QuantityFormat? {
        // DEFAULT yields null, so callers get no explicit quantity format rather than a metric
        // one.
        return when (FormatterFactory.createWithUnits(context).resolvedDistanceUnits()) {
            UnitSystem.METRIC -> QuantityFormat.METRIC
            UnitSystem.IMPERIAL -> QuantityFormat.IMPERIAL
            UnitSystem.DEFAULT -> null
        }
    }

    // region Utils

    @JvmStatic
    fun fallbackLanguage(context: Context): String {
        // The first entry of the supported map languages array is used as a locale tag. The array
        // must have at least one entry, since first() throws on an empty one.
        val mapLanguages = context.resources.getStringArray(R.array.shared__settings__supported_map_languages)
        val mapLanguage = mapLanguages.first()
        return BaseApi.getLanguageFromLocale(Locale(mapLanguage))
    }

    @JvmStatic
    @JvmOverloads
    fun formatDistance(formatter: FormatterFactory, distance: Float, precision: Double = precisionFor(distance.toDouble())): String {
        // The Float overload widens the value and delegates. Its default precision is already
        // computed from the same distance.
        return formatDistance(formatter, distance.toDouble(), precision)
    }

    @JvmStatic
    @JvmOverloads
    fun formatDistance(formatter: FormatterFactory, distance: Double, precision: Double = precisionFor(distance)): String {
        // Worked example with the default precision: 320 maps to precision 50.0, 180 to 10.0, and
        // 40 to 5.0.
        return formatter.createDistanceFormatter().formatDistanceWithPrecision(
            distance,
            precision,
        )
    }

    @JvmStatic
    @JvmOverloads
    fun formatTextWithDistanceValue(
        formatter: FormatterFactory,
        text: String?,
        distance: Double?,
        precision: Double = precisionFor(distance),
    ): String? {
        // A null text or a null distance leaves the text as it is, so callers can pass optional
        // values through.
        if (text == null || distance == null) {
            return text
        }

        // Only texts containing the {value} placeholder are changed. Every occurrence is replaced
        // with the same formatted distance.
        return if (text.contains("{value}")) {
            // The flexed German distance form is requested only when the formatter locale's
            // language is German and the text contains "in {value}". For example, "in {value}
            // links" in a German locale gets the rule, while "{value} links" does not.
            val formatOptions: List<FormatOptions> =
                if (formatter.getLocale().language == Locale.GERMANY.language && text.contains("in {value}")) {
                    listOf(FormatOptions.FLEXED_FORM_FOR_DISTANCES_IN_GERMAN)
                } else {
                    emptyList()
                }

            text.replace(
                "{value}",
                formatter.createDistanceFormatter()
                    .formatWithRules(
                        distance,
                        OutputFormat.ACCESSIBILITY_LABEL,
                        precision,
                        formatOptions,
                    )
            )
        } else {
            text
        }
    }

    /**
     * Thresholds are inclusive. 250 gives 50.0, 249.9 and 100 give 10.0, 99 gives 5.0, and a null
     * distance gives the medium step 10.0.
     */
    private fun precisionFor(distance: Double?): Double {
        return when {
            distance == null -> MEDIUM_DISTANCE_PRECISION
            distance >= 250 -> LONG_DISTANCE_PRECISION
            distance >= 100 -> MEDIUM_DISTANCE_PRECISION
            else -> SHORT_DISTANCE_PRECISION
        }
    }

    /**
     * Texts sent with the route under meta.texts take priority, keyed by each key's rawValue. A
     * missing map, a missing key or a non-string value falls back to the matching local resource.
     */
    @JvmStatic
    fun getMetaText(
        context: Context,
        featureCollection: GeoJsonFeatureCollection,
        metaTextKey: MetaTextKey,
    ): String {
        val metaTexts = (featureCollection["meta"] as? Map<*, *>)?.get("texts") as? Map<*, *>
        return when (metaTextKey) {
            MetaTextKey.CLAUSE_LINKAGE -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.clauseLinkage)

            MetaTextKey.BESIDE_THE_TRACK -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.besideTheTrack)

            MetaTextKey.FAR_OFF_THE_TRACK -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.farOffTheTrack)

            MetaTextKey.BACK_ON_THE_TRACK -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.backOnTheTrack)

            // The fallback for a wrong direction is always the walking variant of the text.
            MetaTextKey.WRONG_DIRECTION -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.wrongDirectionWalking)

            MetaTextKey.TRACK_IS_BEHIND -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.trackIsBehind)

            MetaTextKey.TRACK_IS_IN_FRONT -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.trackIsInFront)

            MetaTextKey.TRACK_IS_LEFT -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.trackIsLeft)

            MetaTextKey.TRACK_IS_RIGHT -> metaTexts?.get(metaTextKey.rawValue) as? String
                ?: context.getString(R.string.trackIsRight)
        }
    }

    /**
     * Reads settings.speed from the route collection. The result is null when settings or speed is
     * missing.
     */
    @JvmStatic
    fun getDefaultSpeed(featureCollection: GeoJsonFeatureCollection): Double? {
        val settings = featureCollection["settings"] as? Map<Any, Any>
        // Only a value deserialized as Double is accepted; a speed stored as another number type
        // yields null.
        val speed = settings?.get("speed") as? Double
        return speed?.let { UnitFactory.speed().metersPerSecond(it) }
    }

    // endregion

    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun sendDebugReport(
        context: Context,
        routeCourse: RouteCourse,
        screenshot: Bitmap? = null,
        callback: ResultListener<List<File>>,
    ) {
        // Reports go to a logs folder under the app's external files directory. If that folder is
        // missing and cannot be created, the callback gets an empty list and nothing is written.
        val logDir = File(context.getExternalFilesDir(null), "logs")
        if (!logDir.exists() && !logDir.mkdirs()) {
            callback.onResult(emptyList())
            return
        }

        // One timestamp names both the JSON log and the screenshot, so the two files of a report
        // can be paired.
        val timestamp = System.currentTimeMillis()

        // The JSON log file named with that timestamp, written below.
        val logfile = File(logDir, "route_course_log_${timestamp}.json")

        // The stream is opened before serialization. Any exception before close propagates to the
        // caller as declared by @Throws.
        val writer = OutputStreamWriter(FileOutputStream(logfile), Charsets.UTF_8).buffered()

        // Limit the route section to two features before and after the matched one
        // to keep the log size manageable
        val sharedMapper = ObjectMappers.getSharedMapper()
        val json =
            sharedMapper.convertValue(routeCourse, ObjectNode::class.java)
        // Without a matched feature index, no routeSection is added and only the serialized course
        // is written.
        val featureIndex = routeCourse.locationMatch.featureIndex
        if (featureIndex != null) {
            val largeRoute = routeCourse.route
            // The section covers up to two features before and two after the match, with an
            // exclusive end clamped to the list size. For example, index 1 in 10 features gives
            // sublist 0 to 4, and index 8 gives 6 to 10.
            val startIndex = max(0, featureIndex - 2)
            val endIndex = min(featureIndex + 3, largeRoute.getFeatures().size)

            json.putPOJO(
                "routeSection",
                GeoJsonFeatureCollection.builder()
                    .features(
                        largeRoute.getFeatures().subList(startIndex, endIndex)
                    )
                    .build()
            )
        }

        // Move the "huge" route data at the end of the object
        val routeNode = json.path("route") as ObjectNode
        // The route must serialize to a JSON object, because path() on a missing key returns a
        // node the cast to ObjectNode rejects.
        val inputRoute = routeNode.remove("inputRoute")
        val inputSources = routeNode.remove("inputSources")
        val inputProfile = routeNode.remove("inputProfile")
        val inputSpeed = routeNode.remove("inputSpeed")

        // ObjectNode keeps insertion order. Re-adding these fields at the top level therefore
        // places them after everything else in the written log.
        json.set<ObjectNode>("inputRoute", inputRoute)
        json.set<ObjectNode>("inputSources", inputSources)
        json.set<ObjectNode>("inputProfile", inputProfile)
        json.set<ObjectNode>("inputSpeed", inputSpeed)

        // copy() gives a separate mapper, so enabling indentation here leaves the shared mapper's
        // settings unchanged for other callers.
        writer.write(
            sharedMapper.copy()
                .enable(SerializationFeature.INDENT_OUTPUT)
                .writeValueAsString(json)
        )
        writer.flush()
        // Closing the buffered writer also closes the underlying file stream.
        writer.close()

        val output = mutableListOf<File>()
        output.add(logfile)

        screenshot?.let { bitmap ->
            val screenshotfile = File(logDir, "route_course_map_${timestamp}.png")
            // The PNG shares the log's timestamp and is added to the result after the JSON file.
            val outputStream = FileOutputStream(screenshotfile)
            // The bitmap is written as PNG to match the file name; the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            output.add(screenshotfile)
        }

        // The callback runs on the calling thread. It gets the log file, followed by the
        // screenshot when one was given.
        callback.onResult(output)
    }

}
