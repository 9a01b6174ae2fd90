package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.ChallengeGoal;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.ProfileBadge;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The immutable ChallengeSnippet object.
 */
@JsonDeserialize(builder = ChallengeSnippet.Builder.class)
public class ChallengeSnippet extends Ooi {

	private final String mHashtag;

	private final String mStartDateTime;
	private final String mEndDateTime;
	private final int mParticipantsCount;
	private final boolean mAcceptTermsRequired;
	private final boolean mHideLeaderboard;

	private final boolean mAllowUserComments;
	private final boolean mAllowUserMediaUpload;
	private final List<Category> mActivities;
	private final ChallengeGoal mGoal;

	private final ChallengeParticipant mChallengeParticipant;

	private final List<OrganizationSnippet> mSponsoredBy;

	private final String mTemplateTitle;
	private final String mDurationString;

	private final boolean mIsRunning;
	private final boolean mIsStarted;
	private final boolean mIsFinished;
	private final String mTeaserText;
	private final List<ProfileBadge> mProfileBadges;

	/**
	 * Reads every field from the builder through its static accessors, so the builder's private
	 * state never needs getters of its own. The three list fields go through
	 * CollectionUtils.safeCopy; the goal, the participant and the strings are stored as the same
	 * references the builder holds.
	 */
	public ChallengeSnippet(ChallengeBaseBuilder<?, ? extends ChallengeSnippet> builder) {
		super(builder);

		// The hashtag is optional and may be null; isValid does not check it.
		mHashtag = ChallengeBaseBuilder.hashtagOf(builder);

		// Start and end are kept as the raw strings from the builder and are never parsed here, so
		// no format is enforced. A null in either makes isValid return false.
		mStartDateTime = ChallengeBaseBuilder.startDateTimeOf(builder);
		mEndDateTime = ChallengeBaseBuilder.endDateTimeOf(builder);
		// A primitive int, so a missing participantsCount in the JSON leaves the builder default
		// of 0. Zero therefore cannot be told apart from an absent value.
		mParticipantsCount = ChallengeBaseBuilder.participantsCountOf(builder);
		// The boolean flags are primitives and default to false when the builder never set them.
		mAcceptTermsRequired = ChallengeBaseBuilder.acceptTermsRequiredOf(builder);
		mHideLeaderboard = ChallengeBaseBuilder.hideLeaderboardOf(builder);
		mAllowUserComments = ChallengeBaseBuilder.allowUserCommentsOf(builder);
		mAllowUserMediaUpload = ChallengeBaseBuilder.allowUserMediaUploadOf(builder);
		// Lists passed to the builder are not used directly but through safeCopy, so later edits
		// to the caller's list go through that helper's rules, not this class's.
		mActivities = CollectionUtils.safeCopy(ChallengeBaseBuilder.activitiesOf(builder));
		mGoal = ChallengeBaseBuilder.goalOf(builder);

		mChallengeParticipant = ChallengeBaseBuilder.challengeParticipantOf(builder);

		mSponsoredBy = CollectionUtils.safeCopy(ChallengeBaseBuilder.sponsoredByOf(builder));

		mTemplateTitle = ChallengeBaseBuilder.templateTitleOf(builder);
		mDurationString = ChallengeBaseBuilder.durationStringOf(builder);

		// The running, started and finished flags are taken as given and are not derived from the
		// start and end strings. Any combination, such as running and finished both true, is kept
		// unchanged.
		mIsRunning = ChallengeBaseBuilder.isRunningOf(builder);
		mIsStarted = ChallengeBaseBuilder.isStartedOf(builder);
		mIsFinished = ChallengeBaseBuilder.isFinishedOf(builder);
		mTeaserText = ChallengeBaseBuilder.teaserTextOf(builder);
		mProfileBadges = CollectionUtils.safeCopy(ChallengeBaseBuilder.profileBadgesOf(builder));
	}

	public static List sponsoredByOf(ChallengeSnippet snippet) {return snippet.mSponsoredBy;}

	public static String startDateTimeOf(ChallengeSnippet snippet) {return snippet.mStartDateTime;}

	public static String teaserTextOf(ChallengeSnippet snippet) {return snippet.mTeaserText;}

	public static String templateTitleOf(ChallengeSnippet snippet) {return snippet.mTemplateTitle;}

