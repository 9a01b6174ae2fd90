/*
 * Extends IdObject with a primary image and a list of Image objects, built through a Builder that
 * extends IdObject.BaseBuilder. Jackson fills the Builder through its annotated setters, then
 * build() passes it through the marker constructor to the private one, which calls super(builder)
 * before setting its own two fields. Both that constructor and Builder(ProfileBadge) pass the
 * image list through CollectionUtils.safeCopy; newBuilder() overrides the IdObject method to
 * return this Builder type.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ProfileBadge.Builder.class)
public class ProfileBadge extends IdObject {

    private final IdObject mPrimaryImage;
    private final List<Image> mImages;

    // The marker argument is unused; this only delegates to the private constructor.
    public ProfileBadge(final Builder builder, final ProfileBadgeAccessMarker marker) {
        this(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Raw List return type; assigning it to List<Image> is an unchecked conversion.
     */
    public static List imagesOf(final ProfileBadge profileBadge) {
        return profileBadge.mImages;
    }

    public static IdObject primaryImageOf(final ProfileBadge profileBadge) {
        return profileBadge.mPrimaryImage;
    }

    public List<Image> getImages() {
        return mImages;
    }

    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    private ProfileBadge(final Builder builder) {
        // IdObject takes its own state from the builder first; the two fields below are the
        // badge's.
        super(builder);
        this.mPrimaryImage = Builder.primaryImageOf(builder);
        this.mImages = CollectionUtils.safeCopy(Builder.imagesOf(builder));
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, ProfileBadge> {

        private IdObject mPrimaryImage;
        private List<Image> mImages;

        public Builder() {}

        public Builder(ProfileBadge source) {
            // The base builder receives source first, then the two badge fields are copied.
            super(source);
            this.mPrimaryImage = ProfileBadge.primaryImageOf(source);
            this.mImages = CollectionUtils.safeCopy(ProfileBadge.imagesOf(source));
        }

        public static List imagesOf(final Builder builder) {
            return builder.mImages;
        }

        public static IdObject primaryImageOf(final Builder builder) {
            return builder.mPrimaryImage;
        }

        @Override
        public ProfileBadge build() {
            return new ProfileBadge(this, null);
        }

        @JsonProperty("images")
        public Builder images(final List<Image> images) {
            // Stores the given list reference; safeCopy is applied only when build() constructs
            // the badge.
            this.mImages = images;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(final IdObject primaryImage) {
            this.mPrimaryImage = primaryImage;
            return this;
        }

        /**
         * Gives IdObject.BaseBuilder this builder as its concrete Builder type.
         */
        @Override
        public Builder self() {
            return this;
        }
    }

}
