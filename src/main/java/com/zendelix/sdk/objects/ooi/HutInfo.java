/*
 * Hut information flags; the single constant maps to the JSON string isOfficialAvMountainHut,
 * which mRawValue also holds.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum HutInfo {

    @JsonProperty("isOfficialAvMountainHut")
    IS_OFFICIAL_AV_MOUNTAIN_HUT("isOfficialAvMountainHut");

    public final String mRawValue;

    HutInfo(String rawValue) {
        this.mRawValue = rawValue;
    }
}
