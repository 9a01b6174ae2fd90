package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A data list item for a {@link PageWidget}
 */
@JsonDeserialize(builder = PageWidgetDatalistItem.Builder.class)
public class PageWidgetDatalistItem
        extends PageWidgetItem
        implements Validatable {

    private final List<IdObject> mDataIds;
    private final Appearance mAppearance;

    private PageWidgetDatalistItem(Builder builder)
    {
        super(builder);
        this.mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
        // A missing appearance falls back to Appearance.DEFAULT, so getAppearance() never returns
        // null for this type.
        this.mAppearance = builder.mAppearance != null ? builder.mAppearance : Appearance.DEFAULT;
    }

    /**
     * Double dispatch to the handle overload for datalist items.
     */
    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }

    // -------------------------------------------------------------------------
    // Getters

    /**
     * The data object id's
     *
     * @return The data object id's
     */
    public List<IdObject> getDataIds() {
        return this.mDataIds;
    }

    /**
     * The Datalist appearance
     *
     * @return The Datalist appearance
     */
    public Appearance getAppearance() {
        return this.mAppearance;
    }

    // -------------------------------------------------------------------------
    // Implemented interfaces: Validatable

    /**
     * Performs a plain validation without any network requests.
     *
     * @return {@code true} if the minimum requirements are met
     */
    @Override
    public boolean isValid()
    {
        // Valid only when at least one data id is present; an empty id list makes the item
        // invalid.
        return mDataIds.size() > 0;
    }

    // -------------------------------------------------------------------------
    // Builder

    /**
     * Create a new builder instance for this instance. The new builder is
     * initialized with this instances values.
     *
     * @return A new builder instance initialized with this instances values
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Create a new builder instance.
     *
     * @return A new builder instance.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
            extends PageWidgetItemBaseBuilder<Builder, PageWidgetDatalistItem>
    {
        private List<IdObject> mDataIds;
        private Appearance mAppearance;

        /**
         * Create a new builder instance.
         */
        public Builder()
        {
            // Always marks new builders as Type.DATALIST, including those Jackson uses.
            type(Type.DATALIST);
        }

        public Builder(PageWidgetDatalistItem other)
        {
            super(other);
            // Copies the id list so changes in this builder do not reach the source item.
            this.mDataIds = CollectionUtils.safeCopy(other.mDataIds);
            // Here mAppearance is never null, so a copied builder keeps the resolved value rather
            // than null.
            this.mAppearance = other.mAppearance;
        }

        /**
         * The data object ids
         *
         * @param dataIds The data object ids
         * @return The same {@link Builder} instance
         */
        @JsonProperty("dataIds")
        public Builder dataIds(List<IdObject> dataIds)
        {
            // The list is kept as given and copied only when build() runs.
            this.mDataIds = dataIds;
            return this;
        }

        /**
         * The data list appearance
         *
         * @param appearance The data list appearance
         * @return The same {@link Builder} instance
         * @see Appearance
         */
        @JsonProperty("appearance")
        public Builder appearance(Appearance appearance)
        {
            this.mAppearance = appearance;
            return this;
        }

        /**
         * {@link Builder#build()}
         *
         * @return A new immutable {@link PageWidgetDatalistItem}
         */
        @Override
        public PageWidgetDatalistItem build()
        {
            return new PageWidgetDatalistItem(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }

    /**
     * The allowed values for the datalist {@link Appearance}
     */
    public enum Appearance
    {
        /**
         * The JSON names are camelCase strings; an unknown value cannot be mapped to any of these
         * constants.
         */
        @JsonProperty("default")
        DEFAULT,
        @JsonProperty("snippetSliderLarge")
        SNIPPET_SLIDER_LARGE,
        @JsonProperty("snippetSliderSmall")
        SNIPPET_SLIDER_SMALL,
        @JsonProperty("tileSlider")
        TILE_SLIDER,
        @JsonProperty("listSnippet")
        LIST_SNIPPET,
        @JsonProperty("singleSlider")
        SINGLE_SLIDER,
        @JsonProperty("tileSnippet")
        TILE_SNIPPET,
        @JsonProperty("imageSnippet")
        IMAGE_SNIPPET,
        @JsonProperty("flatSnippet")
        FLAT_SNIPPET
    }
}
