/*
 * Extension functions and properties that read and convert the SDK's content objects (snippets,
 * detailed objects, feed items, tour paths, addresses) into the values screens need. Most members
 * pick a subtype from the object's type field and read one field from it. Members that use a safe
 * cast return null or false when the class does not match that type, while those using a plain
 * cast throw instead. The routing helpers rebuild a tour path segment by segment, recomputing
 * statistics for a new speed and writing the routing category and speed into the meta. Address
 * helpers store title, state and county under string keys through the builder's generic set/get.
 */
@file:JvmName("OoiExtensionsKt")

package app.extensions

import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.feed.CommentFeedItem
import com.zendelix.sdk.objects.feed.FeedItem
import com.zendelix.sdk.objects.feed.PushToFeedItem
import com.zendelix.sdk.objects.feed.SnippetFeedItem
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.ElevationProfile
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.OpenTimes
import com.zendelix.sdk.objects.ooi.PriceInfo
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.verbose.views.OoiAccessibilityView
import app.action2.OoiIdExtractor
import app.routing.split.TourStatistics
import geo2.GeoPoint
import math.MathUtils
import kotlin.math.max

/**
 * True when the report has a non-null texts value, even an empty one, or at least one danger; a
 * null report gives false.
 */
fun AvalancheReportSnippet.hasRelevantReport(): Boolean =
    report?.texts != null || report?.dangers?.isNotEmpty() == true

fun AvalancheReportSnippet.highestRiskDangerOfSnippet(): Danger? = report?.highestRiskDanger()

/**
 * Returns null when dangers is null or empty.
 */
fun Report.highestRiskDanger(): Danger? {
    // Prefer a danger that applies all day
    val allDayDanger = dangers?.firstOrNull { it.getDaytime() == Daytime.ALLDAY }
    // An all-day danger wins even if a part-day danger has higher levels; among several all-day
    // dangers the first in list order is used.
    if (allDayDanger != null) {
        return allDayDanger
    }

    // Otherwise the danger with the highest level, bottom or top
    return dangers?.maxByOrNull { max(it.dangerLevels.bottom, it.dangerLevels.top) }
}

/**
 * For challenges, the first profile badge that carries an image supplies it, and the challenge's
 * own image is used only when no badge has one; every other snippet returns its own primary image.
 */
fun OoiSnippet.displayPrimaryImage(): IdObject? {
    return if (this is ChallengeSnippet) {
        profileBadges.firstOrNull { it.primaryImage != null }?.primaryImage ?: primaryImage
    } else {
        primaryImage
    }
}

/**
 * Organizations always return true; challenges return true only if at least one profile badge has
 * an image; all other snippets return false.
 */
fun OoiSnippet.requiresAlphaChannel(): Boolean {
    return if (this is ChallengeSnippet) {
        profileBadges.firstNotNullOfOrNull { it.primaryImage } != null
    } else this is OrganizationSnippet
}

/**
 * A null videoInfo or an invalid one selects the photo credit string.
 */
fun ImageSnippet.creditPrefixResId(): Int {
    return if (videoInfo?.isValid == true) R.string.video_credit else R.string.photo_credit
}

/**
 * The type field picks the subclass; if the object is not of that class the safe cast yields null
 * rather than throwing, and every other type gives null.
 */
fun WinterSportsTrackOoiSnippet.difficulty(): DifficultyLabel? = when (type) {
    OoiType.SKI_RUN -> (this as? SkiRunSnippet)?.difficulty
    OoiType.CROSS_COUNTRY_SKI_RUN -> (this as? CrossCountrySkiRunSnippet)?.difficulty
    else -> null
}

/**
 * The snippet's title becomes the author's name, and only the id of the primary image is carried
 * over as the profile image id.
 */
fun UserSnippet.toAuthor(): Author {
    return Author.builder()
        .id(id)
        .name(title)
        .profileImageId(primaryImage?.getId())
        .labels(labels)
        .workflow(meta?.workflow)
        .build()
}

/**
 * Copies just the id, category, point, title and type; all other snippet data is dropped.
 */
fun OoiSnippet.toRelatedOoi(): RelatedOoi {
    return RelatedOoi.builder()
        .id(id)
        .category(category)
        .point(point)
        .title(title)
        .type(type)
        .build()
}

