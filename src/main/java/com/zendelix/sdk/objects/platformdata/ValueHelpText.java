package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A value help text.
 */
@JsonDeserialize(builder = ValueHelpText.Builder.class)
public class ValueHelpText
    extends IdObject
    implements Validatable
{
    private final String mName;
    private final String mTitle;
    private final Meta mMeta;
    private final IdObject mPrimaryImage;
    private final Texts mTexts;
    private final String mIconClass;
    private final List<Image> mImages;

    private ValueHelpText(Builder builder)
    {
        super(builder);

        mName = builder.mName;
        mTitle = builder.mTitle;
        mMeta = builder.mMeta;
        mPrimaryImage = builder.mPrimaryImage;
        mTexts = builder.mTexts;
        mIconClass = builder.mIconClass;
        // A defensive copy, so later changes to the builder's list are not seen.
        mImages = CollectionUtils.safeCopy(builder.mImages);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The icon class name.
     *
     * @return The icon class name.
     */
    public String getIconClass()
    {
        return mIconClass;
    }

    /**
     * A collection of additional images.
     *
     * @return A collection of additional images.
     */
    public List<Image> getImages()
    {
        return mImages;
    }

    /**
     * The meta data.
     *
     * @return The meta data.
     */
    public Meta getMeta()
    {
        return mMeta;
    }

    /**
     * The name.
     *
     * @return The name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * A light representation of a primary image.
     *
     * @return A light representation of a primary image.
     */
    public IdObject getPrimaryImage()
    {
        return mPrimaryImage;
    }

    /**
     * The texts.
     *
     * @return The texts.
     */
    public Texts getTexts()
    {
        return mTexts;
    }

    /**
     * The title.
     *
     * @return The title.
     */
    public String getTitle()
    {
        return mTitle;
    }

    @Override
    public boolean isValid()
    {
        // Name and title are required along with the inherited checks; meta, texts, images and
        // icon class are optional.
        return super.isValid() && mName != null &&
            mTitle != null;
    }

    /**
     * Returns a builder that starts from every field of this object, with the images list copied.
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * A builder for {@link ValueHelpText} objects.
     *
     * @see ValueHelpText#newBuilder()
     */
    public static class Builder
        extends BaseBuilder<Builder, ValueHelpText>
    {
        private String mName;
        private String mTitle;
        private Meta mMeta;
        private IdObject mPrimaryImage;
        private Texts mTexts;
        private String mIconClass;
        private List<Image> mImages;

        public Builder()
        {
        }

        /**
         * Copies the id data through the superclass first, then this class's fields. Only the
         * images list is copied; meta, texts and primary image are shared references.
         */
        public Builder(ValueHelpText valueHelpText)
        {
            super(valueHelpText);

            mName = valueHelpText.mName;
            mTitle = valueHelpText.mTitle;
            mMeta = valueHelpText.mMeta;
            mPrimaryImage = valueHelpText.mPrimaryImage;
            mTexts = valueHelpText.mTexts;
            mIconClass = valueHelpText.mIconClass;
            mImages = CollectionUtils.safeCopy(valueHelpText.mImages);
        }

        /**
         * No validation here; the images list is copied again when building, so the built object
         * and the builder never share it.
         */
        @Override
        public ValueHelpText build()
        {
            return new ValueHelpText(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }

        /**
         * The icon class name.
         *
         * @param iconClass The icon class name.
         *
         * @return The builder.
         */
        @JsonProperty("iconClass")
        public Builder iconClass(String iconClass)
        {
            this.mIconClass = iconClass;
            return this;
        }

        /**
         * A collection of additional images.
         *
         * @param images A collection of additional images.
         *
         * @return The builder.
         */
        @JsonProperty("images")
        public Builder images(List<Image> images)
        {
            // Stored as given; the copy happens in build, so changing the list before build still
            // has an effect.
            this.mImages = images;
            return this;
        }

        /**
         * The meta data.
         *
         * @param meta The meta data.
         *
         * @return The builder.
         */
        @JsonProperty("meta")
        public Builder meta(Meta meta)
        {
            this.mMeta = meta;
            return this;
        }

        /**
         * The name.
         *
         * @param name The name.
         *
         * @return The builder.
         */
        @JsonProperty("name")
        public Builder name(String name)
        {
            this.mName = name;
            return this;
        }

        /**
         * A light representation of a primary image.
         *
         * @param primaryImage A light representation of a primary image.
         *
         * @return The builder.
         */
        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage)
        {
            // Takes a plain IdObject, not a full image, matching the light representation
            // described above.
            this.mPrimaryImage = primaryImage;
            return this;
        }

        /**
         * The texts.
         *
         * @param texts The texts.
         *
         * @return The builder.
         */
        @JsonProperty("texts")
        public Builder texts(Texts texts)
        {
            this.mTexts = texts;
            return this;
        }

        /**
         * The title.
         *
         * @param title The title.
         *
         * @return The builder.
         */
        @JsonProperty("title")
        public Builder title(String title)
        {
            this.mTitle = title;
            return this;
        }
    }
}