	/**
	 * Returns the concrete Builder typed as the base builder, so subclasses can share the fluent
	 * setters.
	 */
	public static ChallengeBaseBuilder<?, ? extends ChallengeSnippet> builder() {return new ChallengeSnippet.Builder();}

	public static boolean acceptTermsRequiredOf(ChallengeSnippet snippet) {return snippet.mAcceptTermsRequired;}

	public static List activitiesOf(ChallengeSnippet snippet) {return snippet.mActivities;}

	public static boolean allowUserCommentsOf(ChallengeSnippet snippet) {return snippet.mAllowUserComments;}

	public static boolean allowUserMediaUploadOf(ChallengeSnippet snippet) {return snippet.mAllowUserMediaUpload;}

	public static ChallengeParticipant challengeParticipantOf(ChallengeSnippet snippet) {return snippet.mChallengeParticipant;}

	public static String durationStringOf(ChallengeSnippet snippet) {return snippet.mDurationString;}

	public static String endDateTimeOf(ChallengeSnippet snippet) {return snippet.mEndDateTime;}

	public static ChallengeGoal goalOf(ChallengeSnippet snippet) {return snippet.mGoal;}

	public static String hashtagOf(ChallengeSnippet snippet) {return snippet.mHashtag;}

	public static boolean hideLeaderboardOf(ChallengeSnippet snippet) {return snippet.mHideLeaderboard;}

	public static boolean isFinishedOf(ChallengeSnippet snippet) {return snippet.mIsFinished;}

	public static boolean isRunningOf(ChallengeSnippet snippet) {return snippet.mIsRunning;}

	public static boolean isStartedOf(ChallengeSnippet snippet) {return snippet.mIsStarted;}

	public static int participantsCountOf(ChallengeSnippet snippet) {return snippet.mParticipantsCount;}

	public static List profileBadgesOf(ChallengeSnippet snippet) {return snippet.mProfileBadges;}

	@JsonProperty("acceptTermsRequired")
	public boolean acceptTermsRequired() {return mAcceptTermsRequired;}

	@JsonProperty("allowUserComments")
	public boolean allowUserComments() {return mAllowUserComments;}

	@JsonProperty("allowUserMediaUpload")
	public boolean allowUserMediaUpload() {return mAllowUserMediaUpload;}

	/**
	 * Double dispatch: passes this as a ChallengeSnippet so the action picks its
	 * challenge-specific handle overload.
	 */
	@Override
	public void apply(OoiSnippetAction action) {
		action.handle(this);
	}

	/**
	 * The list of activities for this challenge.
	 *
	 * @return The {@link List} of {@link Category}s for this challenge.
	 */
	public List<Category> getActivities() {
		return mActivities;
	}

	public ChallengeParticipant getChallengeParticipant() {
		return mChallengeParticipant;
	}

	/**
	 * Marked explicitly because the serialized key must equal the builder's "durationString"
	 * setter for round-tripping.
	 */
	@JsonProperty("durationString")
	public String getDurationString() {
		return mDurationString;
	}

	/**
	 * Challenge end date time.
	 *
	 * @return Challenge end date time
	 */
	public String getEndDateTime() {
		return mEndDateTime;
	}

	/**
	 * Returns the goal needed to complete this challenge.
	 *
	 * @return The {@link ChallengeGoal} of this challenge
	 */
	public ChallengeGoal getGoal() {
		return mGoal;
	}

	public String getHashtag() {
		return mHashtag;
	}

	/**
	 * Returns the number of participants in this challenge.
	 *
	 * @return The number of participants.
	 */
	public int getParticipantsCount() {
		return mParticipantsCount;
	}

	/**
	 * The list of user badges for this challenge.
	 *
	 * @return The {@link List} of {@link ProfileBadge}s for this challenge.
	 */
	public List<ProfileBadge> getProfileBadges() {
		return mProfileBadges;
	}

	/**
	 * The list of organizations that sponsor this challenge.
	 *
	 * @return The {@link List} of {@link OrganizationSnippet}s that sponsor this challenge.
	 */
	public List<OrganizationSnippet> getSponsoredBy() {
		return mSponsoredBy;
	}

	/**
	 * Challenge start date time.
	 *
	 * @return Challenge start date time
	 */
	public String getStartDateTime() {
		return mStartDateTime;
	}

