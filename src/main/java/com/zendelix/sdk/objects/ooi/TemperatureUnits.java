/*
 * Maps raw strings to temperature units, also accepting distance-unit names as a fallback.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An enum describing temperature unit types.
 */
public enum TemperatureUnits {

    @JsonProperty("celsius")
    CELSIUS("celsius"),

    @JsonProperty("fahrenheit")
    FAHRENHEIT("fahrenheit");

    public final String mRawValue;

    TemperatureUnits(String value) {
        mRawValue = value;
    }

    /**
     * Matches the raw values while ignoring case first, so "Fahrenheit" returns FAHRENHEIT.
     * Otherwise it asks DistanceUnits: METRIC gives CELSIUS, IMPERIAL gives FAHRENHEIT, and
     * anything else gives null.
     */
    @Nullable
    public static TemperatureUnits from(String value) {
        TemperatureUnits[] values = TemperatureUnits.values();
        for (TemperatureUnits temperatureUnits : values) {
            if (temperatureUnits.mRawValue.equalsIgnoreCase(value)) {
                return temperatureUnits;
            }
        }

        // Fall back to distance unit names (metric/imperial)
        DistanceUnits distanceUnits = DistanceUnits.from(value);
        // This step is reached only when no temperature name matched, so a raw temperature value
        // always wins over a distance-unit mapping.
        if (distanceUnits == DistanceUnits.METRIC) {
            return CELSIUS;
        }
        if (distanceUnits == DistanceUnits.IMPERIAL) {
            return FAHRENHEIT;
        }

        return null;
    }

}
