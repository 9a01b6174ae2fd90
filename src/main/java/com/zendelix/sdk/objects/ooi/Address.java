/*
 * Holds a postal address with four named string fields plus a map of any other JSON properties, so
 * unknown keys survive a read-and-write round trip. During deserialization Jackson calls the named
 * builder methods for known keys and routes every other key to Builder.set through @JsonAnySetter.
 * On output, @JsonAnyGetter writes the map entries back as top-level properties. Both the
 * constructor and the copying Builder store an empty extra map as null and otherwise take a new
 * HashMap of the entries.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

/**
 * Address
 * <p>
 * Address model
 */
@JsonDeserialize(builder = Address.Builder.class)
public class Address {

    private final String mStreetAddress;
    private final String mZipcode;
    private final String mTown;
    private final String mCountry;

    /**
     * Null stands for no extra fields; once built, this is never an empty map.
     */
    private final Map<String, Object> mAdditionalFields;

    private Address(Builder b) {
        mStreetAddress = b.mStreetAddress;
        mZipcode = b.mZipcode;
        mTown = b.mTown;
        mCountry = b.mCountry;
        mAdditionalFields = b.mAdditionalFields == null || b.mAdditionalFields.isEmpty() ? null : new HashMap<>(b.mAdditionalFields);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Object get(final String key) {
        // Unknown keys give null. So does any key when no extra fields exist, since
        // getAdditionalFields() then supplies an empty map.
        return getAdditionalFields().get(key);
    }

    /**
     * Additional map of fields
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalFields() {
        // With no extra fields, a new empty map is returned on each call, so puts on it are not
        // kept. Otherwise the object's own map is returned, and changes to it show in later calls.
        return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getStreetAddress() {
        return mStreetAddress;
    }

    public String getTown() {
        return mTown;
    }

    public String getZipcode() {
        return mZipcode;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private String mStreetAddress;
        private String mZipcode;
        private String mTown;
        private String mCountry;
        private Map<String, Object> mAdditionalFields;

        public Builder() {
        }

        public Builder(Address o) {
            mStreetAddress = o.mStreetAddress;
            mZipcode = o.mZipcode;
            mTown = o.mTown;
            mCountry = o.mCountry;
            mAdditionalFields = o.mAdditionalFields == null || o.mAdditionalFields.isEmpty() ? null : new HashMap<>(o.mAdditionalFields);
        }

        @JsonProperty("country")
        public Builder country(String country) {
            mCountry = country;
            return this;
        }

        @JsonAnySetter
        public Builder set(final String key, final Object value) {
            // The map is created lazily on the first extra key.
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }
            // A null value deletes the key instead of storing null, so a JSON null for an unknown
            // property drops it. For example, set("floor", 2) then set("floor", null) leaves the
            // map empty, and build() then stores null.
            if (value == null) {
                mAdditionalFields.remove(key);
            } else {
                mAdditionalFields.put(key, value);
            }
            return this;
        }

        @JsonProperty("streetAddress")
        public Builder streetAddress(String streetAddress) {
            mStreetAddress = streetAddress;
            return this;
        }

        @JsonProperty("town")
        public Builder town(String town) {
            mTown = town;
            return this;
        }

        @JsonProperty("zipcode")
        public Builder zipcode(String zipcode) {
            mZipcode = zipcode;
            return this;
        }

        public Address build() {
            return new Address(this);
        }
    }
}
