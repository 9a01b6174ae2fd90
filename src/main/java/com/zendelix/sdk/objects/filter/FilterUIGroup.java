/*
 * Describes the group a FilterUI belongs to, by name, title and a single- or multi-select type. It
 * is an immutable value built through its Builder, which Jackson also uses to read JSON, and
 * newBuilder() starts a Builder prefilled from an instance for making modified versions.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = FilterUIGroup.Builder.class)
public class FilterUIGroup
    implements Validatable {

  /**
   * SINGLE_SELECT maps to "singleSelect" and MULTI_SELECT to "multiSelect", both in JSON and in
   * mRawValue.
   */
  public enum Type {

    @JsonProperty("singleSelect")
    SINGLE_SELECT("singleSelect"),

    @JsonProperty("multiSelect")
    MULTI_SELECT("multiSelect");

    public final String mRawValue;

    Type(String value) {
      mRawValue = value;
    }

  }

  private final String mName;

  private final Type mType;

  private final String mTitle;

  private FilterUIGroup(Builder builder) {
    mName = builder.mName;
    mType = builder.mType;
    mTitle = builder.mTitle;
  }

  public String getName() {
    return mName;
  }

  public String getTitle() {
    return mTitle;
  }

  public Type getType() {
    return mType;
  }

  @Override
  public boolean isValid() {
    // The name and type must be set; the title is optional, so a group read from JSON without a
    // title still passes.
    return mName != null &&
        mType != null;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private String mName;

    private String mTitle;

    private Type mType;

    public Builder() {
    }

    public Builder(FilterUIGroup source) {
      mName = source.mName;
      mType = source.mType;
      mTitle = source.mTitle;
    }

    public FilterUIGroup build() {
      return new FilterUIGroup(this);
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }

    @JsonProperty("type")
    public Builder type(Type type) {
      mType = type;
      return this;
    }

  }

}