/**
 * Only tags named "fullyAccessible" or "partiallyAccessible" produce icons; any other name gives
 * an empty list. Icons are added in a fixed order, two for walking, hearing and visual impairment
 * and one for cognitive disability.
 */
fun Tag.accessibilityIcons(impairmentType: OoiAccessibilityView.ImpairmentType): List<Int> {
    val icons = ArrayList<Int>()
    when (impairmentType) {
        OoiAccessibilityView.ImpairmentType.WALKINGDISABILITY -> if (name == "fullyAccessible" || name == "partiallyAccessible") {
            icons.add(R.drawable.mobilityproblems)
            icons.add(R.drawable.wheelchairusers)
        }
        OoiAccessibilityView.ImpairmentType.HEARINGIMPAIRMENT -> if (name == "fullyAccessible" || name == "partiallyAccessible") {
            icons.add(R.drawable.hearingimpairment)
            icons.add(R.drawable.deafpeople)
        }
        OoiAccessibilityView.ImpairmentType.VISUALIMPAIRMENT -> if (name == "fullyAccessible" || name == "partiallyAccessible") {
            icons.add(R.drawable.visualimpairment)
            icons.add(R.drawable.blindpeople)
        }
        OoiAccessibilityView.ImpairmentType.COGNITIVDISABILITY -> if (name == "fullyAccessible" || name == "partiallyAccessible") {
            icons.add(R.drawable.cognitiveimpairment)
        }
    }
    return icons
}

/**
 * A segment counts as a waypoint only when its meta exists and carries a waypoint icon.
 */
val Segment.isWaypoint: Boolean
    get() = meta?.waypointIcon != null

/**
 * Matches either the segment's own id or the id of the object in its meta, returning the first
 * matching index, or -1 when nothing matches.
 */
fun TourPath.indexOfSegment(segmentOrOoiId: String): Int =
    segments.indexOfFirst { it.id == segmentOrOoiId || it.meta?.ooi?.getId() == segmentOrOoiId }

/**
 * Title, state and county are kept as untyped entries under string keys; each getter reads the
 * same key as its setter.
 */
fun Address.Builder.withTitle(title: String?): Address.Builder {
    return set("title", title)
}

/**
 * A stored value that is not a String reads back as null.
 */
fun Address.getTitle(): String? {
    return get("title") as? String
}

fun Address.Builder.withState(state: String?): Address.Builder {
    return set("state", state)
}

fun Address.getState(): String? {
    return get("state") as? String
}

fun Address.Builder.withCounty(county: String?): Address.Builder {
    return set("county", county)
}

fun Address.getCounty(): String? {
    return get("county") as? String
}

/**
 * Joins street address, zipcode with town, county, state and country with [separator],
 * skipping blank parts and trimming the others.
 */
fun Address.formatAddress(separator: String = "\n",
                          omitCountyAndState: Boolean = false,
                          omitCountry: Boolean = false): String {
    // A blank zipcode leaves the town alone; otherwise they are joined with a space, so zipcode
    // "12345" and town "Town" give "12345 Town". A blank or null town after a zipcode gives "12345".
    val zipcodeAndTown = if (zipcode.isNullOrBlank()) town else zipcode?.let { if (town.isNullOrBlank()) it else "$it $town" }

    // Blank and null parts are dropped before trimming, so a county of "  " disappears rather than
    // leaving an empty line between parts.
    return UriBuilder.joinTokens(separator, listOf(
            streetAddress,
            zipcodeAndTown,
            if (!omitCountyAndState) getCounty() else null,
            if (!omitCountyAndState) getState() else null,
            if (!omitCountry) country else null)
            .filter {
                // Runs before mapNotNull, so the trim below only sees non-blank values; a part
                // that is only whitespace never reaches joinTokens.
                !it.isNullOrBlank()
            }
            .mapNotNull { it?.trim() })
}

/**
 * Same as formatAddress with county, state and country all included.
 */
fun Address.toAddressString(separator: String): String = formatAddress(separator)

/**
 * Converts the point to an address first, then formats it with the same options as formatAddress.
 */
fun GeoPoint.formatPlaceAddress(separator: String = "\n",
                                     omitCountyAndState: Boolean = false,
                                     omitCountry: Boolean = false): String =
    toApiLocationAddress().formatAddress(separator, omitCountyAndState, omitCountry)

