/*
 * Two view identifiers that Jackson reads and writes as their @JsonProperty strings; mRawValue
 * repeats each string for use outside Jackson.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ResolvableView {

    @JsonProperty("expositionAndRiskPotentialEdit")
    EXPOSITION_AND_RISK_POTENTIAL_EDIT("expositionAndRiskPotentialEdit"),
    @JsonProperty("belayBlockEdit")
    BELAY_BLOCK_EDIT("belayBlockEdit");

    public final String mRawValue;

    ResolvableView(String rawValue) {
        this.mRawValue = rawValue;
    }
}
