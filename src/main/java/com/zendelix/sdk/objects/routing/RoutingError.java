package com.zendelix.sdk.objects.routing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A routing error with a type and a message.
 */
@JsonDeserialize(builder = RoutingError.Builder.class)
public class RoutingError {

    /**
     * Maps the raw type strings of a routing error to constants; the raw strings mix camelCase and
     * snake_case, so they must stay as written.
     */
    public enum ApiRoutingError {

        NO_INTERNET_CONNECTION_AVAILABLE("noInternetConnectionAvailable"),

        OUT_OF_NETWORK("out_of_network"),
        UNREACHABLE("unreachable"),

        UNKNOWN("unknown");

        public final String mRawValue;

        ApiRoutingError(String rawValue) {
            this.mRawValue = rawValue;
        }

        /**
         * Returns the ApiRoutingError for the specified String or UNKNOWN if no enum value
         * matches the parameter.
         *
         * @param rawValue the String rawValue
         *
         * @return the ApiRoutingError or ApiRoutingError.UNKNOWN if no enum value
         *         match
         */
        public static ApiRoutingError from(String rawValue) {
            // A linear scan over a handful of constants; a null or unknown rawValue matches
            // nothing and yields UNKNOWN, since equals is called on the constant's value.
            for (ApiRoutingError error : values()) {
                if (error.getRawValue().equals(rawValue)) {
                    return error;
                }
            }

            return UNKNOWN;
        }

        public String getRawValue() {
            return this.mRawValue;
        }
    }

    private final String mType;
    private final String mMsg;

    public RoutingError(Builder builder) {
        this.mType = builder.mType;
        this.mMsg = builder.mMsg;
    }

    /**
     * An empty builder with default values.
     *
     * @return a new builder with default values.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Derived on each call from the raw type, so an unrecognized or missing type gives UNKNOWN
     * while getType() still returns the original string.
     */
    public ApiRoutingError getError() {
        return ApiRoutingError.from(mType);
    }

    public String getMsg() {
        return this.mMsg;
    }

    public String getType() {
        return this.mType;
    }

    /**
     * @return a new builder with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "RoutingError{" +
                "type='" + this.mType + '\'' +
                ", message='" + this.mMsg + '\'' +
                '}';
    }

    public final static class Builder {

        private String mType;
        private String mMsg;

        public Builder() {
        }

        public Builder(RoutingError error) {
            this.mType = error.mType;
            this.mMsg = error.mMsg;
        }

        /**
         * Builds the object.
         *
         * @return the built object
         */
        public RoutingError build() {
            return new RoutingError(this);
        }

        /**
         * The parsed message.
         *
         * @param msg the msg
         *
         * @return the builder
         */
        @JsonProperty("msg")
        public Builder msg(String msg) {
            this.mMsg = msg;
            return this;
        }

        /**
         * The type of the error as String value.
         *
         * @param type the type
         *
         * @return the builder
         */
        @JsonProperty("type")
        public Builder type(String type) {
            this.mType = type;
            return this;
        }

    }

}
