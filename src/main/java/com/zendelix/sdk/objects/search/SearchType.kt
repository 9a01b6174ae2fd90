package com.zendelix.sdk.objects.search

import com.fasterxml.jackson.annotation.JsonProperty
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import kotlin.jvm.JvmStatic

/**
 * Defines the OOI types used in a search.
 */
enum class SearchType(val rawValue: String) {

    /**
     * Lists
     */
    @JsonProperty("list")
    BASKET("list"),

    /**
     * Challenges
     */
    @JsonProperty("challenge")
    CHALLENGE("challenge"),

    /**
     * Conditions
     */
    @JsonProperty("condition")
    CONDITION("condition"),

    /**
     * Events
     */
    @JsonProperty("event")
    EVENT("event"),

    /**
     * Facilities
     */
    @JsonProperty("facility")
    FACILITY("facility"),

    /**
     * Gastronomy
     */
    @JsonProperty("gastro")
    GASTRONOMY("gastro"),

    /**
     * Guides
     */
    @JsonProperty("guide")
    GUIDE("guide"),

    /**
     * Huts
     */
    @JsonProperty("hut")
    HUT("hut"),

    /**
     * Images and galleries
     */
    @JsonProperty("image")
    IMAGE("image"),

    /**
     * Literature
     */
    @JsonProperty("literature")
    LITERATURE("literature"),

    /**
     * Accommodations
     */
    @JsonProperty("lodging")
    LODGING("lodging"),

    /**
     * Offers
     */
    @JsonProperty("offer")
    OFFER("offer"),

    /**
     * Organizations
     */
    @JsonProperty("organisation")
    ORGANIZATION("organisation"),

    /**
     * Plans
     */
    @JsonProperty("plan")
    PLAN("plan"),

    /**
     * Points of Interest
     */
    @JsonProperty("poi")
    POI("poi"),

    /**
     * Regions
     */
    @JsonProperty("region")
    REGION("region"),

    /**
     * Ski resorts
     */
    @JsonProperty("skiresort")
    SKIRESORT("skiresort"),

    /**
     * Social groups
     */
    @JsonProperty("socialgroup")
    SOCIAL_GROUP("socialgroup"),

    /**
     * Stories
     */
    @JsonProperty("story")
    STORY("story"),

    /**
     * Tasks
     */
    @JsonProperty("task")
    TASK("task"),

    /**
     * Team activities
     */
    @JsonProperty("teamactivity")
    TEAM_ACTIVITY("teamactivity"),

    /**
     * Tours
     */
    @JsonProperty("tour")
    TOUR("tour"),

    /**
     * Tracks
     */
    @JsonProperty("track")
    TRACK("track"),

    /**
     * Users
     */
    @JsonProperty("user")
    USER("user"),

    /**
     * Webcams
     */
    @JsonProperty("webcam")
    WEBCAM("webcam");

    /**
     * Converts this value into a regular [OoiType].
     */
    fun asOoiType(): OoiType? {
        // This relies on both enums using the same raw strings; types with no OoiType match give
        // null.
        return OoiType.from(rawValue)
    }

    companion object {

        /**
         * Converts the given String value into a [SearchType].
         * If the type is not valid, null is returned.
         */
        @JvmStatic
        fun from(rawValue: String?): SearchType? {
            // The match is exact and case-sensitive. A null input matches no entry and returns
            // null.
            for (type in values()) {
                if (type.rawValue == rawValue) {
                    return type
                }
            }

            return null
        }

        /**
         * Converts the given [OoiType] into a [SearchType].
         * If the type is not valid, null is returned.
         */
        @JvmStatic
        fun from(ooiType: OoiType?): SearchType? {
            // This compares against the OoiType's raw value. A null ooiType compares as null, and
            // since no rawValue is null it gives null.
            for (searchType in values()) {
                if (searchType.rawValue == ooiType?.mRawValue) {
                    return searchType
                }
            }

            return null
        }
    }
}
