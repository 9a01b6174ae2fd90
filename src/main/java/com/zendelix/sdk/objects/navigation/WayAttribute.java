/*
 * Describes an attribute of a way by title, type and subtype strings, all immutable once built.
 * Jackson maps the JSON keys "title", "type" and "subType" onto Builder, and build() copies them
 * into final fields. newBuilder() reverses this so that a copy can be edited.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = WayAttribute.Builder.class)
public class WayAttribute implements Validatable {

  public static final class Builder {

    /**
     * The title line of the type
     */
    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }

    /**
     * The type of the information
     * <p>
     * (ENUM)
     */
    @JsonProperty("type")
    public Builder type(String type) {
      mType = type;
      return this;
    }

    @JsonProperty("subType")
    public Builder subType(String subType) {
      // Jackson matches the key "subType" from the annotation, not from the method or field name,
      // so the Subtype spelling elsewhere does not affect the JSON.
      mSubtype = subType;
      return this;
    }

    /**
     * Builds a new {@link WayAttribute} instance with all changes.
     */
    public WayAttribute build() {
      return new WayAttribute(this);
    }

    public Builder(WayAttribute src) {
      mTitle = src.mTitle;
      mType = src.mType;
      mSubtype = src.mSubtype;
    }

    public Builder() {
    }

    private String mTitle;
    private String mType;
    private String mSubtype;
  }

  private final String mTitle;
  private final String mType;
  private final String mSubtype;

  public String getTitle() {
    return mTitle;
  }

  public String getType() {
    return mType;
  }

  public String getSubtype() {
    return mSubtype;
  }

  @Override
  public boolean isValid() {
    // Subtype is optional, but title and type must both be non-null. For example, a title with a
    // null type is invalid.
    return mTitle != null && mType != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Create a new Builder to construct a {@link WayAttribute}
   *
   * @return A new Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  private WayAttribute(Builder builder) {
    mTitle = builder.mTitle;
    mType = builder.mType;
    mSubtype = builder.mSubtype;
  }
}
