package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Possible values describing the active time-range for which a certain piece of data is applicable.
 */
public enum Daytime {
    /**
     * The alias lets "overview" in the input also map to ALLDAY; it is written back out as
     * "allday".
     */
    @JsonProperty("allday")
    @JsonAlias("overview")
    ALLDAY("allday"),
    @JsonProperty("forenoon")
    FORENOON("forenoon"),
    @JsonProperty("afternoon")
    AFTERNOON("afternoon");

    public final String mRawValue;

    Daytime(String rawValue) {
        mRawValue = rawValue;
    }
}
