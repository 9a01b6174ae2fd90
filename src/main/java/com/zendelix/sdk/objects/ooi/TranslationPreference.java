/*
 * Whether untranslated content is shown or hidden, mapped to showUntranslated and hideUntranslated
 * in JSON and held in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum TranslationPreference {

    @JsonProperty("showUntranslated")
    SHOW_UNTRANSLATED("showUntranslated"),
    @JsonProperty("hideUntranslated")
    HIDE_UNTRANSLATED("hideUntranslated");

    public final String mRawValue;

    TranslationPreference(String rawValue) {
        this.mRawValue = rawValue;
    }
}