/**
 * Returns null when the path has no meta or the meta has no summary. For example, summary length
 * 1234.6 with trackDistance 1200.2 uses the length unless useTrackDistanceAsLength is true. A
 * missing min or max altitude is written as 0, and the summary duration becomes the minimal
 * duration.
 */
fun TourPath.toMetrics(elevationProfile: ElevationProfile?, useTrackDistanceAsLength: Boolean = false): Metrics? {
    val summary = meta?.summary ?: return null
    return Metrics.builder()
            .length(MathUtils.roundToInt(if (useTrackDistanceAsLength) summary.trackDistance else summary.length))
            .elevation(Elevation.builder()
                    .ascent(MathUtils.roundToInt(summary.ascent))
                    .descent(MathUtils.roundToInt(summary.descent))
                    .minAltitude(summary.minAltitude?.let { MathUtils.roundToInt(it) } ?: 0)
                    .maxAltitude(summary.maxAltitude?.let { MathUtils.roundToInt(it) } ?: 0)
                    .elevationProfile(elevationProfile)
                    .build())
            .duration(Duration.builder().minimal(summary.duration).build())
            .build()
}

/**
 * A null receiver is allowed and yields a path with no segments. The default speed comes from the
 * category's routing settings, falling back to the module's default routing when the category has
 * none.
 */
fun TourPath?.applyRoutingToPath(routingCategory: CategoryTree,
                                 speed: Double = routingCategory.routing?.speed?.getDefault()
                                         ?: RoutingModule.DEFAULT_ROUTING.speed.default): TourPath {
    // Every segment is recomputed with the same speed, whatever its input type.
    val newSegments = (this?.segments ?: emptyList()).map { it.applyRoutingToSegment(routingCategory, speed) }
    // The category name falls back the same way as the speed, so the path meta always receives a
    // non-null category name.
    val routingCategoryId = routingCategory.routing?.categoryName
            ?: RoutingModule.DEFAULT_ROUTING.categoryName
    // The new path meta starts from a builder for the existing meta, or for none when the path or
    // its meta is null, and its routing entry is replaced with the chosen category and speed.
    return tourPathBuilder().segments(newSegments)
            .meta(this?.meta.tourPathMetaBuilder()
                    .routing(this?.meta?.routing.routingBuilder()
                            .categoryName(routingCategoryId)
                            .speed(speed)
                            .build())
                    .build())
            .build()
}

/**
 * Recalculates the statistics of this segment for the given [speed]. Segments whose meta has the
 * input type [InputType.ROUTING] also get the routing category name and the speed set in their meta.
 */
private fun Segment.applyRoutingToSegment(routingCategory: CategoryTree, speed: Double): Segment {
    // All features of the segment's main collection are merged into one before statistics are
    // recalculated; a segment without main data merges an empty list.
    val newGeoJson = GeoJsonUtils.merge(main?.features ?: emptyList()).let { mergedFeatureCollection ->
        TourStatistics.withStatistics(mergedFeatureCollection, speed, routingCategory)
    }

    // The rebuilt segment takes its geometry and statistics from the recalculated collection.
    val result = newBuilder().from(newGeoJson)

    // Segments entered in any other way return here, so their meta routing is not written.
    if (meta?.inputType != InputType.ROUTING) {
        return result.build()
    }

    // Falls back to the default routing category name when the category has no routing entry.
    val routingCategoryId = routingCategory.routing?.categoryName
            ?: RoutingModule.DEFAULT_ROUTING.categoryName
    // The segment meta keeps its builder-derived fields and only its routing part is replaced with
    // the category name and speed.
    return result.meta(meta.segmentMetaBuilder()
            .routing(meta?.routing.routingBuilder()
                    .categoryName(routingCategoryId)
                    .speed(speed)
                    .build())
            .build())
            .build()
}

/**
 * A NaN or zero distance is replaced by the fallback 50.0; any other value, including a negative
 * one, is returned unchanged.
 */
fun OoiDetailed.notificationDistanceOf(): Double {
    // The extractor supplies the raw distance for this detailed object.
    val distance = OoiIdExtractor.getNotificationDistance(this)
    return if (!distance.isNaN() && distance != 0.0) distance else 50.0
}

