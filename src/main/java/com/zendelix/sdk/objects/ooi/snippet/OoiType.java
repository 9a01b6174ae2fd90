/*
 * Enum of snippet type names. Each constant holds its wire name twice: @JsonProperty tells Jackson
 * how to read and write it, and mRawValue serves from() when looking up plain strings. Both must
 * stay identical, and they must also match the names in OoiSnippet's subtype table. Constant names
 * do not always match the wire name, for example BASKET is "list" and SKI_RUN is "slope".
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum OoiType {

	@JsonProperty("tour") TOUR("tour"),
	@JsonProperty("track") TRACK("track"),
	@JsonProperty("poi") POI("poi"),
	@JsonProperty("gastro") GASTRONOMY("gastro"),
	@JsonProperty("webcam") WEBCAM("webcam"),
	@JsonProperty("region") REGION("region"),
	@JsonProperty("avalancheReport") AVALANCHE_REPORT("avalancheReport"),
	@JsonProperty("accessibilityReport") ACCESSIBILITY_REPORT("accessibilityReport"),
	@JsonProperty("condition") CONDITION("condition"),
	@JsonProperty("event") EVENT("event"),
	@JsonProperty("lodging") LODGING("lodging"),
	@JsonProperty("offer") OFFER("offer"),
	@JsonProperty("story") STORY("story"),
	@JsonProperty("skiresort") SKIRESORT("skiresort"),
	@JsonProperty("literature") LITERATURE("literature"),
	@JsonProperty("list") BASKET("list"),
	@JsonProperty("hut") HUT("hut"),
	@JsonProperty("comment") COMMENT("comment"),
	@JsonProperty("user") USER("user"),
	/**
	 * The wire name uses the spelling "organisation", while the constant uses "ORGANIZATION".
	 */
	@JsonProperty("organisation") ORGANIZATION("organisation"),
	@JsonProperty("guide") GUIDE("guide"),
	@JsonProperty("custompage") CUSTOM_PAGE("custompage"),
	@JsonProperty("landingpage") LANDING_PAGE("landingpage"),
	@JsonProperty("knowledgepage") KNOWLEDGE_PAGE("knowledgepage"),
	/**
	 * No snippet class is mapped to this name in OoiSnippet's subtype table.
	 */
	@JsonProperty("other") OTHER("other"),
	@JsonProperty("facility") FACILITY("facility"),
	@JsonProperty("task") TASK("task"),
	@JsonProperty("image") IMAGE("image"),
	@JsonProperty("document") DOCUMENT("document"),
	@JsonProperty("challenge") CHALLENGE("challenge"),
	@JsonProperty("socialgroup") SOCIAL_GROUP("socialgroup"),
	@JsonProperty("teamactivity") TEAM_ACTIVITY("teamactivity"),
	@JsonProperty("mountainLift") MOUNTAIN_LIFT("mountainLift"),
	@JsonProperty("crosscountryskirun") CROSS_COUNTRY_SKI_RUN("crosscountryskirun"),
	@JsonProperty("slope") SKI_RUN("slope"),
	@JsonProperty("sledgingtrack") SLEDGING_TRACK("sledgingtrack"),
	@JsonProperty("snowshoeingtrack") SNOW_SHOEING_TRACK("snowshoeingtrack"),
	@JsonProperty("winterhikingtrack") WINTER_HIKING_TRACK("winterhikingtrack"),
	@JsonProperty("product") PRODUCT("product"),
	;

	public final String mRawValue;

	OoiType(String rawValue) {
		this.mRawValue = rawValue;
	}

	/**
	 * Linear, case-sensitive scan that returns null for unknown or null input. from("gastro")
	 * gives GASTRONOMY, while from("Gastro") and from(null) give null, because String.equals(null)
	 * is false.
	 */
	public static OoiType from(String type) {
		for (OoiType value : values()) {
			if (value.mRawValue.equals(type)) {
				return value;
			}
		}
		return null;
	}

}