	/**
	 * A teaser text for the challenge.
	 *
	 * @return The text representing this challenge.
	 */
	public String getTeaserText() {
		return mTeaserText;
	}

	/**
	 * Marked explicitly so the key matches the builder's "templateTitle" setter.
	 */
	@JsonProperty("templateTitle")
	public String getTemplateTitle() {
		return mTemplateTitle;
	}

	@JsonProperty("hideLeaderboard")
	public boolean hideLeaderboard() {return mHideLeaderboard;}

	@JsonProperty("isFinished")
	public boolean isFinished() {return mIsFinished;}

	@JsonProperty("isRunning")
	public boolean isRunning() {return mIsRunning;}

	@JsonProperty("isStarted")
	public boolean isStarted() {return mIsStarted;}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isValid() {
		// Besides the base identity fields, a challenge counts as valid only with a goal and both
		// date strings. The flags, the lists and the participant are not required.
		return getId() != null &&
			getTitle() != null &&
			getType() != null &&
			(mGoal != null) &&
			(mStartDateTime != null) &&
			(mEndDateTime != null);
	}

	@Override
	public ChallengeBaseBuilder<?, ? extends ChallengeSnippet> newBuilder() {
		// Starts a builder pre-filled from this snapshot. Building it without changes gives an
		// equal set of field values.
		return new ChallengeSnippet.Builder(this);
	}

	@SuppressWarnings("rawtypes")
	public static abstract class ChallengeBaseBuilder<T extends ChallengeBaseBuilder<T, V>, V extends ChallengeSnippet> extends Ooi.OoiBaseBuilder<T, V> {

		private String mHashtag;

		private String mStartDateTime;
		private String mEndDateTime;
		private int mParticipantsCount;
		private boolean mAcceptTermsRequired;
		private boolean mHideLeaderboard;
		private boolean mAllowUserComments;
		private boolean mAllowUserMediaUpload;
		private List<Category> mActivities;
		private ChallengeGoal mGoal;

		private ChallengeParticipant mChallengeParticipant;

		private List<OrganizationSnippet> mSponsoredBy;
		private String mTemplateTitle;
		private String mDurationString;

		private boolean mIsRunning;
		private boolean mIsStarted;
		private boolean mIsFinished;
		private String mTeaserText;
		private List<ProfileBadge> mProfileBadges;

		public ChallengeBaseBuilder() {
			// Every challenge builder starts with its type preset to CHALLENGE, which isValid
			// needs to be non-null. It can still be overwritten through type().
			type(OoiType.CHALLENGE);
		}

		/**
		 * The static accessors give the snippet constructor read access to the private builder
		 * fields without adding public getters.
		 */
		public static String teaserTextOf(ChallengeBaseBuilder builder) {return builder.mTeaserText;}

		public static String templateTitleOf(ChallengeBaseBuilder builder) {return builder.mTemplateTitle;}

		public static boolean acceptTermsRequiredOf(ChallengeBaseBuilder builder) {return builder.mAcceptTermsRequired;}

		public static List activitiesOf(ChallengeBaseBuilder builder) {return builder.mActivities;}

		public static boolean allowUserCommentsOf(ChallengeBaseBuilder builder) {return builder.mAllowUserComments;}

		public static boolean allowUserMediaUploadOf(ChallengeBaseBuilder builder) {return builder.mAllowUserMediaUpload;}

		public static ChallengeParticipant challengeParticipantOf(ChallengeBaseBuilder builder) {return builder.mChallengeParticipant;}

		public static String durationStringOf(ChallengeBaseBuilder builder) {return builder.mDurationString;}

		public static String endDateTimeOf(ChallengeBaseBuilder builder) {return builder.mEndDateTime;}

		public static ChallengeGoal goalOf(ChallengeBaseBuilder builder) {return builder.mGoal;}

		public static String hashtagOf(ChallengeBaseBuilder builder) {return builder.mHashtag;}

		public static boolean hideLeaderboardOf(ChallengeBaseBuilder builder) {return builder.mHideLeaderboard;}

		public static boolean isFinishedOf(ChallengeBaseBuilder builder) {return builder.mIsFinished;}

		public static boolean isRunningOf(ChallengeBaseBuilder builder) {return builder.mIsRunning;}

		public static boolean isStartedOf(ChallengeBaseBuilder builder) {return builder.mIsStarted;}

