/*
 * Holds the top-level error object of a response, read from the JSON keys code, type, msg and
 * msgDetails. Response.exceptionOrNull uses its toString as the ApiException message when this
 * error is present.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ResponseError {

    /**
     * Being a primitive int, the code reads as 0 when the key is missing or null under Jackson's
     * default settings.
     */
    private final int mCode;
    private final String mType;
    private final String mMessage;
    private final String mMessageDetails;

    @JsonCreator
    public ResponseError(@JsonProperty("code") int code,
                         @JsonProperty("type") String type,
                         @JsonProperty("msg") String message,
                         @JsonProperty("msgDetails") String messageDetails) {
        mCode = code;
        mType = type;
        mMessage = message;
        mMessageDetails = messageDetails;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getMessageDetails() {
        return mMessageDetails;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "ResponseError{" +
                "code=" + mCode +
                ", type='" + mType + '\'' +
                ", message='" + mMessage + '\'' +
                ", messageDetails='" + mMessageDetails + '\'' +
                '}';
    }
}
