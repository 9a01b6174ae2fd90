/*
 * Holds a fixed set of climbing-route figures: integer distances, three durations as doubles,
 * three free-text strings and a set of ProtectionInfo values. Values are gathered in the nested
 * Builder, either by calling its setters or by Jackson. Jackson fills the Builder from JSON keys
 * matching its @JsonProperty names, then calls build(). The private constructor reads every
 * builder field through the Builder's static accessors. newBuilder goes the other way through this
 * class's static accessors, so an instance can be copied, changed and rebuilt.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Jackson creates a Builder, feeds it the JSON properties and calls build(). An absent numeric key
 * leaves that field at 0 or 0.0, and an absent string or set key leaves it null.
 */
@JsonDeserialize(builder = MountaineeringInfo.Builder.class)
public class MountaineeringInfo {

  /**
   * Ints default to 0 when the builder never sets them, so a stored 0 looks the same as a missing
   * value.
   */
  private final int mJoinPointMeter;
  private final int mWallHeight;
  private final int mClimbingLengthMeter;
  private final int mDescentMeter;
  /**
   * Doubles, so fractional durations are kept; this class fixes no unit for them.
   */
  private final double mJoinPointDuration;
  private final double mClimbingLengthDuration;
  private final double mDescentDuration;
  /**
   * Strings are stored exactly as given; nothing here parses or checks them.
   */
  private final String mFirstAscent;
  private final String mRopeLength;
  private final String mLongExtender;
  /**
   * hasProtectionInfo treats a null set here as holding nothing.
   */
  private final Set<ProtectionInfo> mProtectionInfo;

  /**
   * Static readers like this one expose an instance's private fields, and
   * Builder(MountaineeringInfo) uses them to copy an instance. A null item throws
   * NullPointerException.
   */
  public static double climbingLengthDurationOf(MountaineeringInfo item) {
    return item.mClimbingLengthDuration;
  }

