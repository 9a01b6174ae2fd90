package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A gallery item for a {@link PageWidget}
 */
@JsonDeserialize(builder = PageWidgetGalleryItem.Builder.class)
public class PageWidgetGalleryItem
        extends PageWidgetItem
        implements Validatable {

    private final List<IdObject> mDataIds;
    private final Appearance mAppearance;

    private PageWidgetGalleryItem(Builder builder)
    {
        super(builder);
        this.mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
        // There is no default here, unlike the datalist item; a missing appearance stays null.
        this.mAppearance = builder.mAppearance;
    }

    /**
     * Double dispatch to the handle overload for gallery items.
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
     * The Gallery appearance
     *
     * @return The Gallery appearance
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
        // Valid only when there is at least one data id.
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
            extends PageWidgetItemBaseBuilder<Builder, PageWidgetGalleryItem>
    {
        private List<IdObject> mDataIds;
        private Appearance mAppearance;

        /**
         * Create a new builder instance.
         */
        public Builder()
        {
            // Always marks new builders as Type.GALLERY.
            type(Type.GALLERY);
        }

        public Builder(PageWidgetGalleryItem other)
        {
            super(other);
            // Copies the id list so later edits in this builder leave the source gallery
            // untouched.
            this.mDataIds = CollectionUtils.safeCopy(other.mDataIds);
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
            // Stored as given and copied only when build() runs.
            this.mDataIds = dataIds;
            return this;
        }

        /**
         * The gallery appearance
         *
         * @param appearance The gallery appearance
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
         * {@link PageWidgetGalleryItem.Builder#build()}
         *
         * @return A new immutable {@link PageWidgetGalleryItem}
         */
        @Override
        public PageWidgetGalleryItem build()
        {
            return new PageWidgetGalleryItem(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }

    /**
     * The allowed values for the gallery {@link Appearance}
     */
    public enum Appearance
    {
        /**
         * These JSON values differ from those of the datalist Appearance enum, so the two enums
         * cannot be swapped for one another.
         */
        @JsonProperty("default")
        DEFAULT,
        @JsonProperty("galleryTeaserLarge")
        GALLERY_TEASER_LARGE,
        @JsonProperty("gallerySingleSlider")
        GALLERY_SINGLE_SLIDER,
        @JsonProperty("gallerySliderMedium")
        GALLERY_SLIDER_MEDIUM,
        @JsonProperty("gallerySquareGrid")
        GALLERY_SQUARE_GRID
    }
}
