/*
 * Holds a fixed set of integer counters that Jackson reads from JSON by way of the nested Builder,
 * whose annotated setters each bind one JSON key to one counter. build() then copies every builder
 * value into a Stats whose fields are final, so a built instance cannot change afterwards. To
 * change a counter, call newBuilder() to get a Builder preloaded with all current values, set the
 * ones that differ, and build again. No value is checked, so negative or inconsistent counts pass
 * through unchanged.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Points Jackson at Builder: it creates one with the no-argument constructor, calls the annotated
 * setters for the keys it finds, and ends with build(), the builder method name Jackson looks for
 * by default.
 */
@JsonDeserialize(builder = Stats.Builder.class)
public class Stats {

    /**
     * A primitive int cannot be null, so a counter whose key was absent from the JSON holds 0, and
     * callers cannot tell that apart from a real count of zero.
     */
    private final int mActiveAuthorsCount;
    private final int mCommentsCount;
    private final int mConditionsCount;
    private final int mFacilityLocationsCount;
    private final int mFacilityTasksCount;
    private final int mFollowersCount;
    private final int mFollowingCount;
    private final int mImagesCount;
    private final int mListsCount;
    private final int mPlansCount;
    private final int mPoisCount;
    private final int mPublishedCommentsCount;
    private final int mPublishedConditionsCount;
    private final int mPublishedHutsCount;
    private final int mPublishedListsCount;
    private final int mPublishedLodgingsCount;
    private final int mPublishedPoisCount;
    private final int mPublishedToursCount;
    private final int mPublishedTracksCount;
    private final int mStarredListsCount;
    private final int mToursCount;
    private final int mTracksCount;

    /**
     * Copies each builder field once, so later calls on the same builder do not affect a Stats
     * that was already built.
     */
    private Stats(Builder builder) {
        mActiveAuthorsCount = builder.mActiveAuthorsCount;
        mCommentsCount = builder.mCommentsCount;
        mConditionsCount = builder.mConditionsCount;
        mFacilityLocationsCount = builder.mFacilityLocationsCount;
        mFacilityTasksCount = builder.mFacilityTasksCount;
        mFollowersCount = builder.mFollowersCount;
        mFollowingCount = builder.mFollowingCount;
        mImagesCount = builder.mImagesCount;
        mListsCount = builder.mListsCount;
        mPlansCount = builder.mPlansCount;
        mPoisCount = builder.mPoisCount;
        mPublishedCommentsCount = builder.mPublishedCommentsCount;
        mPublishedConditionsCount = builder.mPublishedConditionsCount;
        mPublishedHutsCount = builder.mPublishedHutsCount;
        mPublishedListsCount = builder.mPublishedListsCount;
        mPublishedLodgingsCount = builder.mPublishedLodgingsCount;
        mPublishedPoisCount = builder.mPublishedPoisCount;
        mPublishedToursCount = builder.mPublishedToursCount;
        mPublishedTracksCount = builder.mPublishedTracksCount;
        mStarredListsCount = builder.mStarredListsCount;
        mToursCount = builder.mToursCount;
        mTracksCount = builder.mTracksCount;
    }

