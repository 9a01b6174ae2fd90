package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Represents a nested category object.
 */
@JsonDeserialize(builder = CategoryTree.Builder.class)
public class CategoryTree extends Category {

    /**
     * Builder for {@link CategoryTree} objects.
     */
    public static final class Builder extends CategoryBaseBuilder<Builder, CategoryTree> {
        private List<CategoryTree> mCategories;

        private Routing mRouting;

        /**
         * Builds an empty new category tree builder.
         */
        public Builder() {}

        /**
         * Convenience constructor to copy all properties from the given category tree.
         */
        public Builder(CategoryTree categoryTree) {
            super(categoryTree);

            // Copies the child list, but the child trees themselves are shared between the source
            // and the new builder.
            this.mCategories = CollectionUtils.safeCopy(categoryTree.getCategories());
            this.mRouting = categoryTree.getRouting();
        }

        /**
         * @see CategoryTree#getCategories()
         */
        @JsonProperty("category")
        public Builder categories(List<CategoryTree> categories) {
            mCategories = categories;
            return this;
        }

        /**
         * Builds the category tree.
         */
        @Override
        public CategoryTree build() {
            // Child trees are built as their own objects, so the whole tree is built from the
            // bottom up during deserialization.
            return new CategoryTree(this);
        }

        /**
         * @see CategoryTree#getRouting()
         */
        @JsonProperty("routing")
        public Builder routing(Routing routing) {
            mRouting = routing;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    private final List<CategoryTree> mCategories;

    private final Routing mRouting;

    /**
     * Convenience constructor to copy all properties from the given builder.
     */
    private CategoryTree(Builder builder) {
        super(builder);
        // Copies the children list so that later changes to the builder's list do not reach this
        // tree.
        this.mCategories = CollectionUtils.safeCopy(builder.mCategories);
        this.mRouting = builder.mRouting;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a list of category objects
     *
     * @return optional
     */
    public List<CategoryTree> getCategories() {
        return mCategories;
    }

    /**
     * Returns the routing for the category
     *
     * @return optional
     */
    public Routing getRouting() {
        return mRouting;
    }

    /**
     * Returns a new builder with the current values of this instance.
     */
    @Override
    public Builder newBuilder() {
        // Returns the concrete builder, so the routing and the children are kept when the tree is
        // rebuilt.
        return new Builder(this);
    }
}
