/*
 * Carries an exercise session and its segments, with speed and heart-rate samples, as JSON in the
 * IWearPayload byte form. A sender fills the fields, adds segments, and calls getByteArray, which
 * UTF-8 encodes the getJsonString output; fromBytes or fromString rebuilds the object. Every class
 * here ignores unknown keys when read, and each call builds its own mapper.
 */
package com.zendelix.wearcommunication.payloads

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
class HealthConnectPayload : IWearPayload {

    /**
     * The status of the payload, see [STATUS_RECEIVED]/[STATUS_SEND_DATA]
     */
    @JsonProperty("status")
    var status: Int = STATUS_SEND_DATA

    @JsonProperty("local_id")
    var localId: String? = null

    @JsonProperty("storage_id")
    var databaseId: String? = null

    @JsonProperty("exercise")
    var exercise: HealthExerciseSessionRecord? = null

    /**
     * Stays null until the first add, so a payload without segments writes null here rather than
     * an empty list.
     */
    @JsonProperty("segments")
    var segments: MutableList<HealthSegment>? = null

    fun add(segment: HealthSegment) {
        if (segments == null) {
            segments = mutableListOf()
        }
        segments?.add(segment)
    }

    override fun getByteArray() = getJsonString().toByteArray(Charsets.UTF_8)

    fun getJsonString(): String {
        // Getter, setter, is-getter and creator detection are off and fields are visible at any
        // access level, so the payload and the nested data classes are written straight from their
        // backing fields under their JsonProperty names.
        val objectMapper = JsonMapper.builder().disable(
            MapperFeature.AUTO_DETECT_GETTERS,
            MapperFeature.AUTO_DETECT_IS_GETTERS
        ).build().registerModule(KotlinModule.Builder().build())
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)

        return objectMapper.writeValueAsString(this)
    }

    /**
     * The session type is stored under the key typeint, not type.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class HealthExerciseSessionRecord(
        @JsonProperty("start")
        val start: Long,
        @JsonProperty("end")
        val end: Long,
        @JsonProperty("typeint")
        val type: Int,
        @JsonProperty("title")
        val title: String,
        @JsonProperty("notes")
        val notes: String?
    )

    /**
     * calories is the only var, so it can be changed after a segment is built; distance, elevation
     * gain, calories and both sample lists may be null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class HealthSegment(
        @JsonProperty("start")
        val start: Long,
        @JsonProperty("end")
        val end: Long,
        @JsonProperty("distance")
        val distance: Double?,
        @JsonProperty("elevationGain")
        val elevationGain: Double?,
        @JsonProperty("calories")
        var calories: Double?,
        @JsonProperty("speed")
        val speed: List<HealthSpeedSample>?,
        @JsonProperty("heartRate")
        val heartRate: List<HealthHeartRateSample>?
    )

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class HealthSpeedSample(
        @JsonProperty("time")
        val time: Long,
        @JsonProperty("speed")
        val speed: Double
    )

    /**
     * The key is heartrate in lower case, unlike the heartRate key that holds these samples in a
     * segment.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class HealthHeartRateSample(
        @JsonProperty("time")
        val time: Long,
        @JsonProperty("heartrate")
        val heartrate: Double
    )

    companion object {

        const val STATUS_SEND_DATA = 1
        const val STATUS_RECEIVED = 2

        fun fromBytes(bytes: ByteArray): HealthConnectPayload {
            // Reading keeps default visibility and adds the Kotlin module, which lets the nested
            // data classes be built through their constructors; malformed JSON makes readValue
            // throw.
            val objectMapper = JsonMapper.builder().disable(
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS
            ).build().registerModule(KotlinModule.Builder().build())

            return objectMapper.readValue(bytes)
        }

        fun fromString(string: String): HealthConnectPayload {
            val objectMapper = JsonMapper.builder().disable(
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS
            ).build()
                .registerModule(KotlinModule.Builder().build())

            return objectMapper.readValue(string)
        }
    }
}