		public static int participantsCountOf(ChallengeBaseBuilder builder) {return builder.mParticipantsCount;}

		public static List profileBadgesOf(ChallengeBaseBuilder builder) {return builder.mProfileBadges;}

		public static List sponsoredByOf(ChallengeBaseBuilder builder) {return builder.mSponsoredBy;}

		public static String startDateTimeOf(ChallengeBaseBuilder builder) {return builder.mStartDateTime;}

		/**
		 * Whether or not this challenge requires the user to accept terms explicitly.
		 *
		 * @param acceptTermsRequired whether accepting the terms is required
		 * @return This builder
		 */
		@JsonProperty("acceptTermsRequired")
		public T acceptTermsRequired(boolean acceptTermsRequired) {
			this.mAcceptTermsRequired = acceptTermsRequired;
			return self();
		}

		/**
		 * The list of activities for this challenge.
		 *
		 * @param activities The {@link List} of {@link Category}s for this challenge.
		 *
		 * @return This builder
		 */
		@JsonProperty("activities")
		public T activities(List<Category> activities) {
			// Stores the given list reference. The copy happens only when the snippet is built.
			this.mActivities = activities;
			return self();
		}

		/**
		 * Whether or not this challenge allows comments.
		 *
		 * @param allowUserComments whether user comments are allowed
		 * @return This builder
		 */
		@JsonProperty("allowUserComments")
		public T allowUserComments(boolean allowUserComments) {
			this.mAllowUserComments = allowUserComments;
			return self();
		}

		/**
		 * Whether or not this challenge allows users to upload media.
		 *
		 * @param allowUserMediaUpload whether user media uploads are allowed
		 * @return This builder
		 */
		@JsonProperty("allowUserMediaUpload")
		public T allowUserMediaUpload(boolean allowUserMediaUpload) {
			this.mAllowUserMediaUpload = allowUserMediaUpload;
			return self();
		}

		/**
		 * The user's state in this challenge.
		 *
		 * @param challengeParticipant the participant state
		 * @return This builder
		 */
		@JsonProperty("challengeParticipant")
		public T challengeParticipant(ChallengeParticipant challengeParticipant) {
			mChallengeParticipant = challengeParticipant;
			return self();
		}

		@JsonProperty("durationString")
		public T durationString(String durationString) {
			this.mDurationString = durationString;
			return self();
		}

		/**
		 * End time of the challenge.
		 *
		 * @param endDateTime the end date time
		 * @return This builder
		 */
		@JsonProperty("endDateTime")
		public T endDateTime(String endDateTime) {
			this.mEndDateTime = endDateTime;
			return self();
		}

		/**
		 * The goal to be reached for this challenge.
		 *
		 * @param challengeGoal The {@link ChallengeGoal} goal to reach
		 * @return This builder
		 */
		@JsonProperty("goal")
		public T goal(ChallengeGoal challengeGoal) {
			this.mGoal = challengeGoal;
			return self();
		}

		/**
		 * The hashtag for the challenge.
		 *
		 * @param hashtag the hashtag
		 * @return This builder
		 */
		@JsonProperty("hashtag")
		public T hashtag(String hashtag) {
			this.mHashtag = hashtag;
			return self();
		}

		/**
		 * Whether or not this challenge hides the leaderboard.
		 *
		 * @param hideLeaderboard whether the leaderboard is hidden
		 * @return This builder
		 */
		@JsonProperty("hideLeaderboard")
		public T hideLeaderboard(boolean hideLeaderboard) {
			this.mHideLeaderboard = hideLeaderboard;
			return self();
		}

		/**
		 * Whether or not this challenge is finished.
		 *
		 * @param finished whether the challenge is finished
		 * @return This builder
		 */
		@JsonProperty("isFinished")
		public T isFinished(boolean finished) {
			this.mIsFinished = finished;
			return self();
		}

		/**
		 * Whether or not this challenge is running.
		 *
		 * @param running whether the challenge is running
		 * @return This builder
		 */
		@JsonProperty("isRunning")
		public T isRunning(boolean running) {
			this.mIsRunning = running;
			return self();
		}

		/**
		 * Whether or not this challenge is started.
		 *
		 * @param started whether the challenge is started
		 * @return This builder
		 */
		@JsonProperty("isStarted")
		public T isStarted(boolean started) {
			this.mIsStarted = started;
			return self();
		}

