package com.zendelix.sdk.api.filter

import com.fasterxml.jackson.annotation.JsonProperty
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Possible filter types, which defines the `ooi type` returned by the filter result.
 */
public enum class FilterType(
    public val rawValue: String
) {

    /**
     * The JSON name must stay equal to rawValue, since from() matches on rawValue and asOoiType()
     * passes it to OoiType.from.
     */
    @JsonProperty("challenge")
    CHALLENGE("challenge"),

    @JsonProperty("condition")
    CONDITION("condition"),

    @JsonProperty("event")
    EVENT("event"),

    @JsonProperty("facility")
    FACILITY("facility"),

    /**
     * The raw value is "gastro", not the constant name, so lookups must use rawValue rather than
     * name.
     */
    @JsonProperty("gastro")
    GASTRONOMY("gastro"),

    @JsonProperty("hut")
    HUT("hut"),

    @JsonProperty("image")
    IMAGE("image"),

    @JsonProperty("literature")
    LITERATURE("literature"),

    @JsonProperty("lodging")
    LODGING("lodging"),

    @JsonProperty("offer")
    OFFER("offer"),

    @JsonProperty("plan")
    PLAN("plan"),

    @JsonProperty("poi")
    POI("poi"),

    @JsonProperty("skiresort")
    SKIRESORT("skiresort"),

    @JsonProperty("socialgroup")
    SOCIAL_GROUP("socialgroup"),

    @JsonProperty("story")
    STORY("story"),

    @JsonProperty("task")
    TASK("task"),

    @JsonProperty("teamactivity")
    TEAM_ACTIVITY("teamactivity"),

    @JsonProperty("tour")
    TOUR("tour"),

    @JsonProperty("track")
    TRACK("track"),

    @JsonProperty("trackstats")
    TRACK_STATS("trackstats"),

    @JsonProperty("webcam")
    WEBCAM("webcam");

    /**
     * Return the corresponding [OoiType] or null if no one exists.
     */
    public fun asOoiType(): OoiType? {
        // Any entry whose rawValue has no matching OoiType yields null here.
        return OoiType.from(rawValue)
    }

    /**
     * Both lookups scan values() linearly and return null for null or unmatched input.
     */
    public companion object {

        /**
         * Get the [FilterType] from the raw value or return null if unknown.
         */
        @JvmStatic
        public fun from(rawValue: String?): FilterType? =
            values().find { it.rawValue == rawValue }

        /**
         * Get the [FilterType] from the [ooiType] or return null if unknown.
         */
        @JvmStatic
        public fun from(ooiType: OoiType?): FilterType? =
            values().find { it.rawValue == ooiType?.mRawValue }
    }
}
