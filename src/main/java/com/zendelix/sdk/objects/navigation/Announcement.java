package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = Announcement.Builder.class)
public class Announcement {

  /**
   * Mutable and not thread-safe; setters return this so calls can be chained, and build() may be
   * called repeatedly, each call giving a new instance.
   */
  public static final class Builder {

    /**
     * The sign of the maneuver
     *
     * @see Sign.Builder
     */
    @JsonProperty("sign")
    public Builder sign(Sign sign) {
      mSign = sign;
      return this;
    }

    /**
     * The shape of the maneuver
     */
    @JsonProperty("shape")
    public Builder shape(String shape) {
      mShape = shape;
      return this;
    }

    /**
     * The speech maneuver
     *
     * @see Speech
     */
    @JsonProperty("speech")
    public Builder speech(Speech speech) {
      mSpeech = speech;
      return this;
    }

    /**
     * Roundabout information
     *
     * @see Roundabout
     */
    @JsonProperty("roundabout")
    public Builder roundabout(Roundabout roundabout) {
      mRoundabout = roundabout;
      return this;
    }

    /**
     * No validation happens here or in build(); a null point is kept as null.
     */
    @JsonProperty("point")
    public Builder point(ApiLocation point) {
      mPoint = point;
      return this;
    }

    /**
     * The priority of the announcement. The priority should only  be used in a serial way, that means in order.
     */
    @JsonProperty("priority")
    public Builder priority(int priority) {
      mPriority = priority;
      return this;
    }

    /**
     * Channels where the announcement should be rendered/spoken on.  More than one item can be added
     *
     * @see OutputChannel
     */
    @JsonProperty("outputChannels")
    public Builder outputChannels(Set<OutputChannel> outputChannels) {
      mOutputChannels = outputChannels;
      return this;
    }

    @JsonProperty("relatedObject")
    public Builder relatedObject(IdObject relatedObject) {
      mRelatedObject = relatedObject;
      return this;
    }

    /**
     * If the maneuver is restricted in any way, then we give the user exactly one reason for it
     */
    @JsonProperty("restriction")
    public Builder restriction(String restriction) {
      mRestriction = restriction;
      return this;
    }

    /**
     * Way attributed used to notify users about the maneuver
     *
     * @see WayAttribute
     */
    @JsonProperty("wayattribute")
    public Builder wayAttribute(WayAttribute wayAttribute) {
      mWayAttribute = wayAttribute;
      return this;
    }

    /**
     * All fields start null, except priority, which starts at 0.
     */
    public Builder() {
    }

    /**
     * Copies the output channel set so edits to this builder cannot reach the source; the other
     * fields are shared references.
     */
    public Builder(Announcement src) {
      mSign = src.mSign;
      mShape = src.mShape;
      mSpeech = src.mSpeech;
      mRoundabout = src.mRoundabout;
      mPoint = src.mPoint;
      mPriority = src.mPriority;
      mOutputChannels = CollectionUtils.safeCopy(src.mOutputChannels);
      mRelatedObject = src.mRelatedObject;
      mRestriction = src.mRestriction;
      mWayAttribute = src.mWayAttribute;
    }

    /**
     * Builds a new {@link Announcement} instance with all changes.
     */
    public Announcement build() {
      return new Announcement(this);
    }

    private Sign mSign;
    private String mShape;
    private Speech mSpeech;
    private Roundabout mRoundabout;
    private ApiLocation mPoint;
    /**
     * Primitive int, unlike the nullable boxed fields in Crossing and Roundabout.
     */
    private int mPriority;
    private Set<OutputChannel> mOutputChannels;
    private IdObject mRelatedObject;
    private String mRestriction;
    private WayAttribute mWayAttribute;
  }

  private final Sign mSign;
  private final String mShape;
  private final Speech mSpeech;
  private final Roundabout mRoundabout;
  private final ApiLocation mPoint;
  private final int mPriority;
  private final Set<OutputChannel> mOutputChannels;
  private final IdObject mRelatedObject;
  private final String mRestriction;
  private final WayAttribute mWayAttribute;

  public Sign getSign() {
    return mSign;
  }

  public String getShape() {
    return mShape;
  }

  public Speech getSpeech() {
    return mSpeech;
  }

  public Roundabout getRoundabout() {
    return mRoundabout;
  }

  public ApiLocation getPoint() {
    return mPoint;
  }

  public int getPriority() {
    return mPriority;
  }

  /**
   * Returns the internal set directly, so whether callers can mutate it depends on what
   * CollectionUtils.safeCopy returns.
   */
  public Set<OutputChannel> getOutputChannels() {
    return mOutputChannels;
  }

  public IdObject getRelatedObject() {
    return mRelatedObject;
  }

  public String getRestriction() {
    return mRestriction;
  }


  /**
   * Repeats the Builder key so serialization writes "wayattribute" in lower case instead of the
   * getter-derived "wayAttribute", keeping round trips symmetric.
   */
  @JsonProperty("wayattribute")
  public WayAttribute getWayAttribute() {
    return mWayAttribute;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Create a new Builder to construct a {@link Announcement}
   *
   * @return A new Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  private Announcement(Builder builder) {
    mSign = builder.mSign;
    mShape = builder.mShape;
    mSpeech = builder.mSpeech;
    mRoundabout = builder.mRoundabout;
    mPoint = builder.mPoint;
    mPriority = builder.mPriority;
    // Copied again at build time so that reusing or changing the builder afterwards does not alter
    // this instance.
    mOutputChannels = CollectionUtils.safeCopy(builder.mOutputChannels);
    mRelatedObject = builder.mRelatedObject;
    mRestriction = builder.mRestriction;
    mWayAttribute = builder.mWayAttribute;
  }
}
