/*
 * Immutable detailed team activity that extends TeamActivitySnippet with a contact, coordinates,
 * images, regions, texts, a winter flag and a public or private visibility, along with its
 * Builder. Jackson deserializes it through the Builder's @JsonProperty setters and then build(),
 * which calls the constructor with the builder. newBuilder() goes the other way by loading an
 * existing activity into a fresh Builder. The nested Visibility enum maps the JSON strings public
 * and private to constants.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A detailed team activity object with texts, images, coordinates, regions, contact and visibility.
 */
@JsonDeserialize(builder = TeamActivity.Builder.class)
public class TeamActivity extends TeamActivitySnippet implements OoiDetailed {

    private final Contact mContact;
    private final List<CoordinatesItem> mCoordinates;
    private final List<Image> mImages;
    private final boolean mIsWinter;
    private final List<RelatedRegion> mRegions;
    private final Texts mTexts;
    private final Visibility mVisibility;

    /**
     * This constructor is public, so a TeamActivity can be created from a Builder without going
     * through build(). Lists pass through CollectionUtils.safeCopy, and the other fields are
     * assigned as they are.
     */
    public TeamActivity(final Builder builder) {
        super(builder);

        this.mVisibility = builder.mVisibility;
        this.mTexts = builder.mTexts;
        this.mRegions = CollectionUtils.safeCopy(builder.mRegions);
        this.mIsWinter = builder.mIsWinter;
        this.mImages = CollectionUtils.safeCopy(builder.mImages);
        this.mContact = builder.mContact;
        this.mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Passing this with static type TeamActivity lets overload resolution on handle choose by the
     * concrete class.
     */
    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public Contact getContact() {
        return mContact;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    public Visibility getVisibility() {
        return mVisibility;
    }

    /**
     * The explicit key keeps the name isWinter instead of the name winter that Jackson derives
     * from an is-getter.
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Returns a new object built by TeamActivitySnippet.Builder from this activity, typed as the
     * summary class.
     */
    @Override
    public TeamActivitySnippet asSnippet() {
        return new TeamActivitySnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public enum Visibility {
        @JsonProperty("public")
        PUBLIC("public"),
        @JsonProperty("private")
        PRIVATE("private");

        public final String mRawValue;

        Visibility(String rawValue) {
            this.mRawValue = rawValue;
        }
    }

    /**
     * Builder for {@link TeamActivity}.
     */
    public static final class Builder extends TeamActivityBaseBuilder<Builder, TeamActivity> implements OoiDetailedBuilder<Builder, TeamActivity> {

        private Contact mContact;
        private List<CoordinatesItem> mCoordinates;
        private List<Image> mImages;
        private boolean mIsWinter;
        private List<RelatedRegion> mRegions;
        private Texts mTexts;
        private Visibility mVisibility;

        /**
         * Presets the object type to TEAM_ACTIVITY before any property is set.
         */
        public Builder() {
            type(OoiType.TEAM_ACTIVITY);
        }

        /**
         * Loads an existing activity's detailed fields after super(teamActivity) has handled the
         * snippet part, so edits start from its current values.
         */
        public Builder(TeamActivity teamActivity) {
            super(teamActivity);

            this.mVisibility = teamActivity.mVisibility;
            this.mTexts = teamActivity.mTexts;
            this.mRegions = CollectionUtils.safe(teamActivity.mRegions);
            this.mIsWinter = teamActivity.mIsWinter;
            this.mImages = CollectionUtils.safeCopy(teamActivity.mImages);
            this.mContact = teamActivity.mContact;
            this.mCoordinates = CollectionUtils.safeCopy(teamActivity.mCoordinates);
        }

        /**
         * The contact is stored as given and reaches the object unchanged in build().
         */
        @JsonProperty("contact")
        public Builder contact(Contact contact) {
            this.mContact = contact;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            this.mCoordinates = coordinates;
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            this.mImages = images;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        /**
         * mImages is null on a fresh builder, so the list is created on first use before the image
         * and flag are handed to OoiUtils.addImage.
         */
        @Override
        public Builder addImage(Image image, boolean highPriority) {
            if (this.mImages == null) {
                this.mImages = new ArrayList<>();
            }
            OoiUtils.addImage(this.mImages, image, highPriority);
            return this;
        }

        /**
         * Passes the current list, as last set by images(), addImage or the copying constructor,
         * straight to OoiUtils.removeImage.
         */
        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(this.mImages, image);
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            this.mIsWinter = isWinter;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            this.mRegions = regions;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            this.mTexts = texts;
            return this;
        }

        @JsonProperty("visibility")
        public Builder visibility(Visibility visibility) {
            this.mVisibility = visibility;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Jackson calls this by its default name after applying the JSON properties, and it hands
         * the builder to the public constructor.
         */
        @Override
        public TeamActivity build() {
            return new TeamActivity(this);
        }

    }

}
