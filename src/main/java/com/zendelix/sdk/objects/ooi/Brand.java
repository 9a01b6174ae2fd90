/*
 * Names the brand of an object, with an optional id, built immutably through the nested Builder
 * that Jackson uses for JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Brand
 * <p>
 * The brand of an object
 */
@JsonDeserialize(builder = Brand.Builder.class)
public class Brand implements Validatable {

    private final String mId;
    private final String mName;

    private Brand(Builder b) {
        mId = b.mId;
        mName = b.mName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean isValid() {
        // Only the name is required. A brand with an id but no name is invalid, and one with a
        // name but no id is valid.
        return mName != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private String mId;
        private String mName;

        public Builder() {
        }

        /**
         * Copies both fields, so newBuilder() can derive a changed brand without altering this
         * one.
         */
        public Builder(Brand o) {
            mId = o.mId;
            mName = o.mName;
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        public Brand build() {
            return new Brand(this);
        }
    }
}
