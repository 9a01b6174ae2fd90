/*
 * An immutable occupancy record made through its Builder, which Jackson also uses for
 * deserialization through the annotated setters. The constructor passes the alternatives list
 * through CollectionUtils.safeCopy. newBuilder starts a builder from an existing instance, so a
 * field can be changed and a new object built.
 */
package com.zendelix.sdk.objects.occupancy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The expected occupancy of a tour: its group (higher means busier), a hint with explanation and
 * alternative routes.
 */
@JsonDeserialize(builder = TourOccupancy.Builder.class)
public class TourOccupancy {

  /**
   * Defaults to 0 when the JSON lacks group, because the builder's int field starts at 0.
   */
  private final int mGroup;
  private final OccupancyAlternative mOccupancy;
  private final List<OccupancyAlternative> mAlternatives;

  private TourOccupancy(Builder builder) {
    mGroup = builder.mGroup;
    mOccupancy = builder.mOccupancy;
    mAlternatives = CollectionUtils.safeCopy(builder.mAlternatives);
  }

  public int getGroup() {
    return mGroup;
  }

  public OccupancyAlternative getOccupancy() {
    return mOccupancy;
  }

  public List<OccupancyAlternative> getAlternatives() {
    return mAlternatives;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private int mGroup;
    private OccupancyAlternative mOccupancy;
    private List<OccupancyAlternative> mAlternatives;

    public Builder() {
    }

    public Builder(TourOccupancy tourOccupancy) {
      mGroup = tourOccupancy.mGroup;
      mOccupancy = tourOccupancy.mOccupancy;
      mAlternatives = CollectionUtils.safeCopy(tourOccupancy.mAlternatives);
    }

    @JsonProperty("group")
    public Builder group(int group) {
      mGroup = group;
      return this;
    }

    @JsonProperty("occupancy")
    public Builder occupancy(OccupancyAlternative occupancy) {
      mOccupancy = occupancy;
      return this;
    }

    @JsonProperty("alternatives")
    public Builder alternatives(List<OccupancyAlternative> alternatives) {
      // The list is kept by reference until build passes it through CollectionUtils.safeCopy.
      mAlternatives = alternatives;
      return this;
    }

    /**
     * Each call makes a new instance from the current builder state, so one builder can build more
     * than once.
     */
    public TourOccupancy build() {
      return new TourOccupancy(this);
    }
  }
}
