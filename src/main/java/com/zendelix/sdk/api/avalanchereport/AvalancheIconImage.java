/*
 * Immutable image options that add a top value, a bottom value and an optional altitude string to
 * the base image options. Instances come only from the nested Builder, whose inherited setters
 * chain through self(). newBuilder() copies every field back into a Builder, so a changed copy can
 * be made while the original stays as it is. equals and hashCode both fold in the base-class
 * result.
 */
package com.zendelix.sdk.api.avalanchereport;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.image.BaseImageOptions;

import java.util.Objects;

public class AvalancheIconImage extends BaseImageOptions {

  private final String mAltitudeString;
  private final int mBottom;
  private final int mTop;

  /**
   * super(builder) fills the base options first, and then the three extra fields are read from the
   * same builder.
   */
  private AvalancheIconImage(Builder builder) {
    super(builder);
    this.mTop = builder.mTop;
    this.mBottom = builder.mBottom;
    this.mAltitudeString = builder.mAltitudeString;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    AvalancheIconImage that = (AvalancheIconImage) o;
    // The check on the base fields has already passed through super.equals, so only the fields
    // added here are left to compare.
    return mBottom == that.mBottom
      && mTop == that.mTop
      && Objects.equals(mAltitudeString, that.mAltitudeString);
  }

  @NonNull
  public Builder newBuilder() {
    return new Builder(this);
  }

  @Nullable
  public String getAltitudeString() {
    return mAltitudeString;
  }

  public int getBottom() {
    return mBottom;
  }

  public int getTop() {
    return mTop;
  }

  @Override
  public int hashCode() {
    // super.hashCode() is part of the hash, so two instances that equals accepts, with base fields
    // included, hash the same.
    return Objects.hash(super.hashCode(), mBottom, mTop, mAltitudeString);
  }

  public static final class Builder extends BaseImageOptions.ImageOptionsBuilder<Builder, AvalancheIconImage> {

    /**
     * top and bottom both start at -1, so an image built without calling top() or bottom() carries
     * -1 for that value.
     */
    private int mBottom = -1;
    private int mTop = -1;
    @Nullable
    private String mAltitudeString = null;

    public Builder() {
    }

    /**
     * The base options are copied through super and the three extra fields by hand, so
     * newBuilder() keeps any field the caller does not overwrite.
     */
    public Builder(AvalancheIconImage avalancheIconImage) {
      super(avalancheIconImage);
      this.mTop = avalancheIconImage.mTop;
      this.mBottom = avalancheIconImage.mBottom;
      this.mAltitudeString = avalancheIconImage.mAltitudeString;
    }

    public Builder bottom(int bottom) {
      this.mBottom = bottom;
      return this;
    }

    public Builder top(int top) {
      this.mTop = top;
      return this;
    }

    public Builder altitudeString(@Nullable String altitudeString) {
      this.mAltitudeString = altitudeString;
      return this;
    }

    @NonNull
    @Override
    public AvalancheIconImage build() {
      return new AvalancheIconImage(this);
    }

    @NonNull
    @Override
    public Builder self() {
      return this;
    }
  }
}
