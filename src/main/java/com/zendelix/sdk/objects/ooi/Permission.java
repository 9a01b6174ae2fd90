package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An operation on content that is allowed; the *Of values are granted per content type.
 */
public enum Permission {

    @JsonProperty("viewOf")
    VIEW_OF("viewOf"),
    @JsonProperty("createOf")
    CREATE_OF("createOf"),
    @JsonProperty("updateOf")
    UPDATE_OF("updateOf"),
    @JsonProperty("publishOf")
    PUBLISH_OF("publishOf"),
    @JsonProperty("deleteOf")
    DELETE_OF("deleteOf"),
    @JsonProperty("update")
    UPDATE("update"),
    @JsonProperty("publish")
    PUBLISH("publish"),
    @JsonProperty("delete")
    DELETE("delete");

    public final String mRawValue;

    Permission(String rawValue) {
        this.mRawValue = rawValue;
    }

    /**
     * Null when nothing matches, a null rawValue included.
     */
    public static Permission from(String rawValue) {
        for (Permission value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
