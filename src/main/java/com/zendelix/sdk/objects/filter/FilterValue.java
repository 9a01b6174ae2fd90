/*
 * Holds one selectable option of a filter: its value string, a display title, a help key, a
 * restricted member level and three flags. Instances are immutable and are made only through the
 * Builder, whether by code or by Jackson when JSON is read. newBuilder() carries every field back
 * into a fresh Builder for edits.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = FilterValue.Builder.class)
public class FilterValue
    implements Validatable {

  private final String mValue;

  private final String mTitle;

  private final String mHelpKey;

  /**
   * Stays 0 when restrictedMemberLevel is absent from the JSON or never set on the Builder, since
   * the int field keeps Java's default.
   */
  private final int mRestrictedMemberLevel;

  private final boolean mIsInvert;

  private final boolean mIsDefault;

  private final boolean mIsWithLocation;

  private FilterValue(Builder builder) {
    mValue = builder.mValue;
    mTitle = builder.mTitle;
    mHelpKey = builder.mHelpKey;
    mRestrictedMemberLevel = builder.mRestrictedMemberLevel;
    mIsInvert = builder.mIsInvert;
    mIsDefault = builder.mIsDefault;
    mIsWithLocation = builder.mIsWithLocation;
  }

  public String getHelpKey() {
    return mHelpKey;
  }

  public int getRestrictedMemberLevel() {
    return mRestrictedMemberLevel;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getValue() {
    return mValue;
  }

  /**
   * The explicit names on these boolean getters keep the written keys as isDefault, isInvert and
   * isWithLocation, matching the Builder, instead of Jackson's is-stripped names such as
   * "default".
   */
  @JsonProperty("isDefault")
  public boolean isDefault() {
    return mIsDefault;
  }

  @JsonProperty("isInvert")
  public boolean isInvert() {
    return mIsInvert;
  }

  @Override
  public boolean isValid() {
    // Only the value is required; a null title or help key still counts as valid, and the flags
    // default to false.
    return mValue != null;
  }

  @JsonProperty("isWithLocation")
  public boolean isWithLocation() {
    return mIsWithLocation;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private String mValue;

    private String mTitle;

    private String mHelpKey;

    private int mRestrictedMemberLevel;

    private boolean mIsInvert;

    private boolean mIsDefault;

    private boolean mIsWithLocation;

    public Builder() {
    }

    /**
     * Takes all seven fields from the source, so newBuilder() followed by build() yields an
     * instance with the same values.
     */
    public Builder(FilterValue source) {
      mValue = source.mValue;
      mTitle = source.mTitle;
      mHelpKey = source.mHelpKey;
      mRestrictedMemberLevel = source.mRestrictedMemberLevel;
      mIsInvert = source.mIsInvert;
      mIsDefault = source.mIsDefault;
      mIsWithLocation = source.mIsWithLocation;
    }

    public FilterValue build() {
      return new FilterValue(this);
    }

    @JsonProperty("helpKey")
    public Builder helpKey(String helpKey) {
      mHelpKey = helpKey;
      return this;
    }

    @JsonProperty("isDefault")
    public Builder isDefault(boolean isDefault) {
      mIsDefault = isDefault;
      return this;
    }

    @JsonProperty("isInvert")
    public Builder isInvert(boolean isInvert) {
      mIsInvert = isInvert;
      return this;
    }

    @JsonProperty("isWithLocation")
    public Builder isWithLocation(boolean isWithLocation) {
      mIsWithLocation = isWithLocation;
      return this;
    }

    @JsonProperty("restrictedMemberLevel")
    public Builder restrictedMemberLevel(int restrictedMemberLevel) {
      mRestrictedMemberLevel = restrictedMemberLevel;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }

    @JsonProperty("value")
    public Builder value(String value) {
      mValue = value;
      return this;
    }

  }

}
