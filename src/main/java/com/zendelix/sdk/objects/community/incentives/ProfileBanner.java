package com.zendelix.sdk.objects.community.incentives;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * The banner class.
 *
 * @see Builder
 */
@JsonDeserialize(builder = ProfileBanner.Builder.class)
public class ProfileBanner implements Validatable {

    /**
     * A builder for {@link ProfileBanner}
     */
    public final static class Builder {
        private String mName;
        private String mTitle;
        private String mText;
        private IconFontIcon mIcon;
        private String mButtonText;
        private String mButtonUrl;
        private String mBgColor;
        /**
         * A primitive, so false unless set explicitly.
         */
        private boolean mIsTextColorLight;
        private IdObject mBgImage;

        /**
         * Copies every field, including the text-color flag, so the result equals the source until
         * changed.
         */
        public Builder(ProfileBanner profileBanner) {
            this.mName = ProfileBanner.extractName(profileBanner);
            this.mTitle = ProfileBanner.extractTitle(profileBanner);
            this.mText = ProfileBanner.extractText(profileBanner);
            this.mIcon = ProfileBanner.extractIcon(profileBanner);
            this.mButtonText = ProfileBanner.extractButtonText(profileBanner);
            this.mButtonUrl = ProfileBanner.extractButtonUrl(profileBanner);
            this.mBgColor = ProfileBanner.extractBgColor(profileBanner);
            this.mIsTextColorLight = ProfileBanner.extractTextColorLight(profileBanner);
            this.mBgImage = ProfileBanner.extractBgImage(profileBanner);
        }

        public Builder() {
            // Do nothing
        }

        private static String extractName(Builder builder) {
            return builder.mName;
        }

        private static String extractTitle(Builder builder) {
            return builder.mTitle;
        }

        private static String extractText(Builder builder) {
            return builder.mText;
        }

        private static IconFontIcon extractIcon(Builder builder) {
            return builder.mIcon;
        }

        private static String extractButtonText(Builder builder) {
            return builder.mButtonText;
        }

        private static String extractButtonUrl(Builder builder) {
            return builder.mButtonUrl;
        }

        private static String extractBgColor(Builder builder) {
            return builder.mBgColor;
        }

        private static boolean extractTextColorLight(Builder builder) {
            return builder.mIsTextColorLight;
        }

        private static IdObject extractBgImage(Builder builder) {
            return builder.mBgImage;
        }

        /**
         * The background color.
         *
         * @param color The background color
         *
         * @return self for chaining
         */
        @JsonProperty("bgColor")
        public Builder bgColor(String color) {
            this.mBgColor = color;
            return this;
        }

        /**
         * The background image.
         *
         * @param bgImage The background image
         *
         * @return self for chaining
         */
        @JsonProperty("bgImage")
        public Builder bgImage(IdObject bgImage) {
            this.mBgImage = bgImage;
            return this;
        }

        /**
         * Builds the {@link ProfileBanner} object.
         *
         * @see ProfileBanner#isValid()
         *
         * @return The model object
         */
        public ProfileBanner build() {
            return new ProfileBanner(this);
        }

        /**
         * The button text.
         *
         * @param text The button text
         *
         * @return self for chaining
         */
        @JsonProperty("buttonText")
        public Builder buttonText(String text) {
            this.mButtonText = text;
            return this;
        }

        /**
         * The button url.
         *
         * @param url The button url
         *
         * @return self for chaining
         */
        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String url) {
            this.mButtonUrl = url;
            return this;
        }

        /**
         * The icon.
         *
         * @param icon The icon
         *
         * @return self for chaining
         */
        @JsonProperty("icon")
        public Builder icon(IconFontIcon icon) {
            this.mIcon = icon;
            return this;
        }

        /**
         * Whether the text color is light.
         *
         * @param value Whether the text color is light
         *
         * @return self for chaining
         */
        @JsonProperty("isTextColorLight")
        public Builder isTextColorLight(Boolean value) {
            this.mIsTextColorLight = Boolean.TRUE.equals(value);
            return this;
        }