  public static int climbingLengthMeterOf(MountaineeringInfo item) {
    return item.mClimbingLengthMeter;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static double descentDurationOf(MountaineeringInfo item) {
    return item.mDescentDuration;
  }

  public static int descentMeterOf(MountaineeringInfo item) {
    return item.mDescentMeter;
  }

  public static String firstAscentOf(MountaineeringInfo item) {
    return item.mFirstAscent;
  }

  public static double joinPointDurationOf(MountaineeringInfo item) {
    return item.mJoinPointDuration;
  }

  public static int joinPointMeterOf(MountaineeringInfo item) {
    return item.mJoinPointMeter;
  }

  public static String longExtenderOf(MountaineeringInfo item) {
    return item.mLongExtender;
  }

  public static Set protectionInfoOf(MountaineeringInfo item) {
    return item.mProtectionInfo;
  }

  public static String ropeLengthOf(MountaineeringInfo item) {
    return item.mRopeLength;
  }

  public static int wallHeightOf(MountaineeringInfo item) {
    return item.mWallHeight;
  }

  public double getClimbingLengthDuration() {
    return mClimbingLengthDuration;
  }

  public int getClimbingLengthMeter() {
    return mClimbingLengthMeter;
  }

  public double getDescentDuration() {
    return mDescentDuration;
  }

  public int getDescentMeter() {
    return mDescentMeter;
  }

  public String getFirstAscent() {
    return mFirstAscent;
  }

  public double getJoinPointDuration() {
    return mJoinPointDuration;
  }

  public int getJoinPointMeter() {
    return mJoinPointMeter;
  }

  public String getLongExtender() {
    return mLongExtender;
  }

  public Set<ProtectionInfo> getProtectionInfo() {
    return mProtectionInfo;
  }

  public String getRopeLength() {
    return mRopeLength;
  }

  public int getWallHeight() {
    return mWallHeight;
  }

  /**
   * Returns false instead of throwing when no set is held. For a set holding only A, an argument
   * of A gives true and B gives false, with membership decided by Set.contains.
   */
  public boolean hasProtectionInfo(ProtectionInfo protectionInfo) {
    return mProtectionInfo != null && mProtectionInfo.contains(protectionInfo);
  }

  /**
   * The Builder starts with every field of this instance. Changing one value and calling build()
   * yields a new object, while this one keeps its final fields.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Reachable only through Builder.build(). Scalars and strings are assigned directly, but the
   * protection set is passed through CollectionUtils.safeCopy first.
   */
  private MountaineeringInfo(Builder builder) {
    mJoinPointMeter = Builder.joinPointMeterOf(builder);
    mWallHeight = Builder.wallHeightOf(builder);
    mClimbingLengthMeter = Builder.climbingLengthMeterOf(builder);
    mDescentMeter = Builder.descentMeterOf(builder);
    mJoinPointDuration = Builder.joinPointDurationOf(builder);
    mClimbingLengthDuration = Builder.climbingLengthDurationOf(builder);
    mDescentDuration = Builder.descentDurationOf(builder);
    mFirstAscent = Builder.firstAscentOf(builder);
    mRopeLength = Builder.ropeLengthOf(builder);
    mLongExtender = Builder.longExtenderOf(builder);
    mProtectionInfo = CollectionUtils.safeCopy(Builder.protectionInfoOf(builder));
  }

  /**
   * A mutable accumulator in which each setter returns this so calls chain. build() can be called
   * repeatedly, each time creating a new MountaineeringInfo from the current values.
   */
  public static final class Builder {

    private int mJoinPointMeter;
    private int mWallHeight;
    private int mClimbingLengthMeter;
    private int mDescentMeter;
    private double mJoinPointDuration;
    private double mClimbingLengthDuration;
    private double mDescentDuration;
    private String mFirstAscent;
    private String mRopeLength;
    private String mLongExtender;
    private Set<ProtectionInfo> mProtectionInfo;

    public Builder() {}

    /**
     * Mirrors the outer constructor: every field is read from the instance and the set again goes
     * through CollectionUtils.safeCopy. A null instance throws at the first accessor.
     */
    public Builder(MountaineeringInfo instance) {
      mJoinPointMeter = MountaineeringInfo.joinPointMeterOf(instance);
      mWallHeight = MountaineeringInfo.wallHeightOf(instance);
      mClimbingLengthMeter = MountaineeringInfo.climbingLengthMeterOf(instance);
      mDescentMeter = MountaineeringInfo.descentMeterOf(instance);
      mJoinPointDuration = MountaineeringInfo.joinPointDurationOf(instance);
      mClimbingLengthDuration = MountaineeringInfo.climbingLengthDurationOf(instance);
      mDescentDuration = MountaineeringInfo.descentDurationOf(instance);
      mFirstAscent = MountaineeringInfo.firstAscentOf(instance);
      mRopeLength = MountaineeringInfo.ropeLengthOf(instance);
      mLongExtender = MountaineeringInfo.longExtenderOf(instance);
      mProtectionInfo = CollectionUtils.safeCopy(MountaineeringInfo.protectionInfoOf(instance));
    }

    /**
     * These private readers serve the MountaineeringInfo constructor when it takes over the
     * builder's values.
     */
    private static double climbingLengthDurationOf(Builder builder) {
      return builder.mClimbingLengthDuration;
    }

    private static int climbingLengthMeterOf(Builder builder) {
      return builder.mClimbingLengthMeter;
    }

    private static double descentDurationOf(Builder builder) {
      return builder.mDescentDuration;
    }

    private static int descentMeterOf(Builder builder) {
      return builder.mDescentMeter;
    }

    private static String firstAscentOf(Builder builder) {
      return builder.mFirstAscent;
    }

    private static double joinPointDurationOf(Builder builder) {
      return builder.mJoinPointDuration;
    }

    private static int joinPointMeterOf(Builder builder) {
      return builder.mJoinPointMeter;
    }

    private static String longExtenderOf(Builder builder) {
      return builder.mLongExtender;
    }

    private static Set protectionInfoOf(Builder builder) {
      return builder.mProtectionInfo;
    }

    private static String ropeLengthOf(Builder builder) {
      return builder.mRopeLength;
    }

    private static int wallHeightOf(Builder builder) {
      return builder.mWallHeight;
    }

    /**
     * Creates a HashSet on first use, so protectionInfo need not be called beforehand. Adding a
     * value already present changes nothing. If protectionInfo(Set) was called earlier, the value
     * goes into that very set object.
     */
    public Builder addProtectionInfo(ProtectionInfo protectionInfo) {
      if (mProtectionInfo == null) {
        mProtectionInfo = new HashSet<ProtectionInfo>();
      }
      mProtectionInfo.add(protectionInfo);
      return this;
    }

    /**
     * No validation runs, and fields never set stay 0, 0.0 or null.
     */
    public MountaineeringInfo build() {
      return new MountaineeringInfo(this);
    }

    @JsonProperty("climbingLengthDuration")
    public Builder climbingLengthDuration(double climbingLengthDuration) {
      this.mClimbingLengthDuration = climbingLengthDuration;
      return this;
    }

    @JsonProperty("climbingLengthMeter")
    public Builder climbingLengthMeter(int climbingLengthMeter) {
      this.mClimbingLengthMeter = climbingLengthMeter;
      return this;
    }

    @JsonProperty("descentDuration")
    public Builder descentDuration(double descentDuration) {
      this.mDescentDuration = descentDuration;
      return this;
    }

    @JsonProperty("descentMeter")
    public Builder descentMeter(int descentMeter) {
      this.mDescentMeter = descentMeter;
      return this;
    }

    @JsonProperty("firstAscent")
    public Builder firstAscent(String firstAscent) {
      this.mFirstAscent = firstAscent;
      return this;
    }

    @JsonProperty("joinPointDuration")
    public Builder joinPointDuration(double joinPointDuration) {
      this.mJoinPointDuration = joinPointDuration;
      return this;
    }

    @JsonProperty("joinPointMeter")
    public Builder joinPointMeter(int joinPointMeter) {
      this.mJoinPointMeter = joinPointMeter;
      return this;
    }

    @JsonProperty("longExtender")
    public Builder longExtender(String longExtender) {
      this.mLongExtender = longExtender;
      return this;
    }

    /**
     * Keeps the given reference and drops anything gathered by addProtectionInfo. Passing null
     * clears it, after which addProtectionInfo starts a fresh HashSet.
     */
    @JsonProperty("protectionInfo")
    public Builder protectionInfo(Set<ProtectionInfo> protectionInfo) {
      this.mProtectionInfo = protectionInfo;
      return this;
    }

    /**
     * Does nothing while no set is held. Otherwise it removes the value from whichever set the
     * builder holds, including one supplied through protectionInfo.
     */
    public Builder removeProtectionInfo(ProtectionInfo protectionInfo) {
      if (mProtectionInfo != null) {
        mProtectionInfo.remove(protectionInfo);
      }
      return this;
    }

    @JsonProperty("ropeLength")
    public Builder ropeLength(String ropeLength) {
      this.mRopeLength = ropeLength;
      return this;
    }

    @JsonProperty("wallHeight")
    public Builder wallHeight(int wallHeight) {
      this.mWallHeight = wallHeight;
      return this;
    }
  }
}
