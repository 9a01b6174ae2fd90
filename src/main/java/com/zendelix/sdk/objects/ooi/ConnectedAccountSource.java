/*
 * Immutable title and link pair. Jackson fills the nested Builder through its annotated setters,
 * and build() copies both values into final fields. newBuilder() copies them back into a fresh
 * Builder, so changes are made on a copy and then rebuilt.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Unlike ConnectedAccount it extends no base class, so title and link are its only state.
 */
@JsonDeserialize(
    builder = ConnectedAccountSource.Builder.class
)
public class ConnectedAccountSource {

    private final String mTitle;

    private final String mLink;

    public static Builder builder() {
        return new Builder();
    }

    public static String readLink(ConnectedAccountSource source) {
        return source.mLink;
    }

    public static String readTitle(ConnectedAccountSource source) {
        return source.mTitle;
    }

    private ConnectedAccountSource(Builder builder) {

        mTitle = Builder.readTitle(builder);
        mLink = Builder.readLink(builder);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getLink() {
        return mLink;
    }

    public String getTitle() {
        return mTitle;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private String mTitle;

        private String mLink;

        public static String readLink(Builder builder) {
            return builder.mLink;
        }

        public static String readTitle(Builder builder) {
            return builder.mTitle;
        }

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(); both fields are copied, so build() on it without
         * changes yields the same values.
         */
        public Builder(ConnectedAccountSource object) {

            mTitle = ConnectedAccountSource.readTitle(object);
            mLink = ConnectedAccountSource.readLink(object);
        }

        /**
         * Fields never set stay null; nothing is checked before construction.
         */
        public ConnectedAccountSource build() {
            return new ConnectedAccountSource(this);
        }

        @JsonProperty("link")
        public Builder link(String link) {
            mLink = link;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

    }

}
