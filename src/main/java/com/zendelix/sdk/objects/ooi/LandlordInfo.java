/*
 * Holds a landlord's name and address as an immutable value that Jackson builds through the nested
 * Builder, as the @JsonDeserialize annotation directs. The JSON keys name and address go to the
 * builder's setters, build() copies them into the final fields, and newBuilder() copies them back
 * out so a changed copy can be made without touching the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Information about the landlord.
 */
@JsonDeserialize(builder = LandlordInfo.Builder.class)
public class LandlordInfo {
    private final String mName;
    private final Address mAddress;

    public static final class Builder {
        private String mName;
        private Address mAddress;

        public Builder() {
        }

        /**
         * Seeds the builder from an existing instance; the Address reference is shared with that
         * instance, not copied.
         */
        public Builder(LandlordInfo landlordInfo) {
            mName = extractName(landlordInfo);
            mAddress = extractAddress(landlordInfo);
        }

        @JsonProperty("name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }

        @JsonProperty("address")
        public Builder address(Address address) {
            this.mAddress = address;
            return this;
        }

        public LandlordInfo build() {
            return new LandlordInfo(this);
        }
    }

    /**
     * Reachable only through Builder.build(); any field left unset on the builder stays null.
     */
    private LandlordInfo(Builder builder) {
        mName = extractName(builder);
        mAddress = extractAddress(builder);
    }

    public String getName() {
        return mName;
    }

    public Address getAddress() {
        return mAddress;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    private static String extractName(Builder builder) {
        return builder.mName;
    }

    private static String extractName(LandlordInfo object) {
        return object.mName;
    }

    private static Address extractAddress(Builder builder) {
        return builder.mAddress;
    }

    private static Address extractAddress(LandlordInfo object) {
        return object.mAddress;
    }

    public static Builder builder() {
        return new Builder();
    }
}
