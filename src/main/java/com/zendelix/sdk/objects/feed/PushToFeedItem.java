package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * A push to feed item.
 */
@JsonDeserialize(builder = PushToFeedItem.Builder.class)
public class PushToFeedItem extends FeedItem {

    /**
     * Stays null when the JSON has no "snippetAppearance" key, which makes isValid() return false.
     */
    private final SnippetAppearance mSnippetAppearance;
    /**
     * Read from the "pushNotification" JSON key, not "feedPushNotification"; isValid() requires it
     * to be non-null.
     */
    private final FeedPushNotification mFeedPushNotification;
    /**
     * May be null: isValid() does not check it, so a push item without content still counts as
     * valid.
     */
    private final OoiSnippet mContent;

    public static final class Builder extends FeedItem.ChronicleEventBaseBuilder<Builder, PushToFeedItem> {

        private SnippetAppearance mSnippetAppearance;
        private FeedPushNotification mFeedPushNotification;
        private OoiSnippet mContent;

        /**
         * Fixes the item type, so every item built from a fresh builder is tagged
         * PUSH_TO_FEED_ITEM.
         */
        public Builder() {
            type(Type.PUSH_TO_FEED_ITEM);
        }

        /**
         * Copies field references only, so the new item shares its appearance, notification and
         * content objects with the source item.
         */
        public Builder(PushToFeedItem item) {
            super(item);
            mSnippetAppearance = item.mSnippetAppearance;
            mFeedPushNotification = item.mFeedPushNotification;
            mContent = item.mContent;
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
         * Sets the feed push notification.
         *
         * @param feedPushNotification the feed push notification
         *
         * @return the builder
         *
         * @see #feedPushNotification
         */
        @JsonProperty("pushNotification")
        public Builder feedPushNotification(FeedPushNotification feedPushNotification) {
            this.mFeedPushNotification = feedPushNotification;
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
        public PushToFeedItem build() {
            return new PushToFeedItem(this);
        }

    }

    /**
     * Only build() calls this, so instances come from the builder or from Jackson through it.
     */
    private PushToFeedItem(Builder builder) {
        super(builder);
        mSnippetAppearance = builder.mSnippetAppearance;
        mFeedPushNotification = builder.mFeedPushNotification;
        mContent = builder.mContent;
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
     * Returns the push notification data.
     *
     * @return the push notification data
     *
     * @see Builder#feedPushNotification
     */
    public FeedPushNotification getFeedPushNotification() {
        return mFeedPushNotification;
    }

    /**
     * Returns the optional content of this feed item.
     *
     * @return the optional content of this feed item
     *
     * @see Builder#content
     */
    public OoiSnippet getContent() {
        return mContent;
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
        // Content is left out of this check on purpose of the shown logic: an item with null
        // content but a notification and appearance passes.
        return super.isValid()
                && getFeedPushNotification() != null
                && getSnippetAppearance() != null;
    }

}
