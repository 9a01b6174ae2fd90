/*
 * Names four difficulty grades. When reading JSON, "medium" and "hard" are also accepted for
 * MODERATE and DIFFICULT, while output uses the @JsonProperty names.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum DifficultyLabel {

    @JsonProperty("easy")
    EASY("easy"),
    @JsonProperty("moderate")
    @JsonAlias("medium")
    MODERATE("moderate"),
    @JsonProperty("difficult")
    @JsonAlias("hard")
    DIFFICULT("difficult"),
    @JsonProperty("unknown")
    UNKNOWN("unknown");

    final String mRawValue;

    DifficultyLabel(String rawValue) {
        mRawValue = rawValue;
    }
}
