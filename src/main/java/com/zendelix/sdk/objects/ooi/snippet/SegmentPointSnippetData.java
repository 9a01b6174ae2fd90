package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.geojson.edit.InputType;

/**
 * The {@link OtherSnippetData} implementation for segmentpoints.
 */
@JsonDeserialize(builder = SegmentPointSnippetData.Builder.class)
public class SegmentPointSnippetData implements OtherSnippetData {

  private final String mSegmentId;
  private final InputType mSegmentInputType;
  /**
   * Tolerance is in meters; when unset it is 0.0.
   */
  private final double mTolerance;
  /**
   * When unset this is false, so the segment id counts as not existing unless exists(true) is
   * given.
   */
  private final boolean mExists;

  /**
   * Returns new builder instance.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a segmentpoint object from the given builder.
   */
  private SegmentPointSnippetData(Builder builder) {
    mSegmentId = builder.mSegmentId;
    mSegmentInputType = builder.mSegmentInputType;
    mTolerance = builder.mTolerance;
    // The data is immutable after build; a builder that is changed later does not affect it.
    mExists = builder.mExists;
  }

  /**
   * The id of the segment this point is on.
   */
  public String getSegmentId() {
    return mSegmentId;
  }

  /**
   * The {@link InputType} of the segment.
   */
  public InputType getSegmentInputType() {
    return mSegmentInputType;
  }

  /**
   * The tolerance in meters for this point.
   */
  public double getTolerance() {
    return mTolerance;
  }

  /**
   * Indicates if the segmentId is actually an existing segment.
   */
  @JsonProperty("exists")
  public boolean exists() {
    return mExists;
  }

  @Override
  public Type getType() {
    // The type is fixed by the class and is not read from JSON, which keeps it consistent with
    // OtherSnippet.builder(SEGMENT_POINT).
    return Type.SEGMENT_POINT;
  }

  /**
   * Creates a builder from this instance.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link SegmentPointSnippetData} objects.
   */
  public static final class Builder {

    private String mSegmentId;
    private InputType mSegmentInputType;
    private double mTolerance;
    private boolean mExists;

    /**
     * Creates a builder from the given segmentpoint object.
     */
    public Builder(SegmentPointSnippetData segmentPointSnippetData) {
      // Copies every field so newBuilder() followed by build() gives an equal point.
      mSegmentId = segmentPointSnippetData.mSegmentId;
      mSegmentInputType = segmentPointSnippetData.mSegmentInputType;
      mTolerance = segmentPointSnippetData.mTolerance;
      mExists = segmentPointSnippetData.mExists;
    }

    /**
     * With no setters called, the id and input type are null, the tolerance is 0.0 and exists is
     * false, which is what OtherSnippet.builder uses.
     */
    public Builder() {}

    /**
     * The id of the segment this point is on.
     */
    @JsonProperty("segmentId")
    public Builder segmentId(String segmentId) {
      mSegmentId = segmentId;
      return this;
    }

    /**
     * The {@link InputType} of the segment.
     */
    @JsonProperty("segmentInputType")
    public Builder segmentInputType(InputType segmentInputType) {
      mSegmentInputType = segmentInputType;
      return this;
    }

    /**
     * The tolerance in meters for this point.
     */
    @JsonProperty("tolerance")
    public Builder tolerance(double tolerance) {
      mTolerance = tolerance;
      return this;
    }

    /**
     * Indicates if the segmentId is actually an existing segment.
     */
    @JsonProperty("exists")
    public Builder exists(boolean exists) {
      mExists = exists;
      return this;
    }

    public SegmentPointSnippetData build() {
      return new SegmentPointSnippetData(this);
    }
  }
}
