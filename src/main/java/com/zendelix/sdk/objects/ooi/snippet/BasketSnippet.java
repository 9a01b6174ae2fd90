package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Snippet for 'basket' ooi objects
 */
@JsonDeserialize(builder = BasketSnippet.Builder.class)
public class BasketSnippet extends Ooi {

    private final String mTeaserText;
    private final List<IdObject> mItems;
    private final String mBackgroundColor;
    private final boolean mStarredByLoggedInUser;

    public BasketSnippet(BasketBaseBuilder<?, ? extends BasketSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        // Copies the item list so later edits on the builder do not reach the built snippet.
        mItems = CollectionUtils.safeCopy(builder.mItems);
        mBackgroundColor = builder.mBackgroundColor;
        mStarredByLoggedInUser = builder.mStarredByLoggedInUser;
    }

    /**
     * Creates a builder instance for a basket snippet
     */
    @SuppressWarnings("rawtypes")
    public static BasketBaseBuilder<?, ? extends BasketSnippet> builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * The basket's background color
     */
    @JsonProperty("bgColor")
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * The basket's items
     */
    public List<IdObject> getItems() {
        return mItems;
    }

    /**
     * The basket's teaser text
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public boolean isValid() {
        // A basket needs a category but, unlike point-based snippets, no point.
        return getId() != null && getCategory() != null && getTitle() != null && getType() != null;
    }

    /**
     * Whether the basket is starred by the logged in user
     */
    @JsonProperty("starredByLoggedInUser")
    public boolean starredByLoggedInUser() {
        return mStarredByLoggedInUser;
    }

    @Override
    public BasketBaseBuilder<?, ? extends BasketSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder for a {@link BasketSnippet}
     */
    public static abstract class BasketBaseBuilder<T extends BasketBaseBuilder<T, V>, V extends BasketSnippet>
            extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private List<IdObject> mItems;
        private String mBackgroundColor;
        private boolean mStarredByLoggedInUser;

        public BasketBaseBuilder() {
            type(OoiType.BASKET);
            // Starts with an empty list so addItem, removeItem and clearItems never meet a null
            // list on a fresh builder.
            this.mItems = new ArrayList<>();
        }

        public BasketBaseBuilder(BasketSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            // Copies rather than shares the snippet's list, so editing this builder leaves the
            // source snippet unchanged.
            mItems = CollectionUtils.safeCopy(snippet.mItems);
            mBackgroundColor = snippet.mBackgroundColor;
            mStarredByLoggedInUser = snippet.mStarredByLoggedInUser;
        }

        /**
         * Adds a {@link IdObject} to the basket
         */
        public T addItem(IdObject itemRef) {
            // Skips an item already present by equals, so the same reference is held at most once.
            if (!this.mItems.contains(itemRef)) {
                this.mItems.add(itemRef);
            }
            return self();
        }

        /**
         * Adds an ID of an object to the basket
         */
        public T addItem(String id) {
            // Wraps the bare ID in an IdObject, so duplicate checks compare by IdObject equality.
            return addItem(IdObject.builder()
                    .id(id)
                    .build());
        }

        /**
         * Sets the basket's background color
         */
        @JsonProperty("bgColor")
        public T backgroundColor(String backgroundColor) {
            this.mBackgroundColor = backgroundColor;
            return self();
        }

        /**
         * Clears all items
         */
        public T clearItems() {
            this.mItems.clear();
            return self();
        }

        /**
         * Returns the live list, so changes to it alter what the next build sees.
         */
        public List<IdObject> getItems() {
            return mItems;
        }

        /**
         * Sets the basket's items
         */
        @JsonProperty("items")
        public T items(List<IdObject> items) {
            // A null list becomes an empty one so the item methods stay usable; a non-null list is
            // kept as given, duplicates included.
            this.mItems = (items == null ? new ArrayList<>() : items);
            return self();
        }

        /**
         * Removes a {@link IdObject} from the basket
         */
        public T removeItem(IdObject itemRef) {
            // Removes only the first equal item; an absent item leaves the list unchanged.
            this.mItems.remove(itemRef);
            return self();
        }

        /**
         * Removes an ID of an object from the basket
         */
        public T removeItem(String id) {
            // Builds an IdObject from the ID, so removal matches only if IdObject equality covers
            // the ID.
            return removeItem(IdObject.builder()
                    .id(id)
                    .build());
        }

        /**
         * Sets whether the basket is starred by the logged in user
         */
        @JsonProperty("starredByLoggedInUser")
        public T starredByLoggedInUser(boolean starredByLoggedInUser) {
            this.mStarredByLoggedInUser = starredByLoggedInUser;
            return self();
        }

        /**
         * Sets the teaser text
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

    }

    /**
     * Concrete builder for the basket snippet
     */
    public static final class Builder extends BasketBaseBuilder<Builder, BasketSnippet> {

        public Builder() {
            // Nothing here
        }

        public Builder(BasketSnippet snippet) {
            super(snippet);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public BasketSnippet build() {
            return new BasketSnippet(this);
        }

    }

}
