/*
 * Adds a title to the identity state held by IdObject. The Builder extends IdObject.BaseBuilder
 * and adds the title, read from the "title" JSON key.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = OutdoorQualification.Builder.class)
public class OutdoorQualification extends IdObject {

  private final String mTitle;

  public static Builder builder() {
    return new Builder();
  }

  public static String titleOf(OutdoorQualification item) {
    return item.mTitle;
  }

  public String getTitle() {
    return mTitle;
  }

  /**
   * The base part is filled from the same builder before the title is read.
   */
  private OutdoorQualification(Builder builder) {
    super(builder);
    mTitle = Builder.titleOf(builder);
  }

  /**
   * No isValid override exists here, so the title plays no part in validity and only IdObject's
   * own test applies.
   */
  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder extends IdObject.BaseBuilder<Builder, OutdoorQualification> {

    private String mTitle;

    public Builder() {}

    public Builder(OutdoorQualification instance) {
      super(instance);
      mTitle = OutdoorQualification.titleOf(instance);
    }

    private static String titleOf(Builder builder) {
      return builder.mTitle;
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public OutdoorQualification build() {
      return new OutdoorQualification(this);
    }

    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }
  }
}
