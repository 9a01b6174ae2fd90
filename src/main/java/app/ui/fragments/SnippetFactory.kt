/*
 * Builds display snippets (OoiSnippet) from beacon messages, crossings, map positions, search
 * suggestions, offline maps, route segments and waypoints. Each method reads its source object and
 * fills an OtherSnippet builder with a type, id, title, point and a type-specific data payload,
 * sometimes adding meta, category, bbox or region. There is no shared state: ids come from the
 * source object, from a list index or from a fresh random UUID. Text that depends on the user's
 * language is read from Android string resources through the passed Context.
 */
package app.ui.fragments

import android.content.Context
import androidx.annotation.StringRes
import app.coordinates.CoordinatesHelper
import app.extensions.*
import app.routing.split.SegmentSplitter
import app.duration.ResourceTextBuilder
import util.formatOoiAddress
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.gozo.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.pelvanix.PelvaNix
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.TimestampUtils
import geo2.GeoPoint
import java.util.UUID

/**
 * Helper to create [OoiSnippet]s.
 */
object SnippetFactory {

    /**
     * Creates a snippet for a [PelvaNix].
     */
    @JvmStatic
    fun pelvaNixSnippet(pelvaNix: PelvaNix): OoiSnippet {
        // A missing buddy gives an empty title rather than null. A message without a date falls
        // back to the current timestamp, and that single value is used as the created, changed and
        // modified time.
        val buddyTitle = pelvaNix.message.buddy?.title ?: ""
        val messageDate = pelvaNix.message.messageDateTime ?: TimestampUtils.iso8601Timestamp()

        return OtherSnippet
            .builder(OtherSnippetData.Type.BUDDY_BEACON)
            .title(buddyTitle)
            .id(pelvaNix.id)
            .data(PelvaNixSnippetData.builder().pelvaNix(pelvaNix).build())
            .point(pelvaNix.message.point)
            .primaryImage(pelvaNix.message.buddy?.primaryImage)
            .meta(
                Meta.builder()
                    .timestamp(
                        Timestamp.builder()
                            .createdAt(messageDate)
                            .changedByClientAt(messageDate)
                            .lastModifiedAt(messageDate)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Creates a snippet for a crossing.
     */
    @JvmStatic
    fun crossingSnippet(context: Context, id: String, feature: GeoJsonFeature): OoiSnippet {
        // Null properties leave crossing null, so the point then comes from the feature itself,
        // and the sign lookup gets a null sign.
        val crossing = if (feature.properties != null) {
            ObjectMappers.getSharedValidatingMapper().convertValue(feature.properties, Crossing::class.java)
        } else null

        val point = crossing?.announcement?.point ?: feature.point
        val sign = crossing?.announcement?.sign

        // A result of 0 means no string exists for this sign, so the generic short start text is
        // shown as the title instead.
        @StringRes var startSignRes = NavigationUtils.stringResForSign(sign)
        if (startSignRes == 0) startSignRes = R.string.nav_start_short

        // Teaser text: only "atCrossing" if there is no "afterCrossing" or the sign is a mountain pass,
        // "atCrossing" and "afterCrossing" joined if there are both, otherwise the coordinates of the point.

        val title = context.getString(startSignRes).replaceFirstChar { it.titlecase() }

        // For example, a mountain-pass sign with both texts yields only atCrossing. A normal sign
        // with both texts yields the two joined by the linkage resource. A crossing with only
        // afterCrossing, or with no crossing data, falls through to the point's coordinates.
        @Suppress("IfThenToElvis")
        val combinedText: String? = if (crossing?.announcement?.speech?.atCrossing != null &&
            (crossing.announcement?.speech?.afterCrossing == null || Sign.Code.MOUNTAINPASS_CODES.contains(crossing.announcement.sign.code))
        ) {
            crossing.announcement?.speech?.atCrossing
        } else if (crossing?.announcement?.speech?.atCrossing != null && crossing.announcement?.speech?.afterCrossing != null) {
            ResourceTextBuilder.createWithResource(context, R.string.nav_clause_linkage_full)
                .withFirst(crossing.announcement?.speech?.atCrossing ?: "")
                .withSecond(crossing.announcement?.speech?.afterCrossing ?: "")
                .getText()
        } else {
            // Reaching this branch requires a point from the announcement or the feature; a null
            // point here throws.
            point!!.toCoordinatesItems(context).joinCoordinatesItems(context, "<br>")
        }

        // The same id is used for the snippet and its category, so callers can match the two.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(id)
            .point(point)
            .title(title)
            .teaserText(combinedText)
            .data(CrossingSnippetData.builder().crossing(crossing).build())
            .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(TimestampUtils.iso8601Timestamp(true)).build()).build())
            .category(Category.builder().id(id).ooiType(OoiType.OTHER).build())
            .build()
    }

    /**
     * Creates snippets for a list of crossing GeoJSON features, using [crossingSnippet].
     */
    @JvmStatic
    fun crossingSnippets(context: Context, crossingFeatures: List<GeoJsonFeature>): List<OoiSnippet> {
        // Ids come from list position, for example "crossing_0" and "crossing_1" for two features.
        // Reordering the input changes which feature gets which id, and two separate calls reuse
        // the same ids.
        val snippets = mutableListOf<OoiSnippet>()
        crossingFeatures.forEachIndexed { index, feature -> snippets.add(crossingSnippet(context, "crossing_$index", feature)) }
        return snippets
    }

    /**
     * Creates a snippet for a generic map position.
     */
    @JvmStatic
    fun locationSnippet(context: Context, location: ApiLocation): OoiSnippet {
        // Uses the builder's defaults: no address, not the own position, coordinate items derived
        // from the location, and no extra items injected.
        return buildLocationSnippet(context, location)
    }

    /**
     * Creates a snippet for a generic map position including an (optional) address.
     */
    @JvmStatic
    fun locationSnippetWithAddress(
        context: Context,
        location: ApiLocation,
        osmAddress: GeoPoint?,
        isCurrentPosition: Boolean,
        coordinateItems: List<CoordinatesItem>?
    ): OoiSnippet = buildLocationSnippet(context, location, osmAddress, isCurrentPosition, coordinateItems)

    /**
     * Creates a snippet for a generic map position including an (optional) address.
     */
    @JvmStatic
    fun buildLocationSnippet(
        context: Context,
        location: ApiLocation,
        address: GeoPoint? = null,
        isOwnPosition: Boolean = false,
        coordinateItems: List<CoordinatesItem>? = null,
        injectExtraCoordinatesItems: Boolean = false
    ): OoiSnippet {
        // The address title wins over the formatted address. If both are missing or empty, the
        // localized manual-waypoint label is used.
        val title: String? = address?.title
            ?: address?.formatOoiAddress(", ", false, true)
        val snippetTitle: String = if (title.isNullOrEmpty()) {
            context.getString(R.string.manually_waypoint)
        } else {
            title
        }
        // Take the altitude from the address if the location has none
        val snippetLocation: ApiLocation = if (!location.hasAltitude() && (location.hasAltitude() || address?.hasAltitude() == true)) {
            val newAltitude = if (location.hasAltitude()) {
                location.altitude
            } else {
                address?.altitude
            }
            location.newBuilder()
                .altitude(newAltitude ?: Double.NaN)
                .build()
        } else {
            location
        }

        // Caller-supplied items take priority. Otherwise items are derived from the original
        // location, not from the altitude-adjusted one.
        var snippetCoordinateItems: List<CoordinatesItem>? = coordinateItems ?: location.toCoordinatesItems(context)

        if (injectExtraCoordinatesItems) {
            // Passes the current items and the adjusted location, so an altitude taken from the
            // address can appear among the extra items; null entries are dropped.
            snippetCoordinateItems = CoordinatesHelper
                .buildCoordinateItems(context, snippetCoordinateItems, snippetLocation).filterNotNull()
        }

        // A new random id on every call means two snippets for the same position never share an
        // id. The category reuses it below.
        val locationId = UUID.randomUUID().toString()

        // The teaser is the coordinate items joined with HTML line breaks; null items produce the
        // text for an empty list.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(locationId)
            .point(snippetLocation)
            .title(snippetTitle)
            .teaserText(snippetCoordinateItems.orEmpty().joinCoordinatesItems(context, "<br>"))
            .data(
                LocationSnippetData
                    .builder()
                    .address(address?.toApiLocationAddress())
                    .isOwnPosition(isOwnPosition)
                    .coordinateItems(snippetCoordinateItems)
                    .build()
            )
            .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(TimestampUtils.iso8601Timestamp(true)).build()).build())
            .category(Category.builder().id(locationId).ooiType(OoiType.OTHER).build())
            .build()
    }

    /**
     * Creates a snippet for a coordinate suggestion.
     */
    @JvmStatic
    fun coordinateSuggestionSnippet(coordinateSuggestion: CoordinateSuggestion): OoiSnippet {
        // The suggestion title is used both as the snippet title and as the address title in the
        // location data. The id is random per call.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(coordinateSuggestion.point)
            .bbox(coordinateSuggestion.bbox)
            .title(coordinateSuggestion.title) // TODO: Do we have something better?
            .data(
                LocationSnippetData.builder()
                    .address(Address.builder().withTitle(coordinateSuggestion.title).build())
                    .build()
            )
            .build()
    }

    /**
     * Creates a snippet for a location suggestion.
     */
    @JvmStatic
    fun locationSuggestionSnippet(locationSuggestion: LocationSuggestion): OoiSnippet {
        // Unlike the coordinate variant, this sets no data payload, meta or category, only id,
        // point, bbox and title.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(locationSuggestion.point)
            .bbox(locationSuggestion.bbox)
            .title(locationSuggestion.title) // TODO: Do we have something better?
            .build()
    }

    /**
     * Creates a snippet for an ooi suggestion.
     */
    @JvmStatic
    fun ooiSuggestionSnippet(ooiSuggestion: OoiSuggestion): OoiSnippet {
        // Keeps the suggestion's own id instead of generating one, so repeated calls for the same
        // suggestion give the same snippet id.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(ooiSuggestion.id)
            .point(ooiSuggestion.point)
            .bbox(ooiSuggestion.bbox)
            .title(ooiSuggestion.title) // TODO: Do we have something better?
            .build()
    }

    /**
     * Creates a snippet for an [OfflineMap].
     */
    @JvmStatic
    fun offlineMapSnippet(context: Context, offlineMap: OfflineMap, localOfflineRegionData: Pair<OfflineRegion, Set<String>>?): OoiSnippet? {
        // The formatter is built with the user's unit settings and turns the modification
        // timestamp into the teaser text.
        val dateFormater: DateFormatter = FormatterFactory.createWithUnits(context).createDateFormatter()
        // Each bounding box adds its north-east and south-west corners, so two boxes give four
        // points. A null result from the builder makes the whole method return null, and no
        // snippet is made.
        val newBBox = BoundingBox.builder().points(offlineMap.boundingBoxes.map { listOf(it.northEast, it.southWest) }.flatten()).build() ?: return null

        // The teaser stays null when the map has no meta, timestamp or modification date, or when
        // parsing yields null.
        return OtherSnippet.builder(OtherSnippetData.Type.OFFLINE_MAP)
            .title(offlineMap.title)
            .teaserText(
                offlineMap.meta?.timestamp?.lastModifiedAt?.let { dateFormater.parseDateWithZone(it) }?.formatWithFlags(
                    // date and time format flags
                    131093
                )
            )
            .id(offlineMap.id)
            .data(
                OfflineMapSnippetData
                    .builder()
                    .offlineMap(offlineMap)
                    .localOfflineMapId(localOfflineRegionData?.first?.id?.toString())
                    .localOfflineMapSourcesRegularExpressions(localOfflineRegionData?.second)
                    .build()
            )
            .point(newBBox.center)
            .meta(offlineMap.meta)
            .bbox(newBBox)
            .build()
    }

    /**
     * Creates a snippet for a [SegmentSplitter].
     */
    @JvmStatic
    fun segmentPointSnippet(context: Context, segmentPointMapping: SegmentSplitter): OoiSnippet {
        // The snippet sits at the nearest point that the splitter found on the segment, and its
        // coordinate string is the title.
        val location = segmentPointMapping.nearestPoint()

        // exists is true only when that point is a segment endpoint. The id is random per call.
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT_POINT)
            .id(UUID.randomUUID().toString())
            .title(location.toCoordinateString(context))
            .point(location)
            .data(
                SegmentPointSnippetData.builder()
                    .segmentId(segmentPointMapping.segment.id)
                    .segmentInputType(segmentPointMapping.segment.meta?.inputType)
                    .tolerance(segmentPointMapping.tolerance)
                    .exists(segmentPointMapping.isAtEndpoint())
                    .build()
            )
            .build()
    }

    /**
     * Creates a snippet for a [Segment].
     */
    @JvmStatic
    fun segmentSnippet(context: Context, index: Int, segment: Segment): OoiSnippet? {
        // A segment without a point produces no snippet, and callers get null.
        val segmentPoint = segment.point ?: return null

        // The address is formatted once here and may be moved to the title or replaced by
        // coordinates below.
        val segmentOsmAddress = segment.meta?.address
        var segmentTitle = segment.meta?.title
        var addressString: String? = segmentOsmAddress?.formatAddress(", ", false, true)

        // Without a title the address becomes the title
        if (segmentOsmAddress != null && segmentTitle == null) {
            // The address now serves as title, so it is cleared to avoid showing it twice. The
            // next step then fills the teaser with coordinates.
            segmentTitle = addressString
            addressString = null
        }

        // Examples: title "Hut" with an address keeps both. An address alone becomes the title,
        // with coordinates as teaser. Neither, or an empty title, gives coordinates as title and
        // an empty teaser.
        if (segmentTitle.isNullOrEmpty()) {
            segmentTitle = segmentPoint.toCoordinateString(context)
            addressString = ""
        } else {
            if (addressString == null) {
                addressString = segmentPoint.toCoordinateString(context)
            }
        }

        // The category title is always the localized manual-waypoint label, whatever the segment's
        // own title is.
        val category = Category.builder()
            .id(segment.id)
            .ooiType(OoiType.OTHER)
            // TODO: See how to best deal with unnamed category titles.
            .title(context.resources.getString(R.string.manually_waypoint))
            .build()

        // The segment id is reused as snippet, category and region id. The region title is the
        // county, else the state, else the town, and null without an address.
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT)
            .id(segment.id)
            .title(segmentTitle)
            .category(category)
            .primaryRegion(
                RelatedRegion.builder()
                    .id(segment.id)
                    .type(RelatedRegion.Type.CUSTOMAREA)
                    .title(segmentOsmAddress?.let { it.getCounty() ?: it.getState() } ?: segmentOsmAddress?.town)
                    .build()
            )
            .teaserText(segment.meta?.waypointDescription ?: addressString)
            .point(segmentPoint)
            .data(
                SegmentSnippetData.builder()
                    .index(index)
                    .segmentId(segment.id)
                    .segmentInputType(segment.meta?.inputType)
                    .waypointTitle(segmentTitle)
                    .waypointDescription(segment.meta?.waypointDescription)
                    .waypointIconName(segment.meta?.waypointIcon)
                    .build()
            )
            .build()
    }

    /**
     * Create a snippet for a [Waypoint].
     */
    @JvmStatic
    fun waypointSnippet(context: Context, id: String, waypoint: Waypoint): OoiSnippet {
        // When the waypoint has no title, the point is needed to build a coordinate title; a null
        // point in that case throws.
        val point: ApiLocation? = waypoint.point

        // The caller supplies the id, which is also used for the category, so uniqueness depends
        // on the caller.
        return OtherSnippet.builder(OtherSnippetData.Type.WAYPOINT)
            .id(id)
            .title(waypoint.title ?: point!!.toCoordinateString(context))
            .teaserText(waypoint.description)
            .point(point)
            .data(
                WaypointSnippetData.builder()
                    .waypoint(waypoint)
                    .build()
            )
            .category(
                Category.builder()
                    .id(id)
                    .ooiType(OoiType.OTHER)
                    // TODO: See how to best deal with unnamed category titles.
                    .title(context.resources.getString(R.string.manually_waypoint))
                    .build()
            )
            .build()
    }

    /**
     * Builds one waypoint snippet per list entry with position-based ids such as "waypoint_0".
     * Reordering the list changes which waypoint gets which id.
     */
    @JvmStatic
    fun waypointSnippets(context: Context, waypoints: List<Waypoint>): List<OoiSnippet> {
        val snippets = mutableListOf<OoiSnippet>()
        // Uses forEachIndexed so the index in each id matches the waypoint's position in the input
        // list.
        waypoints.forEachIndexed { index, waypoint -> snippets.add(waypointSnippet(context, "waypoint_$index", waypoint)) }
        return snippets
    }
}
