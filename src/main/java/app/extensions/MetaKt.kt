/*
 * Gives each of these SDK object types a null-tolerant way to get a builder. Called on an
 * instance, the extension returns that instance's newBuilder(); called on null, it returns a fresh
 * builder from the type's static builder(). Callers can then edit an optional part of an object,
 * such as its address or season, set fields and build, without first checking whether the part
 * exists. All functions share this pattern, and only the season builder gives its fresh builder
 * preset values.
 */
package app.extensions

import com.zendelix.sdk.objects.geojson.edit.OriginalPath
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Pole
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WebProfile

fun OriginalPath?.originalPathBuilder(): OriginalPath.Builder {
    return this?.newBuilder() ?: OriginalPath.builder()
}

fun Routing?.routingBuilder(): Routing.Builder {
    return this?.newBuilder() ?: Routing.builder()
}

/**
 * Segment.Meta here and TourPath.Meta below are nested types of their owners, separate from the
 * top-level Meta handled by metaBuilder.
 */
fun Segment.Meta?.segmentMetaBuilder(): Segment.Meta.Builder {
    return this?.newBuilder() ?: Segment.Meta.builder()
}

fun TourPath?.tourPathBuilder(): TourPath.Builder {
    return this?.newBuilder() ?: TourPath.builder()
}

fun TourPath.Meta?.tourPathMetaBuilder(): TourPath.Meta.Builder {
    return this?.newBuilder() ?: TourPath.Meta.builder()
}

fun Address?.addressBuilder(): Address.Builder {
    return this?.newBuilder() ?: Address.builder()
}

fun Contact?.contactBuilder(): Contact.Builder {
    return this?.newBuilder() ?: Contact.builder()
}

fun Elevation?.elevationBuilder(): Elevation.Builder {
    return this?.newBuilder() ?: Elevation.builder()
}

fun Meta?.metaBuilder(): Meta.Builder {
    return this?.newBuilder() ?: Meta.builder()
}

fun Metrics?.metricsBuilder(): Metrics.Builder {
    return this?.newBuilder() ?: Metrics.builder()
}

fun Pole?.poleBuilder(): Pole.Builder {
    return this?.newBuilder() ?: Pole.builder()
}

fun RatingInfo?.ratingInfoBuilder(): RatingInfo.Builder {
    return this?.newBuilder() ?: RatingInfo.builder()
}

/**
 * The month chain binds to Season.builder() only, because a call chain binds tighter than the
 * elvis operator. A non-null season's builder therefore keeps its own months, and only a null
 * receiver gets all twelve months set to NO.
 */
fun Season?.seasonBuilder(): Season.Builder {
    // A fresh builder starts with every month set to NO
    return this?.newBuilder() ?: Season.builder()
        .january(Season.State.NO).february(Season.State.NO).march(Season.State.NO)
        .april(Season.State.NO).may(Season.State.NO).june(Season.State.NO)
        .july(Season.State.NO).august(Season.State.NO).september(Season.State.NO)
        .october(Season.State.NO).november(Season.State.NO).december(Season.State.NO)
}

fun SignpostInfo?.signpostInfoBuilder(): SignpostInfo.Builder {
    return this?.newBuilder() ?: SignpostInfo.builder()
}

fun Texts?.textsBuilder(): Texts.Builder {
    return this?.newBuilder() ?: Texts.builder()
}

fun TourClientEdit?.tourClientEditBuilder(): TourClientEdit.Builder {
    return this?.newBuilder() ?: TourClientEdit.builder()
}

fun WebProfile?.webProfileBuilder(): WebProfile.Builder {
    return this?.newBuilder() ?: WebProfile.builder()
}
