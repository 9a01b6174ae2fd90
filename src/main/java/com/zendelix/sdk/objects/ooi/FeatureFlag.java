/*
 * Feature flags, each matched to its camel-case JSON string, such as offlineStorage for
 * OFFLINE_STORAGE, and kept in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum FeatureFlag {

    @JsonProperty("offlineStorage")
    OFFLINE_STORAGE("offlineStorage"),
    @JsonProperty("myMap")
    MY_MAP("myMap");

    public final String mRawValue;

    FeatureFlag(String rawValue) {
        this.mRawValue = rawValue;
    }
}