    /**
     * Like every getter below, this returns the stored int as it is; Jackson's default bean naming
     * would write it under the same key the matching builder setter reads, so a round trip keeps
     * all counters.
     */
    public int getActiveAuthorsCount() {
        return mActiveAuthorsCount;
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public int getConditionsCount() {
        return mConditionsCount;
    }

    public int getFacilityLocationsCount() {
        return mFacilityLocationsCount;
    }

    public int getFacilityTasksCount() {
        return mFacilityTasksCount;
    }

    public int getFollowersCount() {
        return mFollowersCount;
    }

    public int getFollowingCount() {
        return mFollowingCount;
    }

    public int getImagesCount() {
        return mImagesCount;
    }

    public int getListsCount() {
        return mListsCount;
    }

    public int getPlansCount() {
        return mPlansCount;
    }

    public int getPoisCount() {
        return mPoisCount;
    }

    public int getPublishedCommentsCount() {
        return mPublishedCommentsCount;
    }

    public int getPublishedConditionsCount() {
        return mPublishedConditionsCount;
    }

    public int getPublishedHutsCount() {
        return mPublishedHutsCount;
    }

    public int getPublishedListsCount() {
        return mPublishedListsCount;
    }

    public int getPublishedLodgingsCount() {
        return mPublishedLodgingsCount;
    }

    public int getPublishedPoisCount() {
        return mPublishedPoisCount;
    }

    public int getPublishedToursCount() {
        return mPublishedToursCount;
    }

    public int getPublishedTracksCount() {
        return mPublishedTracksCount;
    }

    public int getStarredListsCount() {
        return mStarredListsCount;
    }

    public int getToursCount() {
        return mToursCount;
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    /**
     * Returns a fresh Builder holding all of this object's counters, so you can change a few
     * without listing the rest; this instance stays as it was.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Starts from an empty builder, in which every counter is 0 until its setter is called.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable staging area for a Stats: each setter returns the same builder so calls can be
     * chained, and build() can run more than once, each time giving a separate Stats with the
     * values held at that moment.
     */
    public static final class Builder {

        /**
         * These mirror the fields of Stats one for one; any counter added to Stats needs a field
         * here, a line in both copy constructors and an annotated setter, or it will always read
         * 0.
         */
        private int mActiveAuthorsCount;
        private int mCommentsCount;
        private int mConditionsCount;
        private int mFacilityLocationsCount;
        private int mFacilityTasksCount;
        private int mFollowersCount;
        private int mFollowingCount;
        private int mImagesCount;
        private int mListsCount;
        private int mPlansCount;
        private int mPoisCount;
        private int mPublishedCommentsCount;
        private int mPublishedConditionsCount;
        private int mPublishedHutsCount;
        private int mPublishedListsCount;
        private int mPublishedLodgingsCount;
        private int mPublishedPoisCount;
        private int mPublishedToursCount;
        private int mPublishedTracksCount;
        private int mStarredListsCount;
        private int mToursCount;
        private int mTracksCount;

        /**
         * Jackson calls this constructor during deserialization; the counters start at the int
         * default of 0.
         */
        public Builder() {}

        /**
         * Reads the private fields of the given Stats directly, which a nested class may do, and
         * so copies the raw values rather than going through the getters; a null argument throws
         * NullPointerException.
         */
        public Builder(Stats stats) {
            mActiveAuthorsCount = stats.mActiveAuthorsCount;
            mCommentsCount = stats.mCommentsCount;
            mConditionsCount = stats.mConditionsCount;
            mFacilityLocationsCount = stats.mFacilityLocationsCount;
            mFacilityTasksCount = stats.mFacilityTasksCount;
            mFollowersCount = stats.mFollowersCount;
            mFollowingCount = stats.mFollowingCount;
            mImagesCount = stats.mImagesCount;
            mListsCount = stats.mListsCount;
            mPlansCount = stats.mPlansCount;
            mPoisCount = stats.mPoisCount;
            mPublishedCommentsCount = stats.mPublishedCommentsCount;
            mPublishedConditionsCount = stats.mPublishedConditionsCount;
            mPublishedHutsCount = stats.mPublishedHutsCount;
            mPublishedListsCount = stats.mPublishedListsCount;
            mPublishedLodgingsCount = stats.mPublishedLodgingsCount;
            mPublishedPoisCount = stats.mPublishedPoisCount;
            mPublishedToursCount = stats.mPublishedToursCount;
            mPublishedTracksCount = stats.mPublishedTracksCount;
            mStarredListsCount = stats.mStarredListsCount;
            mToursCount = stats.mToursCount;
            mTracksCount = stats.mTracksCount;
        }

        @JsonProperty("activeAuthorsCount")
        public Builder activeAuthorsCount(int activeAuthorsCount) {
            this.mActiveAuthorsCount = activeAuthorsCount;
            return this;
        }

        @JsonProperty("commentsCount")
        public Builder commentsCount(int commentsCount) {
            this.mCommentsCount = commentsCount;
            return this;
        }

        @JsonProperty("conditionsCount")
        public Builder conditionsCount(int conditionsCount) {
            this.mConditionsCount = conditionsCount;
            return this;
        }

        @JsonProperty("facilityLocationsCount")
        public Builder facilityLocationsCount(int facilityLocationsCount) {
            this.mFacilityLocationsCount = facilityLocationsCount;
            return this;
        }

        @JsonProperty("facilityTasksCount")
        public Builder facilityTasksCount(int facilityTasksCount) {
            this.mFacilityTasksCount = facilityTasksCount;
            return this;
        }

        @JsonProperty("followersCount")
        public Builder followersCount(int followersCount) {
            this.mFollowersCount = followersCount;
            return this;
        }

        @JsonProperty("followingCount")
        public Builder followingCount(int followingCount) {
            this.mFollowingCount = followingCount;
            return this;
        }

        @JsonProperty("imagesCount")
        public Builder imagesCount(int imagesCount) {
            this.mImagesCount = imagesCount;
            return this;
        }

        @JsonProperty("listsCount")
        public Builder listsCount(int listsCount) {
            this.mListsCount = listsCount;
            return this;
        }

        @JsonProperty("plansCount")
        public Builder plansCount(int plansCount) {
            this.mPlansCount = plansCount;
            return this;
        }

        @JsonProperty("poisCount")
        public Builder poisCount(int poisCount) {
            this.mPoisCount = poisCount;
            return this;
        }

        /**
         * The published counters are separate keys stored apart from the plain counters such as
         * commentsCount; nothing here ties one to the other, so a published count can exceed its
         * plain count.
         */
        @JsonProperty("publishedCommentsCount")
        public Builder publishedCommentsCount(int publishedCommentsCount) {
            this.mPublishedCommentsCount = publishedCommentsCount;
            return this;
        }

        @JsonProperty("publishedConditionsCount")
        public Builder publishedConditionsCount(int publishedConditionsCount) {
            this.mPublishedConditionsCount = publishedConditionsCount;
            return this;
        }

        @JsonProperty("publishedHutsCount")
        public Builder publishedHutsCount(int publishedHutsCount) {
            this.mPublishedHutsCount = publishedHutsCount;
            return this;
        }

        @JsonProperty("publishedListsCount")
        public Builder publishedListsCount(int publishedListsCount) {
            this.mPublishedListsCount = publishedListsCount;
            return this;
        }

        @JsonProperty("publishedLodgingsCount")
        public Builder publishedLodgingsCount(int publishedLodgingsCount) {
            this.mPublishedLodgingsCount = publishedLodgingsCount;
            return this;
        }

        @JsonProperty("publishedPoisCount")
        public Builder publishedPoisCount(int publishedPoisCount) {
            this.mPublishedPoisCount = publishedPoisCount;
            return this;
        }

        @JsonProperty("publishedToursCount")
        public Builder publishedToursCount(int publishedToursCount) {
            this.mPublishedToursCount = publishedToursCount;
            return this;
        }

        @JsonProperty("publishedTracksCount")
        public Builder publishedTracksCount(int publishedTracksCount) {
            this.mPublishedTracksCount = publishedTracksCount;
            return this;
        }

        @JsonProperty("starredListsCount")
        public Builder starredListsCount(int starredListsCount) {
            this.mStarredListsCount = starredListsCount;
            return this;
        }

        @JsonProperty("toursCount")
        public Builder toursCount(int toursCount) {
            this.mToursCount = toursCount;
            return this;
        }

        @JsonProperty("tracksCount")
        public Builder tracksCount(int tracksCount) {
            this.mTracksCount = tracksCount;
            return this;
        }

        /**
         * Creates a new Stats from the builder's current state; the builder can still be changed
         * and reused afterwards.
         */
        public Stats build() {
            return new Stats(this);
        }

    }

}
