/*
 * Carries two whole-number capacity figures, persons per unit and persons per hour. The Builder or
 * Jackson fills them from the "personPerUnit" and "personPerHour" keys. No checks run, so negative
 * values are accepted and an unset figure reads as 0.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = OperationInfo.Builder.class)
public class OperationInfo {

  private final int mPersonPerUnit;
  private final int mPersonPerHour;

  public static int personPerHourOf(OperationInfo item) {
    return item.mPersonPerHour;
  }

  public static int personPerUnitOf(OperationInfo item) {
    return item.mPersonPerUnit;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getPersonPerHour() {
    return mPersonPerHour;
  }

  public int getPersonPerUnit() {
    return mPersonPerUnit;
  }

  /**
   * Copies both figures into a new Builder, so one can be changed and a fresh OperationInfo built
   * while this one stays unchanged.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  private OperationInfo(Builder builder) {
    mPersonPerUnit = Builder.personPerUnitOf(builder);
    mPersonPerHour = Builder.personPerHourOf(builder);
  }

  public static final class Builder {

    private int mPersonPerUnit;
    private int mPersonPerHour;

    public Builder() {}

    public Builder(OperationInfo instance) {
      mPersonPerUnit = OperationInfo.personPerUnitOf(instance);
      mPersonPerHour = OperationInfo.personPerHourOf(instance);
    }

    private static int personPerHourOf(Builder builder) {
      return builder.mPersonPerHour;
    }

    private static int personPerUnitOf(Builder builder) {
      return builder.mPersonPerUnit;
    }

    /**
     * A figure never set is 0 in the result, the Java default for an int field.
     */
    public OperationInfo build() {
      return new OperationInfo(this);
    }

    @JsonProperty("personPerHour")
    public Builder personPerHour(int personPerHour) {
      this.mPersonPerHour = personPerHour;
      return this;
    }

    @JsonProperty("personPerUnit")
    public Builder personPerUnit(int personPerUnit) {
      this.mPersonPerUnit = personPerUnit;
      return this;
    }
  }
}