		/**
		 * The number of participants for this challenge.
		 *
		 * @param participantsCount The amount of participants
		 * @return This builder
		 */
		@JsonProperty("participantsCount")
		public T participantsCount(int participantsCount) {
			// Accepts any int, including negatives; no range is checked.
			this.mParticipantsCount = participantsCount;
			return self();
		}

		/**
		 * The list of user badges for this challenge.
		 *
		 * @param profileBadges The {@link List} of {@link ProfileBadge}s for this challenge.
		 *
		 * @return This builder
		 */
		@JsonProperty("profileBadges")
		public T profileBadges(List<ProfileBadge> profileBadges) {
			this.mProfileBadges = profileBadges;
			return self();
		}

		/**
		 * The list of organizations that sponsor this challenge.
		 *
		 * @param sponsoredBy The {@link List} of {@link OrganizationSnippet}s that sponsor this challenge.
		 * @return This builder
		 */
		@JsonProperty("sponsoredBy")
		public T sponsoredBy(List<OrganizationSnippet> sponsoredBy) {
			this.mSponsoredBy = sponsoredBy;
			return self();
		}

		/**
		 * Start time of the challenge.
		 *
		 * @param startDateTime the start date time
		 * @return This builder
		 */
		@JsonProperty("startDateTime")
		public T startDateTime(String startDateTime) {
			this.mStartDateTime = startDateTime;
			return self();
		}

		/**
		 * A teaser text for the challenge.
		 *
		 * @param teaserText The text representing this challenge.
		 * @return This builder
		 */
		@JsonProperty("teaserText")
		public T teaserText(String teaserText) {
			this.mTeaserText = teaserText;
			return self();
		}

		@JsonProperty("templateTitle")
		public T templateTitle(String templateTitle) {
			this.mTemplateTitle = templateTitle;
			return self();
		}

		/**
		 * Copy constructor used by newBuilder. It mirrors the snippet constructor field for field,
		 * so a new field must be added in both places, or it is lost on a rebuild.
		 */
		public ChallengeBaseBuilder(ChallengeSnippet source) {
			super(source);

			mHashtag = ChallengeSnippet.hashtagOf(source);

			mStartDateTime = ChallengeSnippet.startDateTimeOf(source);
			mEndDateTime = ChallengeSnippet.endDateTimeOf(source);
			mParticipantsCount = ChallengeSnippet.participantsCountOf(source);
			mAcceptTermsRequired = ChallengeSnippet.acceptTermsRequiredOf(source);
			mHideLeaderboard = ChallengeSnippet.hideLeaderboardOf(source);
			mAllowUserComments = ChallengeSnippet.allowUserCommentsOf(source);
			mAllowUserMediaUpload = ChallengeSnippet.allowUserMediaUploadOf(source);
			// Lists are passed through safeCopy again here, so a builder derived from a snapshot
			// does not hand the snapshot's list references to the setters.
			mActivities = CollectionUtils.safeCopy(ChallengeSnippet.activitiesOf(source));
			mGoal = ChallengeSnippet.goalOf(source);

			mChallengeParticipant = ChallengeSnippet.challengeParticipantOf(source);

			mSponsoredBy = CollectionUtils.safeCopy(ChallengeSnippet.sponsoredByOf(source));

			mTemplateTitle = ChallengeSnippet.templateTitleOf(source);
			mDurationString = ChallengeSnippet.durationStringOf(source);

			mIsRunning = ChallengeSnippet.isRunningOf(source);
			mIsStarted = ChallengeSnippet.isStartedOf(source);
			mIsFinished = ChallengeSnippet.isFinishedOf(source);
			mTeaserText = ChallengeSnippet.teaserTextOf(source);
			mProfileBadges = CollectionUtils.safeCopy(ChallengeSnippet.profileBadgesOf(source));
		}
	}

	public static final class Builder extends ChallengeBaseBuilder<Builder, ChallengeSnippet> {

		@Override
		public Builder self() {
			// Closes the self-type loop: the base builder's setters return this instance as
			// Builder.
			return this;
		}

		public Builder() {
		}

		public Builder(ChallengeSnippet source) {
			super(source);
		}

		@Override
		public ChallengeSnippet build() {
			// Creates an immutable snapshot of the current builder state. The builder stays usable
			// afterwards.
			return new ChallengeSnippet(this);
		}
	}

}