/**
 * Each listed type casts to its subclass with a plain cast, so a type field that does not match
 * the object's class throws a ClassCastException; unlisted types return null.
 */
val OoiSnippet.teaserText: String?
    get() = when (type) {
        OoiType.POI -> (this as PoiSnippet).teaserText
        OoiType.WEBCAM -> (this as WebcamSnippet).teaserText
        OoiType.REGION -> (this as RegionSnippet).teaserText
        OoiType.TOUR -> (this as TourSnippet).teaserText
        OoiType.ORGANIZATION -> (this as OrganizationSnippet).teaserText
        OoiType.AVALANCHE_REPORT -> (this as AvalancheReportSnippet).teaserText
        OoiType.CONDITION -> (this as ConditionSnippet).teaserText
        OoiType.STORY -> (this as StorySnippet).teaserText
        OoiType.CUSTOM_PAGE -> (this as CustomPageSnippet).teaserText
        OoiType.LANDING_PAGE -> (this as LandingPageSnippet).teaserText
        OoiType.KNOWLEDGE_PAGE -> (this as KnowledgePageSnippet).teaserText
        OoiType.TASK -> (this as TaskSnippet).teaserText
        OoiType.CHALLENGE -> (this as ChallengeSnippet).teaserText
        OoiType.BASKET -> (this as BasketSnippet).teaserText
        OoiType.GASTRONOMY -> (this as GastronomySnippet).teaserText
        OoiType.COMMENT -> (this as CommentSnippet).teaserText
        OoiType.USER -> (this as UserSnippet).teaserText
        OoiType.GUIDE -> (this as GuideSnippet).teaserText
        OoiType.OTHER ->  (this as OtherSnippet).teaserText
        else -> null
    }

/**
 * Only POI, hut, lodging, gastronomy and facility snippets carry a distance; other types start at
 * 0.0 and therefore get the fallback of 50.
 */
val OoiSnippet.snippetNotificationDistance: Long
    get() {
        val distance = when (type) {
            OoiType.POI -> (this as PoiSnippet).notificationDistance
            OoiType.HUT -> (this as HutSnippet).notificationDistance
            OoiType.LODGING -> (this as LodgingSnippet).notificationDistance
            OoiType.GASTRONOMY -> (this as GastronomySnippet).notificationDistance
            OoiType.FACILITY -> (this as FacilitySnippet).notificationDistance
            else -> 0.0
        }
        // The distance is truncated toward zero, so 12.9 becomes 12, and NaN or zero gives 50.
        return if (!distance.isNaN() && distance != 0.0) distance.toLong() else 50L
    }

/**
 * Safe casts make a type field that does not match the object's class return null instead of
 * throwing.
 */
val OoiSnippet.openState: OpenState?
    get() = when (type) {
        OoiType.POI -> (this as? PoiSnippet)?.openState
        OoiType.HUT -> (this as? HutSnippet)?.openState
        OoiType.LODGING -> (this as? LodgingSnippet)?.openState
        OoiType.GASTRONOMY -> (this as? GastronomySnippet)?.openState
        OoiType.TOUR -> (this as? TourSnippet)?.openState
        OoiType.MOUNTAIN_LIFT -> (this as? MountainLiftSnippet)?.openState
        OoiType.SKIRESORT -> (this as? SkiResortSnippet)?.openState
        OoiType.CROSS_COUNTRY_SKI_RUN -> (this as? CrossCountrySkiRunSnippet)?.openState
        OoiType.TRACK -> (this as? TrackSnippet)?.openState
        else -> null
    }

/**
 * Only POI, hut, lodging and gastronomy objects have opening times here; other types give null.
 */
val OoiDetailed.openTimes: OpenTimes?
    get() = when (type) {
        OoiType.POI -> (this as? Poi)?.openTimes
        OoiType.HUT -> (this as? Hut)?.openTimes
        OoiType.LODGING -> (this as? Lodging)?.openTimes
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.openTimes
        else -> null
    }

/**
 * The landline phone is preferred; the cell phone is used only when phone is null, and a missing
 * contact gives null.
 */
