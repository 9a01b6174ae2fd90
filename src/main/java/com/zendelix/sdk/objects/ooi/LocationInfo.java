/*
 * Holds a location's address and name as an immutable value created by the nested Builder, which
 * Jackson fills from the address and name keys. Builder setters store their argument and return
 * this for chaining, build() copies both values into final fields, and newBuilder() seeds a fresh
 * builder from an instance to make a changed copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Location informations.
 */
@JsonDeserialize(builder = LocationInfo.Builder.class)
public class LocationInfo {
    private final Address mAddress;
    private final String mName;

    public static final class Builder {
        private Address mAddress;
        private String mName;

        public Builder() {
        }

        /**
         * Shares the Address reference with the source instance rather than creating a new
         * Address.
         */
        public Builder(LocationInfo locationInfo) {
            mAddress = extractAddress(locationInfo);
            mName = extractName(locationInfo);
        }

        @JsonProperty("address")
        public Builder address(Address address) {
            this.mAddress = address;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }

        public LocationInfo build() {
            return new LocationInfo(this);
        }
    }

    /**
     * Private, so only build() creates instances; unset fields remain null.
     */
    private LocationInfo(Builder builder) {
        mAddress = extractAddress(builder);
        mName = extractName(builder);
    }

    public Address getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    private static Address extractAddress(Builder builder) {
        return builder.mAddress;
    }

    private static Address extractAddress(LocationInfo object) {
        return object.mAddress;
    }

    private static String extractName(Builder builder) {
        return builder.mName;
    }

    private static String extractName(LocationInfo object) {
        return object.mName;
    }

    /**
     * Same as new Builder(), with both fields starting null.
     */
    public static Builder builder() {
        return new Builder();
    }
}
