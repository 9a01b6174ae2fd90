/*
 * Represents a logo as an IdObject with a title, deserialized from JSON through the nested
 * Builder. The Builder extends IdObject.BaseBuilder with itself and Logo as type arguments and
 * returns this from self(), and both constructors hand the inherited part to super before copying
 * the title.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A {@link Logo} object.
 */
@JsonDeserialize(builder = Logo.Builder.class)
public class Logo extends IdObject {

    private final String mTitle;

    @Override
    public Logo.Builder newBuilder() {
        return new Logo.Builder(this);
    }

    public String getTitle() {
        return mTitle;
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Logo> {
        private String mTitle;

        public Builder() {
            super();
        }

        /**
         * Copies the IdObject part through super(logo) and then the title, so a rebuilt logo keeps
         * both.
         */
        public Builder(Logo logo) {
            super(logo);
            mTitle = extractTitle(logo);
        }

        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @Override
        public Logo build() {
            return new Logo(this);
        }
    }

    /**
     * Private; reached only through Builder.build().
     */
    private Logo(Builder builder) {
        super(builder);
        mTitle = extractTitle(builder);
    }

    private static String extractTitle(Logo.Builder builder) {
        return builder.mTitle;
    }

    private static String extractTitle(Logo object) {
        return object.mTitle;
    }

    public static Logo.Builder builder() {
        return new Logo.Builder();
    }
}
