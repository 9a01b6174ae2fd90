/*
 * Represents one earned achievement, pairing a ProfileBadge with the time it was achieved and an
 * optional title. It is built immutably through the nested Builder, which Jackson also uses for
 * JSON. isValid() accepts the object only when both the badge and achievedAt are present, so a
 * missing title never makes it invalid.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Achievement
 * <p>
 * Achievement model
 */
@JsonDeserialize(builder = Achievement.Builder.class)
public class Achievement implements Validatable {

    private final ProfileBadge mAchievement;
    /**
     * Kept as the raw string from JSON. It is neither parsed nor checked for format, so isValid()
     * only tests that it is non-null.
     */
    private final String mAchievedAt;
    private final String mTitle;

    private Achievement(Builder b) {
        mAchievement = b.mAchievement;
        mAchievedAt = b.mAchievedAt;
        mTitle = b.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAchievedAt() {
        return mAchievedAt;
    }

    public ProfileBadge getAchievement() {
        return mAchievement;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        return mAchievedAt != null
                && mAchievement != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private ProfileBadge mAchievement;
        private String mAchievedAt;
        private String mTitle;

        public Builder() {
        }

        /**
         * Copies each field, so newBuilder() plus one setter yields a changed copy while the
         * original stays as it was.
         */
        public Builder(Achievement o) {
            mAchievement = o.mAchievement;
            mAchievedAt = o.mAchievedAt;
            mTitle = o.mTitle;
        }

        @JsonProperty("achievedAt")
        public Builder achievedAt(String achievedAt) {
            mAchievedAt = achievedAt;
            return this;
        }

        @JsonProperty("achievement")
        public Builder achievement(ProfileBadge achievement) {
            mAchievement = achievement;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Achievement build() {
            return new Achievement(this);
        }
    }
}
