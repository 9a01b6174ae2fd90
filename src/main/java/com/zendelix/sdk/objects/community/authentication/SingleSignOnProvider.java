/*
 * Single sign-on providers, each tied to the lowercase string used in JSON; from finds the
 * constant for such a string.
 */
package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SingleSignOnProvider {

    @JsonProperty("google")
    GOOGLE("google"),
    @JsonProperty("facebook")
    FACEBOOK("facebook"),
    @JsonProperty("apple")
    APPLE("apple");

    public final String mRawValue;

    SingleSignOnProvider(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Null when nothing matches, a null rawValue included.
     */
    public static SingleSignOnProvider from(String rawValue) {
        for (SingleSignOnProvider value : values()) {
            // Calling equals on the constant's value keeps a null argument from throwing; a null
            // simply never matches.
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
