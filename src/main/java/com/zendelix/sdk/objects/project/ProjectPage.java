package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A project page that can be a discoverPage, challengesPage or socialGroupsPage.
 */
@JsonDeserialize(builder = ProjectPage.Builder.class)
public class ProjectPage implements Validatable {

    /**
     * The project page type
     */
    public enum Type {

        /** A page with a discovery theme */
        @JsonProperty("discoverPage")
        DISCOVER_PAGE("discoverPage"),

        /** A page with a challenge theme */
        @JsonProperty("challengesPage")
        CHALLENGES_PAGE("challengesPage"),

        /** A page with a social group theme */
        @JsonProperty("socialGroupsPage")
        SOCIALGROUPS_PAGE("socialGroupsPage");

        /**
         * Holds the string given to the constructor, separate from the JsonProperty name used for
         * JSON.
         */
        public final String mRawValue;

        private Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final String mTitle;
    private final Type mType;
    private final Texts mTexts;
    private final Icon mLogo;
    private final IdObject mPrimaryImage;
    private final List<Image> mImages;
    private final List<IdObject> mFeatured;
    private final List<PageContent> mBasic;

    /**
     * Single-valued fields are shared by reference, while the three lists go through
     * CollectionUtils.safeCopy.
     */
    private ProjectPage(Builder builder) {
        mTitle = builder.mTitle;
        mType = builder.mType;
        mTexts = builder.mTexts;
        mLogo = builder.mLogo;
        mPrimaryImage = builder.mPrimaryImage;
        // The copied lists cannot be changed through the builder after build().
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mFeatured = CollectionUtils.safeCopy(builder.mFeatured);
        mBasic = CollectionUtils.safeCopy(builder.mBasic);
    }

    /**
     * The basic page contents.
     *
     * @return A list of {@code PageContent}s
     */
    public List<PageContent> getBasic() {
        return mBasic;
    }

    /**
     * The featured IDs.
     *
     * @return A list of {@code IdObject}s
     */
    public List<IdObject> getFeatured() {
        return mFeatured;
    }

    /**
     * The images.
     *
     * @return A list of {@code Image}s
     */
    public List<Image> getImages() {
        return mImages;
    }

    /**
     * Any logo that is related to the project page.
     *
     * @return The logo as an {@code Icon}
     */
    public Icon getLogo() {
        return mLogo;
    }

    /**
     * Main image that represents the project page.
     *
     * @return The image as an {@code IdObject}
     */
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    /**
     * The texts of the project page.
     *
     * @return The texts
     */
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * The project page title.
     *
     * @return Title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the project page type.
     *
     * @return The {@code Type} of the project page
     */
    public Type getType() {
        return mType;
    }

    /**
     * Only the type is required; every other field, including the lists, may be absent.
     */
    @Override
    public boolean isValid() {

        return mType != null;
    }

    /**
     * Returns a new builder of a copy of this instance.
     *
     * @return Pre-initialized builder instance
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder to create a new {@code ProjectPage}.
     */
    public static final class Builder {

        private String mTitle;
        private Type mType;
        private Texts mTexts;
        private Icon mLogo;
        private IdObject mPrimaryImage;
        private List<Image> mImages;
        private List<IdObject> mFeatured;
        private List<PageContent> mBasic;

        public Builder() {}

        /**
         * Lists are copied so editing this builder leaves the source page unchanged, while the
         * texts, logo and primary image objects stay shared.
         */
        public Builder(ProjectPage pp) {
            mTitle = pp.mTitle;
            mType = pp.mType;
            mTexts = pp.mTexts;
            mLogo = pp.mLogo;
            mPrimaryImage = pp.mPrimaryImage;
            mImages = CollectionUtils.safeCopy(pp.mImages);
            mFeatured = CollectionUtils.safeCopy(pp.mFeatured);
            mBasic = CollectionUtils.safeCopy(pp.mBasic);
        }

        /**
         * Set the title.
         *
         * @param title The title
         * @return The builder
         * @see ProjectPage#getTitle()
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Set the type
         *
         * @param type The type
         * @return The builder
         * @see ProjectPage#getType()
         */
        @JsonProperty("type")
        public Builder type(Type type) {
            this.mType = type;
            return this;
        }

        /**
         * Set the texts
         *
         * @param texts The texts
         * @return The builder
         * @see ProjectPage#getTexts()
         */
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return this;
        }

        /**
         * Set the logo
         *
         * @param logo The logo
         * @return The builder
         * @see ProjectPage#getLogo()
         */
        @JsonProperty("logo")
        public Builder logo(Icon logo) {
            this.mLogo = logo;
            return this;
        }

        /**
         * Set the primary image
         *
         * @param primaryImage The primary image
         * @return The builder
         * @see ProjectPage#getPrimaryImage()
         */
        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage) {
            this.mPrimaryImage = primaryImage;
            return this;
        }

        /**
         * Set the images
         *
         * @param images The images
         * @return The builder
         * @see ProjectPage#getImages()
         */
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            // Stores the caller's list as given; the copy is made only in build().
            this.mImages = images;
            return this;
        }

        /**
         * Set the featured
         *
         * @param featured The featured
         * @return The builder
         * @see ProjectPage#getFeatured()
         */
        @JsonProperty("featured")
        public Builder featured(List<IdObject> featured) {
            this.mFeatured = featured;
            return this;
        }

        /**
         * Set the basic
         *
         * @param basic The basic
         * @return The builder
         * @see ProjectPage#getBasic()
         */
        @JsonProperty("basic")
        public Builder basic(List<PageContent> basic) {
            this.mBasic = basic;
            return this;
        }

        /**
         * Creates a new {@code ProjectPage}.
         *
         * @return The newly built {@code ProjectPage}
         */
        public ProjectPage build() {
            // Builds without validating; call isValid() to check that a type was set.
            return new ProjectPage(this);
        }
    }
}
