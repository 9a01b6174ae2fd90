/*
 * Gives each nullable SDK value type a safeBuilder extension, so callers can edit possibly absent
 * nested objects without checking for null first. Each one starts from the receiver's own
 * newBuilder when it is present and falls back to the type's static builder when it is null. Only
 * the Season version puts default values into that fallback builder.
 */
package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.geojson.edit.OriginalPath
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Pole
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WebProfile

/**
 * Creates a new builder instance if the extension's receiver is not null,
 * or a new empty builder instance otherwise.
 */

fun TourPath?.safeBuilder(): TourPath.Builder {
    // A null TourPath yields an empty builder, and callers set fields on it just as they would on
    // a builder made from an existing path.
    return this?.newBuilder() ?: TourPath.builder()
}

/**
 * TourPath.Meta and Segment.Meta are nested types distinct from the top-level Meta, so each gets
 * its own overload and the receiver's static type decides which one runs.
 */
fun TourPath.Meta?.safeBuilder(): TourPath.Meta.Builder {
    return this?.newBuilder() ?: TourPath.Meta.builder()
}

fun OriginalPath?.safeBuilder(): OriginalPath.Builder {
    return this?.newBuilder() ?: OriginalPath.builder()
}

fun Routing?.safeBuilder(): Routing.Builder {
    return this?.newBuilder() ?: Routing.builder()
}

fun Segment?.safeBuilder(): Segment.Builder {
    return this?.newBuilder() ?: Segment.builder()
}

fun Segment.Meta?.safeBuilder(): Segment.Meta.Builder {
    return this?.newBuilder() ?: Segment.Meta.builder()
}

fun Metrics?.safeBuilder(): Metrics.Builder {
    return this?.newBuilder() ?: Metrics.builder()
}

fun Elevation?.safeBuilder(): Elevation.Builder {
    return this?.newBuilder() ?: Elevation.builder()
}

fun Duration?.safeBuilder(): Duration.Builder {
    return this?.newBuilder() ?: Duration.builder()
}

fun Texts?.safeBuilder(): Texts.Builder {
    return this?.newBuilder() ?: Texts.builder()
}

fun RatingInfo?.safeBuilder(): RatingInfo.Builder {
    return this?.newBuilder() ?: RatingInfo.builder()
}

fun SignpostInfo?.safeBuilder(): SignpostInfo.Builder {
    return this?.newBuilder() ?: SignpostInfo.builder()
}

fun Pole?.safeBuilder(): Pole.Builder {
    return this?.newBuilder() ?: Pole.builder()
}

fun Contact?.safeBuilder(): Contact.Builder {
    return this?.newBuilder() ?: Contact.builder()
}

fun Address?.safeBuilder(): Address.Builder {
    return this?.newBuilder() ?: Address.builder()
}

fun WebProfile?.safeBuilder(): WebProfile.Builder {
    return this?.newBuilder() ?: WebProfile.builder()
}

fun Season?.safeBuilder(): Season.Builder {
    // Method calls bind tighter than ?:, so the twelve month calls apply only to the fresh
    // Season.builder(). A non-null Season keeps its own month states through newBuilder, while a
    // null one starts with every month set to NO.
    return this?.newBuilder() ?: Season.builder()
        .january(Season.State.NO)
        .february(Season.State.NO)
        .march(Season.State.NO)
        .april(Season.State.NO)
        .may(Season.State.NO)
        .june(Season.State.NO)
        .july(Season.State.NO)
        .august(Season.State.NO)
        .september(Season.State.NO)
        .october(Season.State.NO)
        .november(Season.State.NO)
        .december(Season.State.NO)
}

fun Meta?.safeBuilder(): Meta.Builder {
    return this?.newBuilder() ?: Meta.builder()
}

fun Timestamp?.safeBuilder(): Timestamp.Builder {
    return this?.newBuilder() ?: Timestamp.builder()
}

fun TourClientEdit?.safeBuilder(): TourClientEdit.Builder {
    return this?.newBuilder() ?: TourClientEdit.builder()
}

fun RelatedOoi?.safeBuilder(): RelatedOoi.Builder {
    return this?.newBuilder() ?: RelatedOoi.builder()
}
