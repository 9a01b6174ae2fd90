/*
 * Immutable share-link model that holds a long url and an optional short url. It is created
 * through its nested Builder, which Jackson uses for deserialization via the url and shortUrl
 * setters. build() passes the builder to the private constructor, and newBuilder() seeds a builder
 * from an existing instance so an altered copy can be built. Validity adds a non-null url to the
 * inherited IdObject check.
 */
package com.zendelix.sdk.objects.community.share;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * A ShareableObject holds the urls of a share link.
 */
@JsonDeserialize(builder = ShareableObject.Builder.class)
public class ShareableObject extends IdObject implements Validatable {

    private final String mUrl;
    private final String mShortUrl;

    /**
     * Setters return self() so they chain, and build() is the only path to an instance because the
     * constructor is private.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, ShareableObject> {
        private String mUrl;
        private String mShortUrl;

        public Builder() {}

        /**
         * Creates a new builder from an existing ShareableObject.
         *
         * @param sample The ShareableObject object to build upon
         */
        public Builder(ShareableObject sample) {
            super(sample);

            mUrl = sample.mUrl;
            mShortUrl = sample.mShortUrl;
        }

        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return self();
        }

        @JsonProperty("shortUrl")
        public Builder shortUrl(String shortUrl) {
            mShortUrl = shortUrl;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ShareableObject build() {
            return new ShareableObject(this);
        }
    }

    /**
     * @return A new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private ShareableObject(Builder builder) {
        super(builder);

        mUrl = builder.mUrl;
        mShortUrl = builder.mShortUrl;
    }

    public String getShortUrl() {
        return mShortUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // shortUrl is optional, so an object with only a url still passes.
        return super.isValid() && mUrl != null;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

}
