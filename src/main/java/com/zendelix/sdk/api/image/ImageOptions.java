/*
 * Image request options with no fields beyond the base options. The Builder only supplies self()
 * and build(), so the inherited setters return ImageOptions.Builder.
 */
package com.zendelix.sdk.api.image;

import androidx.annotation.NonNull;

/**
 * Options used to request an image.
 */
public class ImageOptions extends BaseImageOptions {

  /**
   * The constructor is private, so build() is the only way to create an instance.
   */
  private ImageOptions(ImageOptions.Builder builder) {
    super(builder);
  }

  @NonNull
  public static ImageOptions.Builder builder() {
    return new ImageOptions.Builder();
  }

  public static class Builder extends BaseImageOptions.ImageOptionsBuilder<ImageOptions.Builder, ImageOptions> {

    public Builder() {}

    @NonNull
    @Override
    public ImageOptions.Builder self() {
      return this;
    }

    @NonNull
    @Override
    public ImageOptions build() {
      return new ImageOptions(this);
    }
  }
}