        /**
         * The name.
         *
         * @param name The name
         *
         * @return self for chaining
         */
        @JsonProperty("name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }

        /**
         * The text.
         *
         * @param text The text
         *
         * @return self for chaining
         */
        @JsonProperty("text")
        public Builder text(String text) {
            this.mText = text;
            return this;
        }

        /**
         * The title.
         *
         * @param title The title
         *
         * @return self for chaining
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }
    }

    private static String extractName(ProfileBanner value) {
        return value.mName;
    }

    private static String extractTitle(ProfileBanner value) {
        return value.mTitle;
    }

    private static String extractText(ProfileBanner value) {
        return value.mText;
    }

    private static IconFontIcon extractIcon(ProfileBanner value) {
        return value.mIcon;
    }

    private static String extractButtonText(ProfileBanner value) {
        return value.mButtonText;
    }

    private static String extractButtonUrl(ProfileBanner value) {
        return value.mButtonUrl;
    }

    private static String extractBgColor(ProfileBanner value) {
        return value.mBgColor;
    }

    private static boolean extractTextColorLight(ProfileBanner value) {
        return value.mIsTextColorLight;
    }

    private static IdObject extractBgImage(ProfileBanner value) {
        return value.mBgImage;
    }

    /**
     * Create a new builder instance.
     *
     * @return A new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    private final String mName;
    private final String mTitle;
    private final String mText;
    private final IconFontIcon mIcon;
    private final String mButtonText;
    private final String mButtonUrl;
    private final String mBgColor;
    private final boolean mIsTextColorLight;
    private final IdObject mBgImage;

    /**
     * Copies every builder field; the builder can be reused or changed afterwards without
     * affecting this banner.
     */
    private ProfileBanner(Builder builder) {
        this.mName = Builder.extractName(builder);
        this.mTitle = Builder.extractTitle(builder);
        this.mText = Builder.extractText(builder);
        this.mIcon = Builder.extractIcon(builder);
        this.mButtonText = Builder.extractButtonText(builder);
        this.mButtonUrl = Builder.extractButtonUrl(builder);
        this.mBgColor = Builder.extractBgColor(builder);
        this.mIsTextColorLight = Builder.extractTextColorLight(builder);
        this.mBgImage = Builder.extractBgImage(builder);
    }

    /**
     * The background color.
     *
     * @return The background color
     */
    public String getBgColor() {
        return mBgColor;
    }

    /**
     * The background image.
     *
     * @return The background image
     */
    public IdObject getBgImage() {
        return mBgImage;
    }

    /**
     * The button text.
     *
     * @return The button text
     */
    public String getButtonText() {
        return mButtonText;
    }

    /**
     * The button url.
     *
     * @return The button url
     */
    public String getButtonUrl() {
        return mButtonUrl;
    }

    /**
     * The icon.
     *
     * @return The icon
     */
    public IconFontIcon getIcon() {
        return mIcon;
    }

    /**
     * The name.
     *
     * @return The name
     */
    public String getName() {
        return mName;
    }

    /**
     * The text.
     *
     * @return The text
     */
    public String getText() {
        return mText;
    }

    /**
     * Whether the text color is light.
     *
     * @return Whether the text color is light
     */
    public boolean getTextColorLight() {
        return mIsTextColorLight;
    }

    /**
     * The title.
     *
     * @return The title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Checks that name, title and text are set, as well as a background color or image.
     *
     * @return true if all required values are set
     */
    @Override
    public boolean isValid() {
        // Name, title and text are all required, but a background color or a background image
        // alone is enough; icon and button fields are optional. Only null is checked, so empty
        // strings pass.
        return mName != null && mTitle != null && mText != null && (mBgColor != null || mBgImage != null);
    }

    /**
     * Creates a {@link Builder} instance with all properties set from this instance.
     *
     * @return The prepopulated builder instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

}
