/*
 * Holds the status of an API response header. Jackson fills it from the "status" property through
 * the annotated constructor, and toString shows it.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ResponseHeader {

    private final String mStatus;

    @JsonCreator
    public ResponseHeader(@JsonProperty("status") String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "ResponseHeader{status=" + mStatus + '}';
    }
}
