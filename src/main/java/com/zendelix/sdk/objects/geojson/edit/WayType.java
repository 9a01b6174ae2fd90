/*
 * Surface types of a way section, each tied by its annotation to the string used in JSON and kept
 * as the same raw value for from lookups.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The surface of a way section.
 */
public enum WayType {

    @JsonProperty("unknown")
    UNKNOWN("unknown"),
    @JsonProperty("asphalt")
    ASPHALT("asphalt"),
    @JsonProperty("way")
    WAY("way"),
    @JsonProperty("path")
    PATH("path"),
    @JsonProperty("gravel")
    GRAVEL("gravel"),
    /**
     * The raw string here is camel case, withoutWay, and not the constant name.
     */
    @JsonProperty("withoutWay")
    WITHOUT_WAY("withoutWay"),
    @JsonProperty("carry")
    CARRY("carry"),
    @JsonProperty("street")
    STREET("street"),
    @JsonProperty("ferry")
    FERRY("ferry"),
    @JsonProperty("lift")
    LIFT("lift"),
    @JsonProperty("ferrata")
    FERRATA("ferrata"),
    @JsonProperty("mountaineering")
    MOUNTAINEERING("mountaineering"),
    @JsonProperty("chain")
    CHAIN("chain");

    public final String mRawValue;

    WayType(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Null when nothing matches, a null rawValue included.
     */
    public static WayType from(String rawValue) {
        // A linear scan over all thirteen constants; the match is case-sensitive, so "Asphalt"
        // returns null.
        for (WayType value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
