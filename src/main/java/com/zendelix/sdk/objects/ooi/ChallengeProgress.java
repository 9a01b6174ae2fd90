package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The current status of a challenge.
 */
@JsonDeserialize(builder = ChallengeProgress.Builder.class)
public class ChallengeProgress implements Validatable {

  /**
   * Boxed types keep "not sent" as null, apart from zero, and the NON_NULL getters leave such
   * values out when the object is written back to JSON.
   */
  private final Double mDistanceCompleted;
  private final Double mTimeCompleted;
  private final Integer mTrackCountCompleted;
  private final Double mElevationGainCompleted;
  private final Double mPercentageCompleted;
  private final Double mDistanceRemaining;
  private final Double mElevationGainRemaining;
  private final Integer mTrackCountRemaining;
  private final Double mTimeRemaining;
  private final String mLeaderboardMessage;
  private final Integer mPoisCompleted;
  private final Integer mPoisRemaining;
  private final List<String> mCompletedPoiIds;
  private final List<ChallengeNewlyAchieved> mNewlyAchieved;

  /**
   * Returns the already completed POI ids of this challenge.
   */
  public List<String> getCompletedPoiIds() {
    // Unlike the numeric getters, this has no NON_NULL annotation, so a null list is written out
    // as an explicit null.
    return mCompletedPoiIds;
  }

  /**
   * Returns the already completed distance.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getDistanceCompleted() {
    return mDistanceCompleted;
  }

  /**
   * Returns the remaining distance.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getDistanceRemaining() {
    return mDistanceRemaining;
  }

  /**
   * Returns the already completed elevation gain.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getElevationGainCompleted() {
    return mElevationGainCompleted;
  }

  /**
   * Returns the remaining elevation gain.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getElevationGainRemaining() {
    return mElevationGainRemaining;
  }

  /**
   * Returns the leaderboard message.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getLeaderboardMessage() {
    return mLeaderboardMessage;
  }

  /**
   * Returns the newly achieved entries of this challenge.
   */
  public List<ChallengeNewlyAchieved> getNewlyAchieved() {
    return mNewlyAchieved;
  }

  /**
   * Returns the percentage of the goal that has already been completed.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getPercentageCompleted() {
    return mPercentageCompleted;
  }

  /**
   * Returns the number of already completed POIs.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getPoisCompleted() {
    return mPoisCompleted;
  }

  /**
   * Returns the number of remaining POIs.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getPoisRemaining() {
    return mPoisRemaining;
  }

  /**
   * Returns the already completed time.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getTimeCompleted() {
    return mTimeCompleted;
  }

  /**
   * Returns the remaining time.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getTimeRemaining() {
    return mTimeRemaining;
  }

  /**
   * Returns the number of already completed tracks.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getTrackCountCompleted() {
    return mTrackCountCompleted;
  }

  /**
   * Returns the remaining number of tracks.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getTrackCountRemaining() {
    return mTrackCountRemaining;
  }

  @Override
  public boolean isValid() {
    // Only the percentage is required for validity; every other progress value, count and list may
    // be null and still pass.
    return mPercentageCompleted != null;
  }

  /**
   * Returns a {@link Builder} initialized with the values of this instance.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  private ChallengeProgress(Builder builder) {
    mDistanceCompleted = builder.mDistanceCompleted;
    mTimeCompleted = builder.mTimeCompleted;
    mTrackCountCompleted = builder.mTrackCountCompleted;
    mElevationGainCompleted = builder.mElevationGainCompleted;
    mPercentageCompleted = builder.mPercentageCompleted;
    mDistanceRemaining = builder.mDistanceRemaining;
    mElevationGainRemaining = builder.mElevationGainRemaining;
    mTrackCountRemaining = builder.mTrackCountRemaining;
    mTimeRemaining = builder.mTimeRemaining;
    mLeaderboardMessage = builder.mLeaderboardMessage;
    mPoisCompleted = builder.mPoisCompleted;
    mPoisRemaining = builder.mPoisRemaining;
    // Both lists are copied through CollectionUtils.safeCopy, so a list handed to the builder is
    // not the same object this instance holds.
    mCompletedPoiIds = CollectionUtils.safeCopy(builder.mCompletedPoiIds);
    mNewlyAchieved = CollectionUtils.safeCopy(builder.mNewlyAchieved);
  }

  /**
   * Returns an empty {@link Builder} for {@link ChallengeProgress} instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * {@code ChallengeProgress} builder static inner class.
   */
  public static final class Builder {

    private Double mDistanceCompleted;
    private Double mTimeCompleted;
    private Integer mTrackCountCompleted;
    private Double mElevationGainCompleted;
    private Double mPercentageCompleted;
    private Double mDistanceRemaining;
    private Double mElevationGainRemaining;
    private Integer mTrackCountRemaining;
    private Double mTimeRemaining;
    private String mLeaderboardMessage;
    private Integer mPoisCompleted;
    private Integer mPoisRemaining;
    private List<String> mCompletedPoiIds;
    private List<ChallengeNewlyAchieved> mNewlyAchieved;

