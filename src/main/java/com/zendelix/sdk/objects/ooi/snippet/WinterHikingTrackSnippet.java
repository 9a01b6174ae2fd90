/*
 * A concrete winter-sports track snippet that adds no fields of its own and inherits open state,
 * length, number and bounding box from WinterSportsTrackOoi. Its self-typed base builder presets
 * the WINTER_HIKING_TRACK type, and the final Builder supplies self() and build() so the inherited
 * setters chain and end in this class.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A track of type WINTER_HIKING_TRACK
 *
 * @json {
  "type": "WINTER_HIKING_TRACK",
  "id": "65434772",
  "title": "PKW Parkunterstand – Ortspartithöhe (vereist)",
  "lastModified": 1473147789,
  "subType": "STANDARD",
  "openState": "OPENED",
  "number": "719",
  "length": 325,
  "bbox": null
}
 */
@JsonDeserialize(builder = WinterHikingTrackSnippet.Builder.class)
public class WinterHikingTrackSnippet extends WinterSportsTrackOoi {

  abstract public static class WinterHikingTrackBaseBuilder<T extends WinterHikingTrackBaseBuilder<T, V>, V extends WinterHikingTrackSnippet>
    extends WintersportsTrackOoiBaseBuilder<T, V> {

    public WinterHikingTrackBaseBuilder() {
      // Only the no-arg path sets the type; the copy constructor below does not call it and relies
      // on super(track).
      type(OoiType.WINTER_HIKING_TRACK);
    }

    public WinterHikingTrackBaseBuilder(WinterHikingTrackSnippet track) {
      super(track);
    }

  }

  public final static class Builder
    extends WinterHikingTrackBaseBuilder<Builder, WinterHikingTrackSnippet> {

    public Builder() {
    }

    public Builder(WinterHikingTrackSnippet track) {
      super(track);
    }

    @Override
    public WinterHikingTrackSnippet build() {
      // The constructor reads the collected values back out of this builder through the superclass
      // chain.
      return new WinterHikingTrackSnippet(this);
    }

    @Override
    public Builder self() {
      // Returning this lets the inherited setters return Builder, so chained calls keep the
      // concrete type.
      return this;
    }
  }

  @Override
  public WinterHikingTrackBaseBuilder<? , ? extends WinterHikingTrackSnippet> newBuilder() {
    // The new builder starts from this track's values, so changing a field yields a separate
    // instance.
    return new Builder(this);
  }

  /**
   * @return a builder for creating instances of this class
   */
  public static WinterHikingTrackBaseBuilder<? , ? extends WinterHikingTrackSnippet> builder() {
    return new Builder();
  }

  public WinterHikingTrackSnippet(WinterHikingTrackBaseBuilder<?, ? extends WinterHikingTrackSnippet> builder) {
    super(builder);
  }

  @Override
  public boolean isValid() {
    // Open state, length, number and bbox are not checked, so a track with only id, title and type
    // is valid.
    return getId() != null && getTitle() != null && getType() != null;
  }

  @Override
  public void apply(OoiSnippetAction action) {
    // Passing this with its static type lets Java overload resolution pick the handle method for
    // this class.
    action.handle(this);
  }

}
