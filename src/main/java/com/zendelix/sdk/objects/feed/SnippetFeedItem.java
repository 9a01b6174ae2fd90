package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;

/**
 * A snippet feed item.
 */
@JsonDeserialize(builder = SnippetFeedItem.Builder.class)
public class SnippetFeedItem extends FeedItem {

    /**
     * isValid() requires this, unlike in PushToFeedItem where content may be null.
     */
    private final OoiSnippet mContent;
    private final SnippetAppearance mSnippetAppearance;
    /**
     * Null for items that are not promoted; isValid() does not look at it.
     */
    private final OrganizationSnippet mPromotedBy;

    public static final class Builder extends FeedItem.ChronicleEventBaseBuilder<Builder, SnippetFeedItem> {

        private OoiSnippet mContent;
        private SnippetAppearance mSnippetAppearance;
        private OrganizationSnippet mPromotedBy;

        /**
         * Fixes the item type, so every item built from a fresh builder is tagged
         * SNIPPET_FEED_ITEM.
         */
        public Builder() {
            type(Type.SNIPPET_FEED_ITEM);
        }

        /**
         * Copies field references only, so the new item shares its content, appearance and
         * promoter objects with the source item.
         */
        public Builder(SnippetFeedItem item) {
            super(item);
            mContent = item.mContent;
            mSnippetAppearance = item.mSnippetAppearance;
            mPromotedBy = item.mPromotedBy;
        }

        /**
         * Sets the snippet appearance.
         *
         * @param snippetAppearance the snippet appearance
         *
         * @return the builder
         *
         * @see #snippetAppearance
         */
        @JsonProperty("snippetAppearance")
        public Builder snippetAppearance(SnippetAppearance snippetAppearance) {
            this.mSnippetAppearance = snippetAppearance;
            return self();
        }

        /**
         * Sets the content.
         *
         * @param content the content
         *
         * @return the builder
         *
         * @see #content
         */
        @JsonProperty("content")
        public Builder content(OoiSnippet content) {
            this.mContent = content;
            return self();
        }

        /**
         * Sets the promoting organization.
         *
         * @param promotedBy the promoting organization
         *
         * @return the builder
         *
         * @see #promotedBy
         */
        @JsonProperty("promotedBy")
        public Builder promotedBy(OrganizationSnippet promotedBy) {
            this.mPromotedBy = promotedBy;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Creates the object.
         *
         * @return the object
         */
        @Override
        public SnippetFeedItem build() {
            return new SnippetFeedItem(this);
        }

    }

    /**
     * Only build() calls this, so instances come from the builder or from Jackson through it.
     */
    private SnippetFeedItem(Builder builder) {
        super(builder);
        mContent = builder.mContent;
        mSnippetAppearance = builder.mSnippetAppearance;
        mPromotedBy = builder.mPromotedBy;
    }

    /**
     * Returns the snippet appearance.
     *
     * @return the snippet appearance
     *
     * @see Builder#snippetAppearance
     */
    public SnippetAppearance getSnippetAppearance() {
        return mSnippetAppearance;
    }

    /**
     * Returns the content of this feed item.
     *
     * @return the content of this feed item
     *
     * @see Builder#content
     */
    public OoiSnippet getContent() {
        return mContent;
    }

    /**
     * If this is a promoted feed item, returns the promoting organization.
     *
     * @return a value, if this is a promoted feed item, null otherwise
     *
     * @see Builder#promotedBy
     */
    public OrganizationSnippet getPromotedBy() {
        return mPromotedBy;
    }

    /**
     * Returns a new builder of this object.
     *
     * @return a new builder of this object
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns true if the object is valid.
     *
     * @return true if the object is valid
     */
    @Override
    public boolean isValid() {
        // On top of the base checks this item needs content, an appearance and a header; a missing
        // promoter does not make it invalid.
        return super.isValid()
                && getContent() != null
                && getSnippetAppearance() != null
                && getHeader() != null;
    }

}
