/*
 * Holds a landing page snippet: the shared Ooi fields plus one teaser text, built through a
 * generic builder that Jackson also uses to deserialize it, and turned back into a prefilled
 * builder by newBuilder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A snippet of a landing page object.
 */
@JsonDeserialize(builder = LandingPageSnippet.Builder.class)
public class LandingPageSnippet extends Ooi
{
    private final String mTeaserText;

    public LandingPageSnippet(LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder)
    {
        super(builder);

        mTeaserText = builder.mTeaserText;
    }

    public static LandingPageBaseBuilder<?, ? extends LandingPageSnippet> builder()
    {
        return new LandingPageSnippet.Builder();
    }

    @Override
    public void apply(OoiSnippetAction action)
    {
        // Passing this with its static type picks the action's handle overload for
        // LandingPageSnippet, so the action can react to each snippet kind without type checks.
        action.handle(this);
    }

    /**
     * Return the teaser text.
     *
     * @return The teaser text.
     */
    public String getTeaserText()
    {
        return mTeaserText;
    }

    @Override
    public boolean isValid()
    {
        // Teaser text is not checked, so a snippet without one still counts as valid.
        return getId() != null && getTitle() != null && getType() != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public LandingPageBaseBuilder<?, ? extends LandingPageSnippet> newBuilder()
    {
        return new LandingPageSnippet.Builder(this);
    }

    @SuppressWarnings("unchecked")
    public abstract static class LandingPageBaseBuilder<T extends LandingPageBaseBuilder<T, V>, V extends LandingPageSnippet>
        extends OoiBaseBuilder<T, V>
    {
        private String mTeaserText;

        public LandingPageBaseBuilder()
        {
            // Presets the type, so snippets from builder() or from Jackson carry the landing page
            // type without an explicit call.
            type(OoiType.LANDING_PAGE);
        }

        public LandingPageBaseBuilder(LandingPageSnippet landingPage)
        {
            super(landingPage);

            mTeaserText = landingPage.mTeaserText;
        }

        /**
         * Set the teaser text.
         *
         * @param teaserText String
         *
         * @return This builder.
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText)
        {
            this.mTeaserText = teaserText;
            // Returning self() as T keeps the concrete builder type, so setters declared on a
            // subclass builder stay available in a chain.
            return self();
        }
    }

    public static final class Builder
        extends LandingPageBaseBuilder<Builder, LandingPageSnippet>
    {
        public Builder()
        {
        }

        public Builder(LandingPageSnippet landingPage)
        {
            super(landingPage);
        }

        @Override
        public LandingPageSnippet build()
        {
            return new LandingPageSnippet(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }
}