    public Builder() {
    }

    public Builder(ChallengeProgress instance) {
      this.mDistanceCompleted = instance.mDistanceCompleted;
      this.mTimeCompleted = instance.mTimeCompleted;
      this.mTrackCountCompleted = instance.mTrackCountCompleted;
      this.mElevationGainCompleted = instance.mElevationGainCompleted;
      this.mPercentageCompleted = instance.mPercentageCompleted;
      this.mDistanceRemaining = instance.mDistanceRemaining;
      this.mElevationGainRemaining = instance.mElevationGainRemaining;
      this.mTrackCountRemaining = instance.mTrackCountRemaining;
      this.mTimeRemaining = instance.mTimeRemaining;
      this.mLeaderboardMessage = instance.mLeaderboardMessage;
      this.mPoisCompleted = instance.mPoisCompleted;
      this.mPoisRemaining = instance.mPoisRemaining;
      // The lists are copied here too, so calls to addToNewlyAchieved on this builder append to
      // the copy and never to the list of the instance it was made from.
      this.mCompletedPoiIds = CollectionUtils.safeCopy(instance.mCompletedPoiIds);
      this.mNewlyAchieved = CollectionUtils.safeCopy(instance.mNewlyAchieved);
    }

    /**
     * The already completed POI ids of this challenge.
     */
    @JsonProperty("completedPoiIds")
    public Builder completedPoiIds(List<String> val) {
      // The list is stored as given and only copied in build(), so later changes by the caller are
      // still picked up up to that point.
      mCompletedPoiIds = val;
      return this;
    }

    /**
     * The already completed distance.
     */
    @JsonProperty("distanceCompleted")
    public Builder distanceCompleted(Double val) {
      mDistanceCompleted = val;
      return this;
    }

    /**
     * The remaining distance.
     */
    @JsonProperty("distanceRemaining")
    public Builder distanceRemaining(Double val) {
      mDistanceRemaining = val;
      return this;
    }

    /**
     * The already completed elevation gain.
     */
    @JsonProperty("elevationGainCompleted")
    public Builder elevationGainCompleted(Double val) {
      mElevationGainCompleted = val;
      return this;
    }

    /**
     * The remaining elevation gain.
     */
    @JsonProperty("elevationGainRemaining")
    public Builder elevationGainRemaining(Double val) {
      mElevationGainRemaining = val;
      return this;
    }

    /**
     * The leaderboard message.
     */
    @JsonProperty("leaderboardMessage")
    public Builder leaderboardMessage(String val) {
      mLeaderboardMessage = val;
      return this;
    }

    /**
     * The newly achieved entries of this challenge.
     */
    @JsonProperty("newlyAchieved")
    public Builder newlyAchieved(List<ChallengeNewlyAchieved> val) {
      mNewlyAchieved = val;
      return this;
    }

    /**
     * The percentage of the goal that has already been completed.
     */
    @JsonProperty("percentageCompleted")
    public Builder percentageCompleted(Double val) {
      mPercentageCompleted = val;
      return this;
    }

    /**
     * The number of already completed POIs.
     */
    @JsonProperty("poisCompleted")
    public Builder poisCompleted(Integer val) {
      mPoisCompleted = val;
      return this;
    }

    /**
     * The number of remaining POIs.
     */
    @JsonProperty("poisRemaining")
    public Builder poisRemaining(Integer val) {
      mPoisRemaining = val;
      return this;
    }

    /**
     * The already completed time.
     */
    @JsonProperty("timeCompleted")
    public Builder timeCompleted(Double val) {
      mTimeCompleted = val;
      return this;
    }

    /**
     * The remaining time.
     */
    @JsonProperty("timeRemaining")
    public Builder timeRemaining(Double val) {
      mTimeRemaining = val;
      return this;
    }

    /**
     * The number of already completed tracks.
     */
    @JsonProperty("trackCountCompleted")
    public Builder trackCountCompleted(Integer val) {
      mTrackCountCompleted = val;
      return this;
    }

    /**
     * The remaining number of tracks.
     */
    @JsonProperty("trackCountRemaining")
    public Builder trackCountRemaining(Integer val) {
      mTrackCountRemaining = val;
      return this;
    }

    /**
     * Appends rather than replaces. A null argument leaves the builder unchanged, and the list is
     * created on the first non-null call. Calling it twice with the same list adds every entry
     * twice, because duplicates are not filtered.
     */
    public Builder addToNewlyAchieved(List<ChallengeNewlyAchieved> newlyAchievedList) {
      if (newlyAchievedList == null) {
        return this;
      }
      if (mNewlyAchieved == null) {
        mNewlyAchieved = new ArrayList<>();
      }
      // If the list came in through newlyAchieved(val), this adds to the caller's own list object,
      // so that list must be modifiable and the caller sees the new entries.
      mNewlyAchieved.addAll(newlyAchievedList);
      return this;
    }

    /**
     * Returns a {@code ChallengeProgress} built from the parameters previously set.
     */
    public ChallengeProgress build() {
      return new ChallengeProgress(this);
    }

  }
}