fun OoiDetailed.phoneNumber(): String? {
    return when (type) {
        OoiType.POI -> (this as? Poi)?.contact?.let { it.phone ?: it.cellPhone }
        OoiType.HUT -> (this as? Hut)?.contact?.let { it.phone ?: it.cellPhone }
        OoiType.LODGING -> (this as? Lodging)?.contact?.let { it.phone ?: it.cellPhone }
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact?.let { it.phone ?: it.cellPhone }
        OoiType.ORGANIZATION -> (this as? Organization)?.contact?.let { it.phone ?: it.cellPhone }
        else -> null
    }
}

/**
 * Organizations are included here, unlike classifiedPoiContact, which returns null for them.
 */
val OoiDetailed.contactHomepage: String?
    get() = when (type) {
        OoiType.POI -> (this as? Poi)?.contact?.homepage
        OoiType.HUT -> (this as? Hut)?.contact?.homepage
        OoiType.LODGING -> (this as? Lodging)?.contact?.homepage
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact?.homepage
        OoiType.ORGANIZATION -> (this as? Organization)?.contact?.homepage
        else -> null
    }

/**
 * Same value as contactHomepage.
 */
val OoiDetailed.homepage: String?
    get() = contactHomepage

/**
 * Same value as openTimes.
 */
val OoiDetailed.openingHours: OpenTimes?
    get() = openTimes

/**
 * Only hut and lodging snippets can return price info.
 */
val OoiSnippet.priceInfo: PriceInfo?
    get() = when (type) {
        OoiType.HUT -> (this as? HutSnippet)?.priceInfo
        OoiType.LODGING -> (this as? LodgingSnippet)?.priceInfo
        else -> null
    }

/**
 * Covers POI, hut, lodging and gastronomy only; organizations and all other types give null even
 * when they have a contact.
 */
val OoiDetailed.classifiedPoiContact: Contact?
    get() = when (type) {
        OoiType.POI -> (this as? Poi)?.contact
        OoiType.HUT -> (this as? Hut)?.contact
        OoiType.LODGING -> (this as? Lodging)?.contact
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
        else -> null
    }

/**
 * Chosen by the item's runtime class, not by a type field; any other feed item class gives null.
 */
val FeedItem.feedItemContent: OoiSnippet?
    get() = when (this) {
        is SnippetFeedItem -> this.content
        is CommentFeedItem -> this.content
        is PushToFeedItem -> this.content
        else -> null
    }

/**
 * Never returns null: unsupported types, mismatched classes and absent options all become an empty
 * list.
 */
fun OoiDetailed.findMapContentOptions(): List<MapContentOption> {
    return when (type) {
        OoiType.POI -> (this as? Poi)?.mapContentOptions
        OoiType.HUT -> (this as? Hut)?.mapContentOptions
        OoiType.LODGING -> (this as? Lodging)?.mapContentOptions
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.mapContentOptions
        OoiType.FACILITY -> (this as? Facility)?.mapContentOptions
        else -> null
    } ?: emptyList()
}

/**
 * Tours are the only non-POI-like type with a logo here; other types and mismatched classes give
 * null.
 */
fun OoiDetailed.findLogoImage(): IdObject? {
    return when (type) {
        OoiType.POI -> (this as? Poi)?.logoImage
        OoiType.HUT -> (this as? Hut)?.logoImage
        OoiType.LODGING -> (this as? Lodging)?.logoImage
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.logoImage
        OoiType.FACILITY -> (this as? Facility)?.logoImage
        OoiType.TOUR -> (this as? Tour)?.logoImage
        else -> null
    }
}

/**
 * Tours are split by label: a Tour carrying the PLAN label maps to plans, and any other tour,
 * including an object whose class is not Tour, maps to routes. Types not listed give null.
 */
