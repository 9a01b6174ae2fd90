/*
 * Holds a team activity snippet's target content, common approach, participants, duration, start
 * time, participant limit, difficulty, cancel and contact-sharing flags and activity category,
 * together with a fluent builder that Jackson or code fills. build() passes the builder to the
 * snippet constructor, which reads each field through the builder's static accessors. newBuilder()
 * goes the other way through the snippet's static accessors, so an existing snippet can be edited
 * and rebuilt. The class also implements Validatable, checking id and title only.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommonApproach;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.TeamActivityDuration;
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A lightweight representation (i.e. a snippet) of a team activity.
 */
@JsonDeserialize(builder = TeamActivitySnippet.Builder.class)
public class TeamActivitySnippet
    extends Ooi
    implements Validatable {

    private final RelatedOoi mTargetContent;

    private final CommonApproach mCommonApproach;

    private final List<TeamActivityParticipant> mParticipants;

    private final TeamActivityDuration mDuration;

    private final String mTimeOfStartActivity;

    /**
     * Boxed so an unknown limit stays null, unlike the primitive difficulty and flags, which fall
     * back to 0 and false when never set.
     */
    private final Integer mMaxParticipants;

    private final int mDifficulty;

    private final boolean mIsCancel;

    private final Category mActivity;

    private final boolean mIsShareContactDetails;

    /**
     * Only the participants list passes through CollectionUtils.safeCopy; every other value,
     * including the target content, duration and category objects, is taken as the builder holds
     * it.
     */
    public TeamActivitySnippet(TeamActivityBaseBuilder<?, ? extends TeamActivitySnippet> baseBuilder) {
        super(baseBuilder);

        mTargetContent = TeamActivityBaseBuilder.targetContentOf(baseBuilder);
        mCommonApproach = TeamActivityBaseBuilder.commonApproachOf(baseBuilder);
        mParticipants = CollectionUtils.safeCopy(TeamActivityBaseBuilder.participantsOf(baseBuilder));
        mDuration = TeamActivityBaseBuilder.durationOf(baseBuilder);
        mTimeOfStartActivity = TeamActivityBaseBuilder.timeOfStartActivityOf(baseBuilder);
        mMaxParticipants = TeamActivityBaseBuilder.maxParticipantsOf(baseBuilder);
        mDifficulty = TeamActivityBaseBuilder.difficultyOf(baseBuilder);
        mIsCancel = TeamActivityBaseBuilder.isCancelOf(baseBuilder);
        mActivity = TeamActivityBaseBuilder.activityOf(baseBuilder);
        mIsShareContactDetails = TeamActivityBaseBuilder.isShareContactDetailsOf(baseBuilder);
    }

    /* Accessors used by the builder */

    public static Category activityOf(TeamActivitySnippet snippet) {
        return snippet.mActivity;
    }

    public static CommonApproach commonApproachOf(TeamActivitySnippet snippet) {
        return snippet.mCommonApproach;
    }

    public static int difficultyOf(TeamActivitySnippet snippet) {
        return snippet.mDifficulty;
    }

    public static TeamActivityDuration durationOf(TeamActivitySnippet snippet) {
        return snippet.mDuration;
    }

    public static boolean isCancelOf(TeamActivitySnippet snippet) {
        return snippet.mIsCancel;
    }

    public static boolean isShareContactDetailsOf(TeamActivitySnippet snippet) {
        return snippet.mIsShareContactDetails;
    }

    public static Integer maxParticipantsOf(TeamActivitySnippet snippet) {
        return snippet.mMaxParticipants;
    }

    public static List participantsOf(TeamActivitySnippet snippet) {
        return snippet.mParticipants;
    }

    public static RelatedOoi targetContentOf(TeamActivitySnippet snippet) {
        return snippet.mTargetContent;
    }

    public static String timeOfStartActivityOf(TeamActivitySnippet snippet) {
        return snippet.mTimeOfStartActivity;
    }

    public RelatedOoi getTargetContent() {
        return mTargetContent;
    }

    public CommonApproach getCommonApproach() {
        return mCommonApproach;
    }

    public List<TeamActivityParticipant> getParticipants() {
        return mParticipants;
    }

    public TeamActivityDuration getDuration() {
        return mDuration;
    }

    public String getTimeOfStartActivity() {
        return mTimeOfStartActivity;
    }

    /**
     * Together with the boxed field, this leaves maxParticipants out of serialized JSON when no
     * limit is set, rather than writing a null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getMaxParticipants() {
        return mMaxParticipants;
    }

    public int getDifficulty() {
        return mDifficulty;
    }

    /**
     * Keeps the JSON key isCancel; without it Jackson would derive cancel from the getter name,
     * and the builder's isCancel setter would not receive the value when the JSON is read back.
     */
    @JsonProperty("isCancel")
    public boolean isCancel() {
        return mIsCancel;
    }

    public Category getActivity() {
        return mActivity;
    }

    /**
     * Same reason as isCancel: keeps the key isShareContactDetails in line with the builder's
     * setter, where Jackson would otherwise use shareContactDetails.
     */
    @JsonProperty("isShareContactDetails")
    public boolean isShareContactDetails() {
        return mIsShareContactDetails;
    }

    /**
     * Passes itself to the action with the static type TeamActivitySnippet, so the action can
     * treat team activities on their own.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Valid needs only a non-null id and a non-null title from the inherited getTitle; unlike
     * TaskSnippet, the type is not checked here.
     */
    @Override
    public boolean isValid() {
        return getId() != null && getTitle() != null;
    }

    @Override
    public TeamActivityBaseBuilder<?, ? extends TeamActivitySnippet> newBuilder() {
        return new Builder(this);
    }

    public static TeamActivityBaseBuilder<?, ? extends TeamActivitySnippet> builder() {
        return new Builder();
    }

    /* Builder */

    public abstract static class TeamActivityBaseBuilder<T extends TeamActivityBaseBuilder<T, V>, V extends TeamActivitySnippet>
        extends OoiBaseBuilder<T, V> {

        private RelatedOoi mTargetContent;

        private CommonApproach mCommonApproach;

        private List<TeamActivityParticipant> mParticipants;

        private TeamActivityDuration mDuration;

        private String mTimeOfStartActivity;

        private Integer mMaxParticipants;

        private int mDifficulty;

        private boolean mIsCancel;

        private Category mActivity;

        private boolean mIsShareContactDetails;

        /**
         * Presets TEAM_ACTIVITY as the type, so fresh builders, including those Jackson creates,
         * produce snippets of that kind.
         */
        public TeamActivityBaseBuilder() {
            type(OoiType.TEAM_ACTIVITY);
        }

        @JsonProperty("targetContent")
        public T targetContent(RelatedOoi targetContent) {
            this.mTargetContent = targetContent;

            return self();
        }

        @JsonProperty("commonApproach")
        public T commonApproach(CommonApproach commonApproach) {
            this.mCommonApproach = commonApproach;

            return self();
        }

        /**
         * Stores the list reference as given; CollectionUtils.safeCopy is applied only when the
         * snippet is constructed from this builder.
         */
        @JsonProperty("participants")
        public T participants(List<TeamActivityParticipant> participants) {
            this.mParticipants = participants;

            return self();
        }

        @JsonProperty("duration")
        public T duration(TeamActivityDuration duration) {
            this.mDuration = duration;

            return self();
        }

        @JsonProperty("timeOfStartActivity")
        public T timeOfStartActivity(String timeOfStartActivity) {
            this.mTimeOfStartActivity = timeOfStartActivity;

            return self();
        }

        /**
         * Null means no limit; any other value is kept unchanged, so a limit of 0 stays 0 rather
         * than counting as unset.
         */
        @JsonProperty("maxParticipants")
        public T maxParticipants(Integer maxParticipants) {
            this.mMaxParticipants = maxParticipants;

            return self();
        }

        /**
         * Primitive int, so JSON without difficulty builds a snippet with difficulty 0; no range
         * is enforced here.
         */
        @JsonProperty("difficulty")
        public T difficulty(int difficulty) {
            this.mDifficulty = difficulty;

            return self();
        }

        /**
         * Primitive flag: if this is never called it stays false, so JSON without isCancel builds
         * a snippet whose isCancel() is false.
         */
        @JsonProperty("isCancel")
        public T isCancel(boolean isCancel) {
            this.mIsCancel = isCancel;

            return self();
        }

        @JsonProperty("activity")
        public T activity(Category activity) {
            this.mActivity = activity;

            return self();
        }

        /**
         * Also primitive, so contact sharing reads as false unless this is called with true.
         */
        @JsonProperty("isShareContactDetails")
        public T isShareContactDetails(boolean isShareContactDetails) {
            this.mIsShareContactDetails = isShareContactDetails;

            return self();
        }

        /* Accessors used by the snippet */

        public static RelatedOoi targetContentOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mTargetContent;
        }

        public static CommonApproach commonApproachOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mCommonApproach;
        }

        public static List participantsOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mParticipants;
        }

        public static TeamActivityDuration durationOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mDuration;
        }

        public static String timeOfStartActivityOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mTimeOfStartActivity;
        }

        public static Integer maxParticipantsOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mMaxParticipants;
        }

        public static int difficultyOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mDifficulty;
        }

        public static boolean isCancelOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mIsCancel;
        }

        public static Category activityOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mActivity;
        }

        public static boolean isShareContactDetailsOf(TeamActivityBaseBuilder<?, ?> builder) {
            return builder.mIsShareContactDetails;
        }

        /**
         * Carries over every field after the base constructor has taken the common ones. As in the
         * snippet constructor, only participants goes through CollectionUtils.safeCopy; the target
         * content, approach, duration and category references are the same objects the source
         * snippet holds.
         */
        public TeamActivityBaseBuilder(TeamActivitySnippet snippet) {
            super(snippet);

            mTargetContent = TeamActivitySnippet.targetContentOf(snippet);
            mCommonApproach = TeamActivitySnippet.commonApproachOf(snippet);
            mParticipants = CollectionUtils.safeCopy(TeamActivitySnippet.participantsOf(snippet));
            mDuration = TeamActivitySnippet.durationOf(snippet);
            mTimeOfStartActivity = TeamActivitySnippet.timeOfStartActivityOf(snippet);
            mMaxParticipants = TeamActivitySnippet.maxParticipantsOf(snippet);
            mDifficulty = TeamActivitySnippet.difficultyOf(snippet);
            mIsCancel = TeamActivitySnippet.isCancelOf(snippet);
            mActivity = TeamActivitySnippet.activityOf(snippet);
            mIsShareContactDetails = TeamActivitySnippet.isShareContactDetailsOf(snippet);
        }

    }

    /**
     * Final builder: naming itself as T makes every inherited setter return
     * TeamActivitySnippet.Builder, and build() hands this builder to the snippet constructor.
     */
    public static final class Builder
        extends TeamActivityBaseBuilder<Builder, TeamActivitySnippet> {

        @Override
        public TeamActivitySnippet.Builder self() {
            return this;
        }

        public Builder(TeamActivitySnippet snippet) {
            super(snippet);
        }

        @Override
        public TeamActivitySnippet build() {
            return new TeamActivitySnippet(this);
        }

        public Builder() {}

    }

}
