/*
 * Models a license record that extends IdObject with a short label and a URL, both read from JSON
 * through the nested Builder. The Builder extends IdObject.BaseBuilder with itself and License as
 * type arguments and returns this from self(). Its copy constructor and License's constructor each
 * call super first, so the IdObject part is carried over before the two local fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A {@link License} object.
 */
@JsonDeserialize(builder = License.Builder.class)
public class License extends IdObject {

    private final String mShort;

    private final String mUrl;

    @Override
    public License.Builder newBuilder() {
        return new License.Builder(this);
    }

    public String getShort() {
        return mShort;
    }

    public String getUrl() {
        return mUrl;
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, License> {
        private String mShort;
        private String mUrl;

        public Builder() {
            super();
        }

        public Builder(License license) {
            super(license);
            mShort = extractShort(license);
            mUrl = extractUrl(license);
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * The JSON key is short, but the setter is named shortTitle because short is a reserved
         * word in Java and cannot name a method.
         */
        @JsonProperty("short")
        public Builder shortTitle(String shortTitle) {
            this.mShort = shortTitle;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String url) {
            this.mUrl = url;
            return this;
        }

        @Override
        public License build() {
            return new License(this);
        }
    }

    /**
     * Private, so instances come only from Builder.build(); unset fields stay null.
     */
    private License(Builder builder) {
        super(builder);
        mShort = extractShort(builder);
        mUrl = extractUrl(builder);
    }

    private static String extractShort(License.Builder builder) {
        return builder.mShort;
    }

    private static String extractShort(License object) {
        return object.mShort;
    }

    private static String extractUrl(License.Builder builder) {
        return builder.mUrl;
    }

    private static String extractUrl(License object) {
        return object.mUrl;
    }

    public static License.Builder builder() {
        return new License.Builder();
    }
}
