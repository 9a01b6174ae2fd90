/*
 * Groups opening-time data: a list of Weekday entries, a list of Special entries and a free-text
 * note. These are set through the Builder or by Jackson from "weekdays", "specials" and
 * "additionalInfo". Both lists pass through CollectionUtils.safeCopy when an instance is built and
 * again when newBuilder seeds a Builder. The note is passed on as is.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = OpenTimes.Builder.class)
public class OpenTimes {
  private final List<Weekday> mWeekdays;
  private final List<Special> mSpecials;
  private final String mAdditionalInfo;

  public static String additionalInfoOf(OpenTimes item) {
    return item.mAdditionalInfo;
  }

  public static List specialsOf(OpenTimes item) {
    return item.mSpecials;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static List weekdaysOf(OpenTimes item) {
    return item.mWeekdays;
  }

  public String getAdditionalInfo() {
    return mAdditionalInfo;
  }

  public List<Special> getSpecials() {
    return mSpecials;
  }

  public List<Weekday> getWeekdays() {
    return mWeekdays;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * All three fields are read only here, so calling weekdays or specials twice on the builder
   * keeps just the last list given.
   */
  private OpenTimes(Builder builder) {
    mWeekdays = CollectionUtils.safeCopy(Builder.weekdaysOf(builder));
    mSpecials = CollectionUtils.safeCopy(Builder.specialsOf(builder));
    mAdditionalInfo = Builder.additionalInfoOf(builder);
  }

  public static final class Builder {
    private List<Weekday> mWeekdays;
    private List<Special> mSpecials;
    private String mAdditionalInfo;

    public Builder() {}

    public Builder(OpenTimes instance) {
      mWeekdays = CollectionUtils.safeCopy(OpenTimes.weekdaysOf(instance));
      mSpecials = CollectionUtils.safeCopy(OpenTimes.specialsOf(instance));
      mAdditionalInfo = OpenTimes.additionalInfoOf(instance);
    }

    private static String additionalInfoOf(Builder builder) {
      return builder.mAdditionalInfo;
    }

    private static List specialsOf(Builder builder) {
      return builder.mSpecials;
    }

    private static List weekdaysOf(Builder builder) {
      return builder.mWeekdays;
    }

    @JsonProperty("additionalInfo")
    public Builder additionalInfo(String additionalInfo) {
      this.mAdditionalInfo = additionalInfo;
      return this;
    }

    public OpenTimes build() {
      return new OpenTimes(this);
    }

    /**
     * Stores the caller's list reference and replaces any earlier one. It is only passed through
     * CollectionUtils.safeCopy when build() runs.
     */
    @JsonProperty("specials")
    public Builder specials(List<Special> specials) {
      this.mSpecials = specials;
      return this;
    }

    @JsonProperty("weekdays")
    public Builder weekdays(List<Weekday> weekdays) {
      this.mWeekdays = weekdays;
      return this;
    }
  }
}
