/*
 * Describes one user's entry in a challenge: the challenge id, signup and completion timestamps as
 * strings, leaderboard position, goal and progress, and the tracks added or listed as invalid. It
 * also records whether the entry belongs to the logged-in user. Because it extends IdObject, its
 * Builder extends IdObject.BaseBuilder, and both the constructor and the copying Builder
 * constructor hand off to the base first for the inherited fields. Jackson reads it through
 * Builder's @JsonProperty setters, and newBuilder starts a Builder from an instance for edited
 * copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ChallengeParticipant.Builder.class)
public class ChallengeParticipant extends IdObject implements Validatable {
    private final Meta mMeta;
    private final String mChallengeId;
    private final String mSignupDateTime;
    private final String mCompletedDateTime;
    /**
     * Primitive, so a participant built without a position reports 0 rather than null, and a
     * missing position cannot be told apart from one actually set to 0.
     */
    private final int mLeaderboardPosition;
    private final ChallengeGoal mGoal;
    private final ChallengeProgress mProgress;
    private final List<IdObject> mAddedTracks;
    private final List<IdObject> mInvalidTracks;
    /**
     * Also primitive: it stays false when the JSON omits isLoginUser or the builder never sets it.
     */
    private final boolean mIsLoginUser;

    public List<IdObject> getAddedTracks() {
        return mAddedTracks;
    }

    public String getChallengeId() {
        return mChallengeId;
    }

    public String getCompletedDateTime() { // TODO use DateTime
        return mCompletedDateTime;
    }

    public ChallengeGoal getGoal() {
        return mGoal;
    }

    public List<IdObject> getInvalidTracks() {
        return mInvalidTracks;
    }

    public int getLeaderboardPosition() {
        return mLeaderboardPosition;
    }

    public Meta getMeta() {
        return mMeta;
    }

    public ChallengeProgress getProgress() {
        return mProgress;
    }

    public String getSignupDateTime() { // TODO use DateTime
        return mSignupDateTime;
    }

    /**
     * Without this annotation Jackson would name the property loginUser from the is-prefixed
     * getter; it keeps the key as isLoginUser, matching the builder setter.
     */
    @JsonProperty("isLoginUser")
    public boolean isLoginUser() {
        return mIsLoginUser;
    }

    @Override
    public boolean isValid() {
        // Adds goal and challengeId to the IdObject check; meta, progress, the timestamps and both
        // track lists are not checked, so they may be missing.
        return super.isValid() && mGoal != null && mChallengeId != null;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    //<editor-fold desc="Boilerplate">
    public static Builder builder() {
        return new Builder();
    }

    private ChallengeParticipant(Builder builder) {
        // Passes the same builder to IdObject so the inherited fields are filled from it before
        // the subclass fields below.
        super(builder);
        mMeta = builder.mMeta;
        mChallengeId = builder.mChallengeId;
        mSignupDateTime = builder.mSignupDateTime;
        mCompletedDateTime = builder.mCompletedDateTime;
        mLeaderboardPosition = builder.mLeaderboardPosition;
        mGoal = builder.mGoal;
        mProgress = builder.mProgress;
        // Both track lists go through CollectionUtils.safeCopy here, because the addedTracks and
        // invalidTracks setters store their lists as given.
        mAddedTracks = CollectionUtils.safeCopy(builder.mAddedTracks);
        mInvalidTracks = CollectionUtils.safeCopy(builder.mInvalidTracks);
        mIsLoginUser = builder.mIsLoginUser;
    }

    /**
     * The type arguments tie the inherited builder methods to this concrete Builder and to
     * ChallengeParticipant as the built type.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, ChallengeParticipant> {
        private Meta mMeta;
        private String mChallengeId;
        private String mSignupDateTime;
        private String mCompletedDateTime;
        private int mLeaderboardPosition;
        private ChallengeGoal mGoal;
        private ChallengeProgress mProgress;
        private List<IdObject> mAddedTracks;
        private List<IdObject> mInvalidTracks;
        private boolean mIsLoginUser;

        public Builder() {
        }

        public Builder(ChallengeParticipant participant) {
            // Lets the base builder take over the inherited IdObject fields from the participant
            // before the fields below are copied.
            super(participant);
            mMeta = participant.mMeta;
            mChallengeId = participant.mChallengeId;
            mSignupDateTime = participant.mSignupDateTime;
            mCompletedDateTime = participant.mCompletedDateTime;
            mLeaderboardPosition = participant.mLeaderboardPosition;
            mGoal = participant.mGoal;
            mProgress = participant.mProgress;
            mAddedTracks = CollectionUtils.safeCopy(participant.mAddedTracks);
            mInvalidTracks = CollectionUtils.safeCopy(participant.mInvalidTracks);
            mIsLoginUser = participant.mIsLoginUser;
        }

        @JsonProperty("addedTracks")
        public Builder addedTracks(List<IdObject> addedTracks) {
            mAddedTracks = addedTracks;
            return this;
        }

        @JsonProperty("challengeId")
        public Builder challengeId(String challengeId) {
            mChallengeId = challengeId;
            return this;
        }

        @JsonProperty("completedDateTime")
        public Builder completedDateTime(String completedDateTime) {
            mCompletedDateTime = completedDateTime;
            return this;
        }

        @JsonProperty("goal")
        public Builder goal(ChallengeGoal goal) {
            mGoal = goal;
            return this;
        }

        @JsonProperty("invalidTracks")
        public Builder invalidTracks(List<IdObject> invalidTracks) {
            mInvalidTracks = invalidTracks;
            return this;
        }

        @JsonProperty("isLoginUser")
        public Builder isLoginUser(boolean isLoginUser) {
            mIsLoginUser = isLoginUser;
            return this;
        }

        @JsonProperty("leaderboardPosition")
        public Builder leaderboardPosition(int leaderboardPosition) {
            mLeaderboardPosition = leaderboardPosition;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta) {
            mMeta = meta;
            return this;
        }

        @JsonProperty("progress")
        public Builder progress(ChallengeProgress progress) {
            mProgress = progress;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("signupDateTime")
        public Builder signupDateTime(String signupDateTime) {
            mSignupDateTime = signupDateTime;
            return this;
        }

        @Override
        public ChallengeParticipant build() {
            // Builder is nested in ChallengeParticipant, so it can call the private constructor,
            // which makes this the only way to create an instance.
            return new ChallengeParticipant(this);
        }
    }
    //</editor-fold>
}
