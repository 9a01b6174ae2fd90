package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The central object for custom page OOIs.
 */
@JsonDeserialize(builder = CustomPageSnippet.Builder.class)
public class CustomPageSnippet extends Ooi {

    private final String mTeaserText;

    public CustomPageSnippet(CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder) {
        super(builder);

        this.mTeaserText = builder.mTeaserText;
    }

    public static CustomPageBaseBuilder<?, ? extends CustomPageSnippet> builder() {
        return new CustomPageSnippet.Builder();
    }

    /**
     * Returns the custom page teaser text.
     *
     * @return teaserText as String
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * This overrides the superclass check instead of adding to it. It only requires the id, title
     * and type to be non-null, so a blank title still passes.
     */
    @Override
    public boolean isValid() {
        return getId() != null
            && getTitle() != null
            && getType() != null;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Chooses the handle(CustomPageSnippet) overload on the action.
        action.handle(this);
    }

    @Override
    public CustomPageBaseBuilder<?, ? extends CustomPageSnippet> newBuilder() {
        return new CustomPageSnippet.Builder(this);
    }

    /**
     * Base builder for custom page snippets. Chaining is done via the
     * generic T and self(); concrete subclasses override self() to return "this".
     */
    public abstract static class CustomPageBaseBuilder<T extends CustomPageBaseBuilder<T, V>, V extends CustomPageSnippet>
        extends OoiBaseBuilder<T, V> {

        private String mTeaserText;

        /**
         * Fixes the type to CUSTOM_PAGE for every builder derived from this one.
         */
        public CustomPageBaseBuilder() {
            type(OoiType.CUSTOM_PAGE);
        }

        /**
         * Sets the custom page teaser text, optional.
         *
         * @param teaserText the new teaserText
         *
         * @return the builder object
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        /**
         * Copies the superclass state and the teaser text from the existing snippet.
         */
        public CustomPageBaseBuilder(CustomPageSnippet source) {
            super(source);

            this.mTeaserText = source.mTeaserText;
        }
    }

    /**
     * Builds a {@link CustomPageSnippet}.
     *
     * @see #builder()
     * @see Ooi.OoiBaseBuilder
     */
    public static final class Builder extends CustomPageBaseBuilder<CustomPageSnippet.Builder, CustomPageSnippet> {

        public Builder() {
        }

        public Builder(CustomPageSnippet source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public CustomPageSnippet build() {
            return new CustomPageSnippet(this);
        }
    }
}
