/*
 * Immutable text and icon pair, deserialized by Jackson through its Builder or built in code, with
 * newBuilder() for edited copies. The builder copies both strings without checks, so either one
 * may be null despite the getter annotations.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Represents a tendency consisting of a text and an icon.
 */
@SuppressWarnings("NullableProblems")
@JsonDeserialize(builder = Tendency.Builder.class)
public class Tendency {

    @NonNull
    private final String mText;

    @NonNull
    private final String mIcon;

    /**
     * The order of the two assignments does not matter: each field is copied straight across
     * without any default or check.
     */
    private Tendency(Builder builder) {
        mIcon = builder.mIcon;
        mText = builder.mText;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public String getIcon() {
        return mIcon;
    }

    @NonNull
    public String getText() {
        return mText;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        @Nullable
        private String mText;

        @Nullable
        private String mIcon;

        public Builder() {}

        /**
         * Preloads both fields from an existing instance, so a copy that changes only the icon
         * keeps the original text.
         */
        public Builder(@NonNull Tendency tendency) {
            mText = tendency.getText();
            mIcon = tendency.getIcon();
        }

        @NonNull
        @JsonProperty("text")
        public Builder text(@Nullable String text) {
            mText = text;

            return this;
        }

        @NonNull
        @JsonProperty("icon")
        public Builder icon(@Nullable String icon) {
            mIcon = icon;

            return this;
        }

        /**
         * The builder is left unchanged, so later setter calls followed by another build() produce
         * a separate Tendency.
         */
        @NonNull
        public Tendency build() {
            return new Tendency(this);
        }

    }

}
