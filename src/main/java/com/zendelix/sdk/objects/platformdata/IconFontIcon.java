package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * An icon font icon.
 */
@JsonDeserialize(builder = IconFontIcon.Builder.class)
public class IconFontIcon
    implements Validatable
{
    private final String mName;
    /**
     * Color value and color name are separate fields and neither is needed for validity.
     */
    private final String mColor;
    private final String mColorName;

    private IconFontIcon(Builder builder)
    {
        mName = builder.mName;
        mColor = builder.mColor;
        mColorName = builder.mColorName;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The color value.
     *
     * @return The color value
     *
     * @see #getName()
     */
    public String getColor()
    {
        return mColor;
    }

    /**
     * The color name.
     *
     * @return The color name
     *
     * @see #getName()
     */
    public String getColorName()
    {
        return mColorName;
    }

    /**
     * The name.
     *
     * @return The name
     */
    public String getName()
    {
        return mName;
    }

    @Override
    public boolean isValid()
    {
        // Only the name decides validity; an icon with no color or color name is still valid.
        return mName != null;
    }

    /**
     * Copies all three fields into a new builder; the built icon itself stays unchanged.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * A builder for {@link IconFontIcon} objects.
     *
     * @see IconFontIcon#newBuilder()
     */
    public static final class Builder
    {
        private String mName;
        private String mColor;
        private String mColorName;

        private Builder()
        {
        }

        /**
         * Private, so callers get a prefilled builder only through newBuilder.
         */
        private Builder(IconFontIcon iconFontIcon)
        {
            mName = iconFontIcon.mName;
            mColor = iconFontIcon.mColor;
            mColorName = iconFontIcon.mColorName;
        }

        /**
         * No check happens here, so a null name yields an icon for which isValid returns false.
         */
        public IconFontIcon build()
        {
            return new IconFontIcon(this);
        }

        /**
         * The color value.
         *
         * @param color The color value
         *
         * @return The builder
         */
        @JsonProperty("color")
        public Builder color(String color)
        {
            this.mColor = color;
            return this;
        }

        /**
         * The color name.
         *
         * @param colorName The color name
         *
         * @return The builder
         */
        @JsonProperty("colorName")
        public Builder colorName(String colorName)
        {
            this.mColorName = colorName;
            return this;
        }

        /**
         * The name.
         *
         * @param name The name
         *
         * @return The builder
         */
        @JsonProperty("name")
        public Builder name(String name)
        {
            this.mName = name;
            return this;
        }

    }
}
