/*
 * Maps each label an object can carry to the camelCase string it has in JSON. Jackson reads and
 * writes that string through the @JsonProperty on each constant, and the constructor keeps the
 * same string in mRawValue for code that needs it without going through Jackson.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The possible labels an object may have.
 */
public enum Label {

    @JsonProperty("barrierFreeAccessible")
    BARRIER_FREE_ACCESSIBLE("barrierFreeAccessible"),

    @JsonProperty("plan")
    PLAN("plan"),

    @JsonProperty("premium")
    PREMIUM("premium"),

    @JsonProperty("preSaleAvailable")
    PRE_SALE_AVAILABLE("preSaleAvailable"),

    @JsonProperty("pro")
    PRO("pro"),

    @JsonProperty("proPlus")
    PRO_PLUS("proPlus"),

    @JsonProperty("publicTransportFriendly")
    PUBLIC_TRANSPORT_FRIENDLY("publicTransportFriendly"),

    @JsonProperty("registrationRequired")
    REGISTRATION_REQUIRED("registrationRequired"),

    @JsonProperty("top")
    TOP("top"),

    @JsonProperty("verified")
    VERIFIED("verified"),

    @JsonProperty("badgeZendelixAward")
    BADGE_ZENDELIX_AWARD("badgeZendelixAward"),

    @JsonProperty("badgeExplorersChoice")
    BADGE_EXPLORERS_CHOICE("badgeExplorersChoice"),

    @JsonProperty("answer")
    ANSWER("answer"),

    @JsonProperty("question")
    QUESTION("question"),

    @JsonProperty("review")
    REVIEW("review"),

    @JsonProperty("classifiedPoi")
    CLASSIFIED_POI("classifiedPoi"),

    @JsonProperty("post")
    POST("post"),

    @JsonProperty("summer")
    SUMMER("summer"),

    @JsonProperty("winter")
    WINTER("winter"),

    @JsonProperty("bicycleTransport")
    BICYCLE_TRANSPORT("bicycleTransport"),

    @JsonProperty("occupancy")
    OCCUPANCY("occupancy"),

    @JsonProperty("reachability")
    REACHABILITY("reachability"),

    @JsonProperty("publicTransportTimeTable")
    PUBLIC_TRANSPORT_TIME_TABLE("publicTransportTimeTable");

    /**
     * Public and final, so callers read the wire string directly; it is set once for each
     * constant.
     */
    public final String mRawValue;

    Label(String rawValue) {
        mRawValue = rawValue;
    }

}
