package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The common approach.
 */
@JsonDeserialize(builder = CommonApproach.Builder.class)
public class CommonApproach {

  private final String mPlaceOfMeeting;
  private final String mTimeOfMeeting;
  /**
   * Primitive booleans cannot be null, so a flag missing from the JSON reads as false, the same as
   * an explicit false.
   */
  private final boolean mIsApproachByCar;
  private final boolean mIsApproachByPublicTransport;

  /**
   * Returns the place of meeting.
   */
  public String getPlaceOfMeeting() {
    return mPlaceOfMeeting;
  }

  /**
   * Returns the time of meeting.
   */
  public String getTimeOfMeeting() {
    return mTimeOfMeeting;
  }

  /**
   * Indicates if the approach is by car.
   */
  @JsonProperty("isApproachByCar")
  public boolean isApproachByCar() {
    return mIsApproachByCar;
  }

  /**
   * Indicates if the approach is by public transport.
   */
  @JsonProperty("isApproachByPublicTransport")
  public boolean isApproachByPublicTransport() {
    return mIsApproachByPublicTransport;
  }

  /**
   * Returns a {@link Builder} initialized with the values of this instance.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  private CommonApproach(Builder builder) {
    mPlaceOfMeeting = builder.mPlaceOfMeeting;
    mTimeOfMeeting = builder.mTimeOfMeeting;
    mIsApproachByCar = builder.mIsApproachByCar;
    mIsApproachByPublicTransport = builder.mIsApproachByPublicTransport;
  }

  /**
   * Returns an empty {@link Builder} for {@link CommonApproach} instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * {@code CommonApproach} builder static inner class.
   */
  public static final class Builder {
    private String mPlaceOfMeeting;
    private String mTimeOfMeeting;
    private boolean mIsApproachByCar;
    private boolean mIsApproachByPublicTransport;

    public Builder() {
    }

    /**
     * Copies all four fields as they are. Strings are immutable, so the builder shares no state
     * with the instance that could change.
     */
    public Builder(CommonApproach commonApproach) {
      this.mPlaceOfMeeting = commonApproach.mPlaceOfMeeting;
      this.mTimeOfMeeting = commonApproach.mTimeOfMeeting;
      this.mIsApproachByCar = commonApproach.mIsApproachByCar;
      this.mIsApproachByPublicTransport = commonApproach.mIsApproachByPublicTransport;
    }

    /**
     * The place of meeting.
     */
    @JsonProperty("placeOfMeeting")
    public Builder placeOfMeeting(String val) {
      mPlaceOfMeeting = val;
      return this;
    }

    /**
     * The time of meeting.
     */
    @JsonProperty("timeOfMeeting")
    public Builder timeOfMeeting(String val) {
      mTimeOfMeeting = val;
      return this;
    }

    /**
     * Is approach by car.
     */
    @JsonProperty("isApproachByCar")
    public Builder isApproachByCar(boolean val) {
      mIsApproachByCar = val;
      return this;
    }

    /**
     * Is approach by public transport.
     */
    @JsonProperty("isApproachByPublicTransport")
    public Builder isApproachByPublicTransport(boolean val) {
      mIsApproachByPublicTransport = val;
      return this;
    }

    /**
     * Returns a {@code CommonApproach} built from the parameters previously set.
     */
    public CommonApproach build() {
      return new CommonApproach(this);
    }
  }
}
