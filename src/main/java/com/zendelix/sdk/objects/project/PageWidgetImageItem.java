package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * Image item
 */
@JsonDeserialize(builder = PageWidgetImageItem.Builder.class)
public class PageWidgetImageItem extends PageWidgetItem implements Validatable {

    /**
     * The content part appearance/position of the image item
     */
    public enum Appearance {

        /** The image is on top */
        @JsonProperty("top") TOP,

        /** The image is on bottom */
        @JsonProperty("bottom") BOTTOM,

        /** The image is on right side */
        @JsonProperty("right") RIGHT
    }

    /**
     * Factory method for a builder to create an image item
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private final Image mImage;
    private final Appearance mAppearance;

    /**
     * Runs the base constructor first so type, title, HTML text and the collapsible flag come from
     * the same builder.
     */
    private PageWidgetImageItem(Builder builder) {
        super(builder);

        mImage = builder.mImage;
        // A null appearance, whether never set or set to null, falls back to TOP, so the field is
        // never null.
        mAppearance = (builder.mAppearance != null) ? builder.mAppearance : Appearance.TOP;
    }

    /**
     * Double dispatch: the action receives this item as its image-item overload.
     */
    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    /**
     * The {@code Image} to display
     *
     * @return Image
     */
    public Image getImage() {
        return mImage;
    }

    /**
     * The appearance/position of the image within the text
     *
     * @return Appearance
     */
    public Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * Only the image is required; a null image makes the item invalid, whatever the appearance.
     */
    @Override
    public boolean isValid() {

        return mImage != null;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The builder to create an image item
     */
    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetImageItem> {

        private Image mImage;
        private Appearance mAppearance;

        /**
         * Default constructor
         */
        public Builder() {
            // Presets the type so a builder made here always yields IMAGE; a later type() call can
            // still overwrite it.
            type(PageWidgetItem.Type.IMAGE);
        }

        /**
         * Creates a builder pre-filled with the values of the given item.
         */
        public Builder(PageWidgetImageItem object) {
            super(object);
            // The same Image reference is shared with the source item, not copied.
            mImage = object.mImage;
            mAppearance = object.mAppearance;
        }

        /**
         * The appearance/position of the image within the text. The default value is {@link Appearance#TOP}
         */
        @JsonProperty("appearance")
        public Builder appearance(Appearance appearance) {
            mAppearance = appearance;
            return this;
        }

        /**
         * The image itself. This property is mandatory.
         *
         * @see PageWidgetImageItem#getImage()
         */
        @JsonProperty("image")
        public Builder image(Image image) {
            mImage = image;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Builds without validating; call isValid() to check that an image was set.
         */
        @Override
        public PageWidgetImageItem build() {
            return new PageWidgetImageItem(this);
        }
    }
}
