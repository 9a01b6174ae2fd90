package com.zendelix.sdk.objects.category

import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.jvm.JvmStatic

/**
 * Stats types for tracks.
 */
enum class TrackStatsType(val rawValue: String) {

    /**
     * Unknown value.
     */
    UNKNOWN("unknown"),

    /**
     * Time the track was recorded.
     */
    @JsonProperty("RecordingTime")
    RECORDING_TIME("RecordingTime"),

    /**
     * Distance covered.
     */
    @JsonProperty("TotalDistance")
    TOTAL_DISTANCE("TotalDistance"),

    /**
     * Ascent detected.
     */
    @JsonProperty("TotalAscent")
    TOTAL_ASCENT("TotalAscent"),

    /**
     * Descent detected.
     */
    @JsonProperty("TotalDescent")
    TOTAL_DESCENT("TotalDescent"),

    /**
     * Average speed.
     * May only include moving times.
     */
    @JsonProperty("AverageSpeed")
    AVERAGE_SPEED("AverageSpeed"),

    /**
     * Average speed.
     * Includes all times.
     */
    @JsonProperty("TotalAverageSpeed")
    TOTAL_AVERAGE_SPEED("TotalAverageSpeed"),

    /**
     * The speed at the end of the track.
     */
    @JsonProperty("CurrentSpeed")
    CURRENT_SPEED("CurrentSpeed"),

    /**
     * Time spent in movement.
     * This may not be the same as [RECORDING_TIME] minus [PAUSE_TIME].
     */
    @JsonProperty("MovementTime")
    MOVEMENT_TIME("MovementTime"),

    /**
     * Altitude at the end of the track.
     */
    @JsonProperty("CurrentAltitude")
    CURRENT_ALTITUDE("CurrentAltitude"),

    /**
     * Minutes per moved meter.
     */
    @JsonProperty("MinutesPerMeter")
    MINUTES_PER_METER("MinutesPerMeter"),

    /**
     * Average minutes per moved meter.
     */
    @JsonProperty("AverageMinutesPerMeter")
    AVERAGE_MINUTES_PER_METER("AverageMinutesPerMeter"),

    /**
     * The average vertical speed.
     */
    @JsonProperty("ClimbRate")
    CLIMB_RATE("ClimbRate"),

    /**
     * Maximum speed detected.
     */
    @JsonProperty("MaxSpeed")
    MAX_SPEED("MaxSpeed"),

    /**
     * Time spent stopped.
     */
    @JsonProperty("PauseTime")
    PAUSE_TIME("PauseTime"),

    /**
     * Minimum altitude.
     */
    @JsonProperty("MinAltitude")
    MIN_ALTITUDE("MinAltitude"),

    /**
     * Maximum altitude detected.
     */
    @JsonProperty("MaxAltitude")
    MAX_ALTITUDE("MaxAltitude"),

    /**
     * Acceleration at the end of the track.
     */
    @JsonProperty("Acceleration")
    ACCELERATION("Acceleration"),

    /**
     * Course at the end of the track.
     */
    @JsonProperty("Course")
    COURSE("Course");

    companion object {

        /**
         * Lets Java callers write TrackStatsType.from(...) without going through Companion.
         */
        @JvmStatic
        fun from(rawValue: String): TrackStatsType {
            // A linear scan over all entries on each call, comparing case-sensitively;
            // "totaldistance" does not match TotalDistance.
            for (status in values()) {
                if (status.rawValue == rawValue) {
                    return status
                }
            }

            // Any string that matches no entry, including "unknown" itself and the empty string,
            // maps to UNKNOWN, so this never returns null or throws.
            return UNKNOWN
        }
    }
}