fun OoiDetailed.guessRepositoryType(): Repository.Type? = when (type) {
    OoiType.POI -> Repository.Type.POIS
    OoiType.GASTRONOMY -> Repository.Type.GASTRONOMIES
    OoiType.FACILITY -> Repository.Type.FACILITIES
    OoiType.CONDITION -> Repository.Type.CONDITIONS
    OoiType.TOUR -> if ((this as? Tour)?.hasLabel(Label.PLAN) == true) Repository.Type.PLANS else Repository.Type.ROUTES
    OoiType.TRACK -> Repository.Type.TRACKS
    OoiType.COMMENT -> Repository.Type.COMMENTS
    OoiType.USER -> Repository.Type.USER_PROFILE
    OoiType.TASK -> Repository.Type.TASKS
    OoiType.CHALLENGE -> Repository.Type.CHALLENGES
    OoiType.BASKET -> Repository.Type.BASKETS
    OoiType.IMAGE -> Repository.Type.IMAGES
    OoiType.DOCUMENT -> Repository.Type.DOCUMENTS
    OoiType.SOCIAL_GROUP -> Repository.Type.SOCIAL_GROUPS
    OoiType.TEAM_ACTIVITY -> Repository.Type.TEAM_ACTIVITIES
    else -> null
}

/**
 * Uses plain casts, so a type field that does not match the class throws; types not listed always
 * return false.
 */
fun OoiSnippet.snippetHasLabel(label: Label): Boolean = when (type) {
    OoiType.POI -> (this as PoiSnippet).hasLabel(label)
    OoiType.HUT -> (this as HutSnippet).hasLabel(label)
    OoiType.LODGING -> (this as LodgingSnippet).hasLabel(label)
    OoiType.GASTRONOMY -> (this as GastronomySnippet).hasLabel(label)
    OoiType.FACILITY -> (this as FacilitySnippet).hasLabel(label)
    OoiType.ORGANIZATION -> (this as OrganizationSnippet).hasLabel(label)
    OoiType.TOUR -> (this as TourSnippet).hasLabel(label)
    OoiType.COMMENT -> (this as CommentSnippet).hasLabel(label)
    OoiType.KNOWLEDGE_PAGE -> (this as KnowledgePageSnippet).hasLabel(label)
    OoiType.LITERATURE -> (this as LiteratureSnippet).hasLabel(label)
    OoiType.STORY -> (this as StorySnippet).hasLabel(label)
    OoiType.USER -> (this as UserSnippet).hasLabel(label)
    else -> false
}

/**
 * Decided by the runtime class rather than the type field; true if the object is any of the five
 * classes and carries the classified-POI label.
 */
fun OoiSnippet.isClassifiedPoi(): Boolean =
    (this as? HutSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true
            || (this as? LodgingSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true
            || (this as? GastronomySnippet)?.hasLabel(Label.CLASSIFIED_POI) == true
            || (this as? FacilitySnippet)?.hasLabel(Label.CLASSIFIED_POI) == true
            || (this as? PoiSnippet)?.hasLabel(Label.CLASSIFIED_POI) == true

/**
 * Non-POI snippets give false here, not true: the safe cast yields null and null == false is
 * false. A hut without the label, for example, returns true.
 */
fun OoiSnippet.isUnclassifiedPoi(): Boolean =
    (this as? HutSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false
            || (this as? LodgingSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false
            || (this as? GastronomySnippet)?.hasLabel(Label.CLASSIFIED_POI) == false
            || (this as? FacilitySnippet)?.hasLabel(Label.CLASSIFIED_POI) == false
            || (this as? PoiSnippet)?.hasLabel(Label.CLASSIFIED_POI) == false

/**
 * A non-null closure-warning flag decides on its own, so false wins even if the category id
 * matches; the category id is compared only when the protected-area info or its flag is null.
 */
fun RegionSnippet.isProtectedAreaNotice(): Boolean = protectedAreaInfo?.isClosureWarning ?: (category?.id == "3125")

/**
 * Compares the category id as a string; a snippet without a category never matches.
 */
fun ConditionSnippet.isClosure(): Boolean = category?.id == "8501"

/**
 * Same string comparison against a different fixed id; a null category gives false.
 */
fun ConditionSnippet.isNoticeCondition(): Boolean = category?.id == "8504"

/**
 * A null or empty dateOfInspection means the task is not an inspection.
 */
fun TaskSnippet.isInspection(): Boolean = dateOfInspection?.isNotEmpty() == true

/**
 * The parameter shadows the snippet's own type property, so the snippet's type is read through
 * this.type. Both the type field and the runtime class must match, and null data gives false.
 */
fun OoiSnippet.isOtherOfType(type: OtherSnippetData.Type): Boolean {
    return (this.type == OoiType.OTHER) && this is OtherSnippet && data?.type == type
}
