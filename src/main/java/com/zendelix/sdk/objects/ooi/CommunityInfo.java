package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Community Info
 */
@JsonDeserialize(builder = CommunityInfo.Builder.class)
public class CommunityInfo {

  /**
   * All counts and the rating are primitives, so missing JSON values become 0 or 0.0. A zero
   * rating count therefore cannot be told apart from an absent one.
   */
  private final double mRating;
  private final int mRatingCount;
  private final RatingDetails mRatingDetails;
  private final int mStarredCount;
  private final int mCommentCount;
  private final int mConditionCount;
  private final boolean mIsLeadGenerationEnabled;

  /**
   * Returns the comment count.
   */
  public int getCommentCount() {
    return mCommentCount;
  }

  /**
   * Returns the condition count.
   */
  public int getConditionCount() {
    return mConditionCount;
  }

  /**
   * Returns the rating for the OOI.
   */
  public double getRating() {
    return mRating;
  }

  /**
   * Returns the rating count for the OOI.
   */
  public int getRatingCount() {
    return mRatingCount;
  }

  /**
   * Returns the details rating.
   */
  public RatingDetails getRatingDetails() {
    return mRatingDetails;
  }

  /**
   * Returns the starred count.
   */
  public int getStarredCount() {
    return mStarredCount;
  }

  /**
   * Returns whether lead generation is enabled for this object.
   */
  @JsonProperty("isLeadGenerationEnabled")
  public boolean isLeadGenerationEnabled() {
    return mIsLeadGenerationEnabled;
  }

  /**
   * Returns a {@link Builder} initialized with the values of this instance.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  private CommunityInfo(Builder builder) {
    this.mRating = builder.mRating;
    this.mRatingCount = builder.mRatingCount;
    // The RatingDetails reference is shared and not copied, so this object is only as immutable as
    // RatingDetails is.
    this.mRatingDetails = builder.mRatingDetails;
    this.mStarredCount = builder.mStarredCount;
    this.mCommentCount = builder.mCommentCount;
    this.mConditionCount = builder.mConditionCount;
    this.mIsLeadGenerationEnabled = builder.mIsLeadGenerationEnabled;
  }

  /**
   * Returns an empty {@link Builder} for {@link CommunityInfo} instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * {@code CommunityInfo} builder static inner class.
   */
  public static final class Builder {

    private double mRating;
    private int mRatingCount;
    private RatingDetails mRatingDetails;
    private int mStarredCount;
    private int mCommentCount;
    private int mConditionCount;
    private boolean mIsLeadGenerationEnabled;

    public Builder() {
    }

    public Builder(CommunityInfo communityInfo) {
      this.mRating = communityInfo.mRating;
      this.mRatingCount = communityInfo.mRatingCount;
      // The builder takes the same RatingDetails reference as the instance instead of a copy.
      this.mRatingDetails = communityInfo.mRatingDetails;
      this.mStarredCount = communityInfo.mStarredCount;
      this.mCommentCount = communityInfo.mCommentCount;
      this.mConditionCount = communityInfo.mConditionCount;
      this.mIsLeadGenerationEnabled = communityInfo.mIsLeadGenerationEnabled;
    }

    /**
     * The comment count.
     */
    @JsonProperty("commentCount")
    public Builder commentCount(int val) {
      mCommentCount = val;
      return this;
    }

    /**
     * The condition count.
     */
    @JsonProperty("conditionCount")
    public Builder conditionCount(int val) {
      mConditionCount = val;
      return this;
    }

    /**
     * Indicates if lead generation is enabled for this object.
     */
    @JsonProperty("isLeadGenerationEnabled")
    public Builder isLeadGenerationEnabled(boolean val) {
      mIsLeadGenerationEnabled = val;
      return this;
    }

    /**
     * The rating for the OOI.
     */
    @JsonProperty("rating")
    public Builder rating(double val) {
      mRating = val;
      return this;
    }

    /**
     * The rating count for the OOI.
     */
    @JsonProperty("ratingCount")
    public Builder ratingCount(int val) {
      mRatingCount = val;
      return this;
    }

    /**
     * The details rating.
     */
    @JsonProperty("ratingDetails")
    public Builder ratingDetails(RatingDetails val) {
      mRatingDetails = val;
      return this;
    }

    /**
     * The starred count.
     */
    @JsonProperty("starredCount")
    public Builder starredCount(int val) {
      mStarredCount = val;
      return this;
    }

    /**
     * Returns a {@code CommunityInfo} built from the parameters previously set.
     */
    public CommunityInfo build() {
      return new CommunityInfo(this);
    }
  }
}
