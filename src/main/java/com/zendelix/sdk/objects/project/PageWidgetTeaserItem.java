package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * Teaser item
 */
@JsonDeserialize(builder = PageWidgetTeaserItem.Builder.class)
public class PageWidgetTeaserItem extends PageWidgetItem implements Validatable {

    /**
     * The teaser appearance
     */
    public enum Appearance {

        @JsonProperty("left") LEFT,

        @JsonProperty("right") RIGHT
    }

    /**
     * Factory method for a builder to create a teaser item
     *
     * @return The builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private final Image mImage;
    private final String mButtonUrl;
    private final String mButtonText;
    private final String mBackgroundColor;
    private final boolean mIsTextColorLight;
    private final Appearance mAppearance;

    private PageWidgetTeaserItem(Builder builder) {
        // Base fields are set first, from the same builder.
        super(builder);

        mImage = builder.mImage;
        mButtonUrl = builder.mButtonUrl;
        mButtonText = builder.mButtonText;
        mBackgroundColor = builder.mBackgroundColor;
        // Stays false unless set, which the getter documents as dark text.
        mIsTextColorLight = builder.mIsTextColorLight;
        // A null appearance falls back to LEFT, so getAppearance() never returns null.
        mAppearance = (builder.mAppearance != null) ? builder.mAppearance : Appearance.LEFT;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    /**
     * The teaser appearance. Without specification {@link Appearance#LEFT} is used.
     *
     * @return Teaser appearance
     */
    public Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * The background color of this item.
     *
     * @return Background color
     */
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * The button text.
     *
     * @return Text for a button
     */
    public String getButtonText() {
        return mButtonText;
    }

    /**
     * The button URL.
     *
     * @return URL of the button
     */
    public String getButtonUrl() {
        return mButtonUrl;
    }

    /**
     * The {@code Image} to display. This property is mandatory.
     *
     * @return Image
     */
    public Image getImage() {
        return mImage;
    }

    /**
     * Returns if the color of the text will be light. If not specified
     * the text color will be dark.
     *
     * @return True, if text color is light
     */
    public boolean isTextColorLight() {
        return mIsTextColorLight;
    }

    /**
     * Image, button URL and button text are all required; background colour and appearance may be
     * absent.
     */
    @Override
    public boolean isValid() {

        return mImage != null && mButtonUrl != null && mButtonText != null;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The builder to create a teaser item
     */
    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetTeaserItem> {

        private Image mImage;
        private String mButtonUrl;
        private String mButtonText;
        private String mBackgroundColor;
        private boolean mIsTextColorLight;
        private Appearance mAppearance;

        /**
         * Default constructor
         */
        public Builder() {
            // Presets the TEASER type so items from this builder carry the matching JSON type
            // name.
            type(PageWidgetItem.Type.TEASER);
        }

        /**
         * Creates a builder pre-filled with the values of the given item.
         */
        public Builder(PageWidgetTeaserItem object) {
            super(object);
            // The Image is shared by reference with the source item.
            mImage = object.mImage;
            mButtonUrl = object.mButtonUrl;
            mButtonText = object.mButtonText;
            mBackgroundColor = object.mBackgroundColor;
            mIsTextColorLight = object.mIsTextColorLight;
            mAppearance = object.mAppearance;
        }

        /**
         * The teaser appearance. The default value is {@link Appearance#LEFT}.
         *
         * @see PageWidgetTeaserItem#getAppearance()
         */
        @JsonProperty("appearance")
        public Builder appearance(Appearance appearance) {
            mAppearance = appearance;
            return this;
        }

        /**
         * An optional color for the background.
         *
         * @param backgroundColor Background color
         * @return The builder
         * @see PageWidgetTeaserItem#getBackgroundColor()
         */
        @JsonProperty("bgColor")
        public Builder backgroundColor(String backgroundColor) {
            mBackgroundColor = backgroundColor;
            return this;
        }

        /**
         * The button text. This property is mandatory.
         *
         * @param buttonText Button text
         * @return The builder
         * @see PageWidgetTeaserItem#getButtonText()
         */
        @JsonProperty("buttonText")
        public Builder buttonText(String buttonText) {
            mButtonText = buttonText;
            return this;
        }

        /**
         * The button URL. This property is mandatory.
         *
         * @param buttonUrl URL of the button
         * @return The builder
         * @see PageWidgetTeaserItem#getButtonUrl()
         */
        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl) {
            mButtonUrl = buttonUrl;
            return this;
        }

        /**
         * The {@code Image} to display. This property is mandatory.
         *
         * @param image Image
         * @return The builder
         * @see PageWidgetTeaserItem#getImage()
         */
        @JsonProperty("image")
        public Builder image(Image image) {
            mImage = image;
            return this;
        }

        /**
         * Flag to tell which text color will be used - light or dark.
         *
         * @param isTextColorLight True to use a light color for the text
         * @see PageWidgetTeaserItem#isTextColorLight()
         */
        @JsonProperty("isTextColorLight")
        public Builder isTextColorLight(boolean isTextColorLight) {
            mIsTextColorLight = isTextColorLight;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Builds without validating; call isValid() to check the three required fields.
         */
        @Override
        public PageWidgetTeaserItem build() {
            return new PageWidgetTeaserItem(this);
        }
    }
}
