/*
 * Enum of profile privacy states; the constant's JSON name matches the string kept in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ProfilePrivacyState {

    @JsonProperty("followingDisabled")
    FOLLOWING_DISABLED("followingDisabled");

    public final String mRawValue;

    ProfilePrivacyState(final String rawValue) {
        this.mRawValue = rawValue;
    }

}
