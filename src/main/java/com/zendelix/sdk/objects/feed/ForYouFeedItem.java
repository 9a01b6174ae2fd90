/*
 * Models a "For You" feed entry: a list of content ids, an item count, button text and an image,
 * on top of FeedItem's header and display fields. Jackson selects it for type "forYouFeedItem" and
 * builds it through Builder, whose default constructor presets that type. The content id list
 * passes through CollectionUtils.safeCopy at both hand-offs: when the item is built, and when
 * newBuilder() loads a builder from it.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A "For You" feed item.
 */
@JsonDeserialize(builder = ForYouFeedItem.Builder.class)
public class ForYouFeedItem extends FeedItem {

    private final List<IdObject> mContentIds;

    /**
     * Stored as an int, so a missing itemCount reads as 0. Nothing checks it against the size of
     * the content id list.
     */
    private final int mItemCount;

    private final String mButtonText;

    private final IdObject mImage;

    public ForYouFeedItem(Builder builder) {
        super(builder);
        mButtonText = Builder.extractButtonText(builder);
        mItemCount = Builder.extractItemCount(builder);
        mImage = Builder.extractImage(builder);
        // Taken from the builder via CollectionUtils.safeCopy, the same call the copy constructor
        // applies on the way back.
        mContentIds = CollectionUtils.safeCopy(Builder.extractContentIds(builder));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Needs the type plus image and button text. contentIds and itemCount are not checked, so an
     * item with no ids and a count of 0 still passes.
     */
    @Override
    public boolean isValid() {
        return super.isValid()
                && mImage != null
                && mButtonText != null;
    }

    /**
     * A text for display on a button.
     */
    public String getButtonText() {
        return mButtonText;
    }

    /**
     * A list of content ids.
     */
    public List<IdObject> getContentIds() {
        return mContentIds;
    }

    /**
     * An image object.
     */
    public IdObject getImage() {
        return mImage;
    }

    /**
     * A number of items.
     */
    public int getItemCount() {
        return mItemCount;
    }

    public static final class Builder extends ChronicleEventBaseBuilder<Builder, ForYouFeedItem> {

        private String mButtonText;
        private int mItemCount;
        private IdObject mImage;
        private List<IdObject> mContentIds;

        /**
         * Presets FOR_YOU_FEED_ITEM so code-built items pass the type check. When deserializing,
         * the "type" value later sets the same constant.
         */
        public Builder() {
            super();
            type(Type.FOR_YOU_FEED_ITEM);
        }

        @JsonProperty("contentIds")
        public Builder contentIds(List<IdObject> contentIds) {
            this.mContentIds = contentIds;
            return self();
        }

        @JsonProperty("itemCount")
        public Builder itemCount(int itemCount) {
            this.mItemCount = itemCount;
            return self();
        }

        @JsonProperty("buttonText")
        public Builder buttonText(String buttonText) {
            this.mButtonText = buttonText;
            return self();
        }

        @JsonProperty("image")
        public Builder image(IdObject image) {
            this.mImage = image;
            return self();
        }

        /**
         * Loads every field from an existing item for newBuilder(), applying safeCopy to the id
         * list as the constructor does.
         */
        public Builder(ForYouFeedItem object) {
            super(object);
            this.mButtonText = ForYouFeedItem.extractButtonText(object);
            this.mItemCount = ForYouFeedItem.extractItemCount(object);
            this.mImage = ForYouFeedItem.extractImage(object);
            this.mContentIds = CollectionUtils.safeCopy(ForYouFeedItem.extractContentIds(object));
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ForYouFeedItem build() {
            return new ForYouFeedItem(this);
        }

        public static String extractButtonText(Builder builder) {
            return builder.mButtonText;
        }

        public static int extractItemCount(Builder builder) {
            return builder.mItemCount;
        }

        public static IdObject extractImage(Builder builder) {
            return builder.mImage;
        }

        public static List extractContentIds(Builder builder) {
            return builder.mContentIds;
        }
    }

    public static String extractButtonText(ForYouFeedItem object) {
        return object.mButtonText;
    }

    public static int extractItemCount(ForYouFeedItem object) {
        return object.mItemCount;
    }

    public static IdObject extractImage(ForYouFeedItem object) {
        return object.mImage;
    }

    public static List extractContentIds(ForYouFeedItem object) {
        return object.mContentIds;
    }
}
