package com.zendelix.showcase.trackrecorder

import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.verbose.Track

/** Models of the track recorder: how a template is followed, and what the recorder screen shows. */
object TrackTemplates {
    /** NONE records freely, TEMPLATE shows a template route, NAVIGATION guides along it. */
    enum class RecorderMode { NONE, TEMPLATE, NAVIGATION }

    class TrackUpdate(val track: Track?, val mode: RecorderMode)

    /** The recorded [track] and the template or navigation route [collection]. */
    class TrackingData(val track: Track?, val collection: GeoJsonFeatureCollection?)

    class TrackingEvent(val type: Type, val trackId: String?) {
        enum class Type { EDIT_TRACK }
    }
}
