/*
 * Requests recorded track points by sending a timestamp as text on the /tracksync path, then
 * parses the reply into a list of points. TrackSyncPayload writes and reads JSON with mappers
 * limited to @JsonProperty members, so only the points list is sent. Each point carries
 * coordinates, a timestamp and a segment-start flag. Unlike route sync, parse errors from
 * fromBytes are not caught and propagate out of createResponse.
 */
package com.zendelix.wearcommunication.requests

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.StringPayload

/**
 * The timestamp is sent as its decimal text, so 1000L goes out as the string "1000".
 */
class TrackSyncRequest(timestamp: Long) : WearRequest<TrackSyncRequest.TrackSyncPayload>(SYNC_REQUEST,
        StringPayload("" + timestamp))
{
    @Keep
    @JsonIgnoreProperties(ignoreUnknown = true)
    class TrackSyncPayload : IWearPayload
    {
        // Null when the key is missing, while an empty JSON array gives an empty list.
        @JsonProperty("points")
        var points: List<TrackSyncPointPayload>? = null

        constructor()

        constructor(points: List<TrackSyncPointPayload>)
        {
            this.points = points
        }

        // Only points is written, since it is the one annotated member; the Kotlin module is
        // registered only on the reading side.
        override fun getByteArray(): ByteArray
        {
            val mapper = ObjectMapper()
            mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS,
                    MapperFeature.AUTO_DETECT_IS_GETTERS)
            return mapper.writeValueAsBytes(this)
        }

        companion object
        {
            private const val serialVersionUID = 1L

            fun fromBytes(bytes: ByteArray): TrackSyncPayload
            {
                val mapper = ObjectMapper()

                mapper.registerModule(KotlinModule.Builder().build())
                mapper.disable(MapperFeature.AUTO_DETECT_CREATORS, MapperFeature.AUTO_DETECT_FIELDS,
                        MapperFeature.AUTO_DETECT_GETTERS, MapperFeature.AUTO_DETECT_IS_GETTERS)

                return mapper.readValue(bytes,
                        object: TypeReference<TrackSyncPayload>() {})
            }

        }
    }

    override fun createResponse(bytes: ByteArray?): TrackSyncPayload?
    {
        if (bytes == null)
        {
            return null
        }
        return TrackSyncPayload.fromBytes(bytes)
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class TrackSyncPointPayload
    {
        @JvmField
        @JsonProperty("lat")
        var lat: Double? = null

        @JvmField
        @JsonProperty("lon")
        var lon: Double? = null

        @JvmField
        @JsonProperty("alt")
        var alt: Double? = null

        @JvmField
        @JsonProperty("timestamp")
        var timestamp: Long? = null

        // Defaults to false, so a point built by either constructor does not start a segment
        // unless the flag is set afterwards.
        @JvmField
        @JsonProperty("segmentStart")
        var segmentStart: Boolean = false

        constructor()

        constructor(lat: Double, lon: Double, timestamp: Long)
        {
            this.lat = lat
            this.lon = lon
            this.timestamp = timestamp
        }

        // Leaves lat, lon and alt null, and such points are written with null coordinates.
        constructor(timestamp: Long)
        {
            this.timestamp = timestamp
        }
    }

    companion object
    {
        const val SYNC_REQUEST = "/tracksync"
    }
}
