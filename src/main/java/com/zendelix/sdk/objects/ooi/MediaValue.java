/*
 * Describes one media item by name, title and URL. Jackson reads it from the "name", "title" and
 * "url" keys into the nested Builder, and the private constructor builds it through the builder's
 * extract helpers. None of the three is checked, so any may be null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = MediaValue.Builder.class)
public class MediaValue {

    private final String mTitle;
    private final String mUrl;
    private final String mName;

    private MediaValue(Builder builder) {
        mTitle = Builder.extractTitle(builder);
        mUrl = Builder.extractUrl(builder);
        mName = Builder.extractName(builder);
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractTitle(MediaValue object) {
        return object.mTitle;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractUrl(MediaValue object) {
        return object.mUrl;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mTitle;
        private String mUrl;
        private String mName;

        public Builder() {}

        /**
         * Title and URL come through the package-level extract helpers, while the name is read
         * through getName(). Both routes return the stored field, so the copy matches the source.
         */
        public Builder(MediaValue object) {
            mTitle = MediaValue.extractTitle(object);
            mUrl = MediaValue.extractUrl(object);
            mName = object.getName();
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        /**
         * Returns a new MediaValue on each call, so the builder can be changed and built again
         * without affecting earlier results.
         */
        public MediaValue build() {
            return new MediaValue(this);
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractTitle(Builder object) {
            return object.mTitle;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractUrl(Builder object) {
            return object.mUrl;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractName(Builder object) {
            return object.mName;
        }
    }
}
