/*
 * Holds an immutable suggestion of another route: an explanation text, a hint for it, and the id
 * of the alternative route. Jackson builds it from JSON through the nested Builder, whose
 * annotated setters take the keys explanation, explanationHint and routeId, and build() then calls
 * the constructor.
 */
package com.zendelix.sdk.objects.occupancy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Information for users about good alternatives for trail occupancy.
 */
@JsonDeserialize(builder = OccupancyAlternative.Builder.class)
public class OccupancyAlternative {

  private final String mExplanation;

  private final String mExplanationHint;

  private final String mRouteId;

  /**
   * This constructor is public, so code can also pass a Builder to it directly, and any field not
   * set on that builder stays null.
   */
  public OccupancyAlternative(Builder builder) {
    this.mExplanation = builder.mExplanation;
    this.mExplanationHint = builder.mExplanationHint;
    this.mRouteId = builder.mRouteId;
  }

  /**
   * The explanation for the alternative.
   */
  public String getExplanation() {
    return mExplanation;
  }

  /**
   * Get the hint for the explanation.
   */
  public String getHint() {
    // Returns the value read under the JSON key explanationHint.
    return mExplanationHint;
  }

  /**
   * An alternative route id.
   */
  public String getRouteId() {
    return mRouteId;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private String mExplanation;
    private String mExplanationHint;
    private String mRouteId;

    public Builder() {
    }

    /**
     * Copies all three fields, so newBuilder() yields a builder that reproduces this instance
     * until it is changed.
     */
    public Builder(OccupancyAlternative occupancyAlternative) {
      this.mRouteId = occupancyAlternative.mRouteId;
      this.mExplanationHint = occupancyAlternative.mExplanationHint;
      this.mExplanation = occupancyAlternative.mExplanation;
    }

    @JsonProperty("explanation")
    public Builder explanation(String explanation) {
      this.mExplanation = explanation;
      return this;
    }

    @JsonProperty("explanationHint")
    public Builder explanationHint(String explanationHint) {
      this.mExplanationHint = explanationHint;
      return this;
    }

    @JsonProperty("routeId")
    public Builder routeId(String routeId) {
      this.mRouteId = routeId;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current values.
     */
    public OccupancyAlternative build() {
      return new OccupancyAlternative(this);
    }
  }

}
