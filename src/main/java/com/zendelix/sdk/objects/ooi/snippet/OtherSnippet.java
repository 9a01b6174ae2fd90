/*
 * Immutable snippet for objects of type OTHER, whose type-specific payload is an OtherSnippetData.
 * builder(dataType) fills a Builder with an empty data object of the matching kind and a Meta
 * whose created, changed-by-client and last-modified timestamps share one current ISO-8601 time.
 * Jackson deserializes through the same Builder, and newBuilder turns an instance back into a
 * Builder so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.utils.TimestampUtils;

/**
 * An {@link OoiSnippet} implementation for "other" {@link OoiType OoiTypes}.
 */
@JsonDeserialize(builder = OtherSnippet.Builder.class)
public class OtherSnippet extends Ooi implements OoiSnippet {

  private final String mTeaserText;
  private final BoundingBox mBbox;
  private final OtherSnippetData mData;

  /**
   * Returns new builder instance.
   */
  public static Builder builder() {
    // The no-argument form defaults to location data.
    return builder(OtherSnippetData.Type.LOCATION);
  }

  /**
   * Returns a new builder instance for the given data {@link OtherSnippetData.Type}.
   */
  public static Builder builder(OtherSnippetData.Type dataType) {
    OtherSnippetData otherSnippetData;
    switch (dataType) {
      case SEGMENT:
        otherSnippetData = SegmentSnippetData.builder().build();
        break;
      case SEGMENT_POINT:
        otherSnippetData = SegmentPointSnippetData.builder().build();
        break;
      case WAYPOINT:
        otherSnippetData = WaypointSnippetData.builder().build();
        break;
      case CROSSING:
        otherSnippetData = CrossingSnippetData.builder().build();
        break;
      case OFFLINE_MAP:
        otherSnippetData = OfflineMapSnippetData.builder().build();
        break;
      case BUDDY_BEACON:
        otherSnippetData = PelvaNixSnippetData.builder().build();
        break;
      case LOCATION:
      // Any constant without its own case, including LOCATION, falls through to empty location
      // data.
      default:
        otherSnippetData = LocationSnippetData.builder().build();
    }

    // Reading the clock once keeps all three timestamps identical; separate calls could give
    // different values.
    final String currentTime = TimestampUtils.iso8601Timestamp();

    return new Builder()
        .data(otherSnippetData)
        .meta(Meta.builder()
            .timestamp(Timestamp.builder()
                .createdAt(currentTime)
                .changedByClientAt(currentTime)
                .lastModifiedAt(currentTime)
                .build())
            .build());
  }

  private OtherSnippet(Builder builder) {
    super(builder);

    mTeaserText = builder.mTeaserText;
    mBbox = builder.mBbox;
    mData = builder.mData;
  }

  /**
   * The bbox of the object.
   *
   * @see Ooi#getPoint()
   */
  public BoundingBox getBbox() {
    return mBbox;
  }

  /**
   * The data of the object.
   */
  public OtherSnippetData getData() {
    return mData;
  }

  /**
   * The teaser text of the object.
   */
  public String getTeaserText() {
    return mTeaserText;
  }

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    // Passing this with its static type OtherSnippet picks the action's handle overload for this
    // class.
    ooiSnippetAction.handle(this);
  }

  @Override
  public boolean isValid() {
    // Id, title, type, point and data are required, while teaser text and bbox may be null.
    return getId() != null &&
        getTitle() != null &&
        getType() != null &&
        getPoint() != null &&
        mData != null;
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link OtherSnippet} objects.
   */
  public static class Builder extends OoiBaseBuilder<Builder, OtherSnippet>
      implements OoiSnippetBuilder<Builder, OtherSnippet> {

    private String mTeaserText;
    private BoundingBox mBbox;
    private OtherSnippetData mData;

    public Builder() {
      // The type is preset to OTHER before any setter or JSON property is applied.
      type(OoiType.OTHER);
    }

    /**
     * Creates a builder from the given other snippet object.
     */
    public Builder(OtherSnippet other) {
      // The base fields are copied by the super constructor, then the three snippet fields are
      // copied by reference.
      super(other);

      mTeaserText = other.mTeaserText;
      mData = other.mData;
      mBbox = other.mBbox;
    }

    @JsonProperty("bbox")
    public Builder bbox(BoundingBox bbox) {
      mBbox = bbox;
      return self();
    }

    @JsonProperty("data")
    public Builder data(OtherSnippetData data) {
      mData = data;
      return self();
    }

    @JsonProperty("teaserText")
    public Builder teaserText(String teaserText) {
      mTeaserText = teaserText;
      return self();
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public OtherSnippet build() {
      // No checks run here, so a built object can still fail isValid.
      return new OtherSnippet(this);
    }
  }
}
