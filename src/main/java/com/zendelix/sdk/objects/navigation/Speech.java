/*
 * Holds the spoken texts for three moments of a maneuver, before, at and after the crossing, as
 * immutable strings. Jackson fills Builder through its @JsonProperty setters, and build() copies
 * the strings into final fields. newBuilder() copies them back so that one text can be changed on
 * a copy. isValid requires only the at-crossing text.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Speech.Builder.class)
public class Speech implements Validatable {

  public static final class Builder {

    /**
     * Speech before the crossing
     */
    @JsonProperty("beforeCrossing")
    public Builder beforeCrossing(String beforeCrossing) {
      mBeforeCrossing = beforeCrossing;
      return this;
    }

    /**
     * Speech at the crossing
     */
    @JsonProperty("atCrossing")
    public Builder atCrossing(String atCrossing) {
      mAtCrossing = atCrossing;
      return this;
    }

    /**
     * Speech after the crossing
     */
    @JsonProperty("afterCrossing")
    public Builder afterCrossing(String afterCrossing) {
      mAfterCrossing = afterCrossing;
      return this;
    }

    /**
     * Builds a new {@link Speech} instance with all changes.
     */
    public Speech build() {
      return new Speech(this);
    }

    public Builder(Speech src) {
      mBeforeCrossing = src.mBeforeCrossing;
      mAtCrossing = src.mAtCrossing;
      mAfterCrossing = src.mAfterCrossing;
    }

    public Builder() {
    }

    private String mBeforeCrossing;
    private String mAtCrossing;
    private String mAfterCrossing;
  }

  private final String mBeforeCrossing;
  private final String mAtCrossing;
  private final String mAfterCrossing;

  public String getBeforeCrossing() {
    return mBeforeCrossing;
  }

  public String getAtCrossing() {
    return mAtCrossing;
  }

  public String getAfterCrossing() {
    return mAfterCrossing;
  }

  @Override
  public boolean isValid() {
    // The before and after texts are optional. A Speech with only atCrossing set is valid, while
    // one with beforeCrossing and afterCrossing but no atCrossing is not.
    return mAtCrossing != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Create a new Builder to construct a {@link Speech}
   *
   * @return A new Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Private, so build() is the only way to obtain an instance, and each field keeps whatever the
   * builder held, including null.
   */
  private Speech(Builder builder) {
    mBeforeCrossing = builder.mBeforeCrossing;
    mAtCrossing = builder.mAtCrossing;
    mAfterCrossing = builder.mAfterCrossing;
  }
}
