package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.ProtectedAreaInfo;

/**
 * An {@link OoiSnippet} implementation for {@link OoiType#REGION} ooi objects.
 */
@JsonDeserialize(builder = RegionSnippet.Builder.class)
public class RegionSnippet extends Ooi {

  private final BoundingBox mBbox;
  private final String mTeaserText;
  private final ProtectedAreaInfo mProtectedAreaInfo;

  /**
   * Returns new builder instance.
   */
  public static RegionBaseBuilder<?, ? extends RegionSnippet> builder() {
    // Returns the base builder type so callers depend only on the shared setters.
    return new Builder();
  }

  public RegionSnippet(RegionBaseBuilder<?, ? extends RegionSnippet> builder) {
    super(builder);

    // Bbox and protected area info are kept as references; none of the fields is defaulted, so
    // each may be null.
    mBbox = builder.mBbox;
    mTeaserText = builder.mTeaserText;
    mProtectedAreaInfo = builder.mProtectedAreaInfo;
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
   * The protected area info of the object.
   */
  public ProtectedAreaInfo getProtectedAreaInfo() {
    return mProtectedAreaInfo;
  }

  /**
   * The teaser text of the object.
   */
  public String getTeaserText() {
    return mTeaserText;
  }

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    ooiSnippetAction.handle(this);
  }

  @Override
  public RegionBaseBuilder<?, ? extends RegionSnippet> newBuilder() {
    // The copy goes to the concrete Builder, so subclass fields are dropped unless a subclass
    // overrides this.
    return new Builder(this);
  }

  /**
   * The base class for all {@link RegionSnippet} builders.
   */
  public static abstract class RegionBaseBuilder<T extends RegionBaseBuilder<T, V>, V extends RegionSnippet>
      extends OoiBaseBuilder<T, V> {

    private BoundingBox mBbox;
    private String mTeaserText;
    private ProtectedAreaInfo mProtectedAreaInfo;

    public RegionBaseBuilder() {
      // Subclass builders start with REGION as their type.
      type(OoiType.REGION);
    }

    /**
     * Creates a builder from the given region object.
     */
    public RegionBaseBuilder(RegionSnippet other) {
      super(other);

      // Fields are shared with the source region, not copied.
      mBbox = other.mBbox;
      mTeaserText = other.mTeaserText;
      mProtectedAreaInfo = other.mProtectedAreaInfo;
    }

    /**
     * The bbox of the new object.
     */
    @JsonProperty("bbox")
    public T bbox(BoundingBox bbox) {
      mBbox = bbox;
      return self();
    }

    /**
     * The teaser text of the new object.
     */
    @JsonProperty("teaserText")
    public T teaserText(String teaserText) {
      mTeaserText = teaserText;
      return self();
    }

    /**
     * The protected area info of the new object.
     */
    @JsonProperty("protectedAreaInfo")
    public T protectedAreaInfo(ProtectedAreaInfo protectedAreaInfo) {
      mProtectedAreaInfo = protectedAreaInfo;
      return self();
    }
  }

  /**
   * A builder for {@link RegionSnippet} objects.
   */
  public static final class Builder extends RegionBaseBuilder<Builder, RegionSnippet> {

    public Builder() {}

    /**
     * Creates a builder from the given region object.
     */
    public Builder(RegionSnippet regionSnippet) {
      super(regionSnippet);
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public RegionSnippet build() {
      return new RegionSnippet(this);
    }
  }
}
