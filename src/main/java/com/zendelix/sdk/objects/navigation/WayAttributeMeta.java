/*
 * Holds six immutable yes/no flags about a route: access or use, fee, border crossing, timetable,
 * via ferrata, and demanding hiking. Jackson reads JSON through the nested Builder, where each
 * annotated setter takes one JSON key, and build() then calls the private constructor. The getters
 * carry the same keys, so serializing an instance and reading it back gives the same flags.
 * newBuilder() seeds a Builder from an existing instance, so a changed copy can be made while the
 * original stays as it is.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A container for common meta information on a route.
 */
@JsonDeserialize(builder = WayAttributeMeta.Builder.class)
public class WayAttributeMeta {

  /**
   * Final primitives are set once from the builder, and any flag the builder never set is false.
   */
  private final boolean mRestrictionAccessAndUse;
  private final boolean mRestrictionFee;
  private final boolean mRestrictionInternationalBorder;
  private final boolean mRestrictionTimetable;
  private final boolean mRestrictionViaFerrata;
  private final boolean mDemandingHiking;

  /**
   * Private, so instances come only from Builder.build(), whether built in code or by Jackson.
   */
  private WayAttributeMeta(Builder builder) {
    this.mRestrictionAccessAndUse = builder.mRestrictionAccessAndUse;
    this.mRestrictionFee = builder.mRestrictionFee;
    this.mRestrictionInternationalBorder = builder.mRestrictionInternationalBorder;
    this.mRestrictionTimetable = builder.mRestrictionTimetable;
    this.mRestrictionViaFerrata = builder.mRestrictionViaFerrata;
    this.mDemandingHiking = builder.mDemandingHiking;
  }

  /**
   * If true, this route is appropriate for demanding hiking activity.
   */
  @JsonProperty("demandingHiking")
  public boolean demandingHiking() {
    return mDemandingHiking;
  }

  /**
   * If true, this route is subject to access or usage restrictions.
   */
  @JsonProperty("accessAndUse")
  public boolean restrictionAccessAndUse() {
    return mRestrictionAccessAndUse;
  }

  /**
   * If true, this route requires a fee.
   */
  @JsonProperty("requiresFee")
  public boolean restrictionFee() {
    return mRestrictionFee;
  }

  /**
   * If true, this route crosses an international border.
   */
  @JsonProperty("crossesBorder")
  public boolean restrictionInternationalBorder() {
    return mRestrictionInternationalBorder;
  }

  /**
   * If true, this route is time dependent.
   */
  @JsonProperty("isTimeDependent")
  public boolean restrictionTimetable() {
    return mRestrictionTimetable;
  }

  /**
   * If true, this route includes a via ferrata.
   */
  @JsonProperty("viaFerrata")
  public boolean restrictionViaFerrata() {
    return mRestrictionViaFerrata;
  }

  /**
   * Returns a Builder preloaded with all six flags of this instance, and changes to it affect only
   * what it builds next.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private boolean mRestrictionAccessAndUse;
    private boolean mRestrictionFee;
    private boolean mRestrictionInternationalBorder;
    private boolean mRestrictionTimetable;
    private boolean mRestrictionViaFerrata;
    private boolean mDemandingHiking;

    /**
     * Starts with every flag false, which is also the result when a JSON document omits a key.
     */
    public Builder() {
    }

    /**
     * Copies each field one to one, so a new flag must be added here as well as in the private
     * constructor, or copies reset it to false.
     */
    public Builder(WayAttributeMeta meta) {
      this.mRestrictionAccessAndUse = meta.mRestrictionAccessAndUse;
      this.mRestrictionFee = meta.mRestrictionFee;
      this.mRestrictionInternationalBorder = meta.mRestrictionInternationalBorder;
      this.mRestrictionTimetable = meta.mRestrictionTimetable;
      this.mRestrictionViaFerrata = meta.mRestrictionViaFerrata;
      this.mDemandingHiking = meta.mDemandingHiking;
    }

    /**
     * The explicit key binds this setter, because Jackson by default expects builder setters to
     * start with "with".
     */
    @JsonProperty("demandingHiking")
    public Builder demandingHiking(boolean demandingHiking) {
      this.mDemandingHiking = demandingHiking;
      return this;
    }

    @JsonProperty("accessAndUse")
    public Builder restrictionAccessAndUse(boolean restrictionAccessAndUse) {
      this.mRestrictionAccessAndUse = restrictionAccessAndUse;
      return this;
    }

    @JsonProperty("requiresFee")
    public Builder restrictionFee(boolean restrictionFee) {
      this.mRestrictionFee = restrictionFee;
      return this;
    }

    @JsonProperty("crossesBorder")
    public Builder restrictionInternationalBorder(boolean restrictionInternationalBorder) {
      this.mRestrictionInternationalBorder = restrictionInternationalBorder;
      return this;
    }

    @JsonProperty("isTimeDependent")
    public Builder restrictionTimetable(boolean restrictionTimetable) {
      this.mRestrictionTimetable = restrictionTimetable;
      return this;
    }

    @JsonProperty("viaFerrata")
    public Builder restrictionViaFerrata(boolean restrictionViaFerrata) {
      this.mRestrictionViaFerrata = restrictionViaFerrata;
      return this;
    }

    /**
     * Jackson calls this under its default name build after applying all keys, and each call
     * returns a new instance.
     */
    public WayAttributeMeta build() {
      return new WayAttributeMeta(this);
    }
  }

}
