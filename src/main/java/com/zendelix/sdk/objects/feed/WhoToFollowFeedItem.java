package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A 'who to follow' feed item.
 */
@JsonDeserialize(builder = WhoToFollowFeedItem.Builder.class)
public class WhoToFollowFeedItem extends FeedItem {

    private final List<IdObject> mContentIds;

    public static final class Builder extends FeedItem.ChronicleEventBaseBuilder<Builder, WhoToFollowFeedItem> {

        private List<IdObject> mContentIds;

        public Builder() {
            // Fixes the item type, so every item built from a fresh builder is tagged
            // WHO_TO_FOLLOW_FEED_ITEM.
            type(FeedItem.Type.WHO_TO_FOLLOW_FEED_ITEM);
        }

        public Builder(WhoToFollowFeedItem item) {
            super(item);
            // The list is copied so that editing the builder cannot change the item it came from.
            mContentIds = CollectionUtils.safeCopy(item.mContentIds);
        }

        /**
         * Sets the content ids.
         *
         * @param contentIds the content ids
         *
         * @return the builder
         *
         * @see #contentIds
         */
        @JsonProperty("contentIds")
        public Builder contentIds(List<IdObject> contentIds) {
            // The list is stored as passed; the copy is made later, in the item's constructor.
            this.mContentIds = contentIds;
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
        public WhoToFollowFeedItem build() {
            return new WhoToFollowFeedItem(this);
        }

    }

    /**
     * Copies the builder's list, so changing the builder after build() does not alter this item.
     */
    public WhoToFollowFeedItem(Builder builder) {
        super(builder);
        mContentIds = CollectionUtils.safeCopy(builder.mContentIds);
    }

    /**
     * Returns the content ids.
     *
     * @return the content ids
     *
     * @see Builder#contentIds
     */
    public List<IdObject> getContentIds() {
        return mContentIds;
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
        // Only the list being non-null is checked, so an empty list still counts as valid.
        return super.isValid()
                && getContentIds() != null;
    }

}
