/*
 * Represents a named parameter with a string value, a type (range, bool, single or multi value)
 * and an invert flag. The private constructor resolves a missing type when build() runs, so
 * getType() never returns null. The Builder serves both code and Jackson deserialization.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Parameter.Builder.class)
public class Parameter
    implements Validatable {

  public enum Type {

    @JsonProperty("range")
    RANGE("range"),

    @JsonProperty("bool")
    BOOL("bool"),

    @JsonProperty("singleValue")
    SINGLE_VALUE("singleValue"),

    @JsonProperty("multiValue")
    MULTI_VALUE("multiValue");

    public final String mRawValue;

    Type(String value) {
      mRawValue = value;
    }

  }

  private final String mName;

  private final String mValue;

  private final Type mType;

  private final boolean mIsInvert;

  private Parameter(Builder builder) {
    mName = builder.mName;
    mValue = builder.mValue;
    // a missing type falls back to a single value
    mType = builder.mType != null ? builder.mType : Type.SINGLE_VALUE;
    mIsInvert = builder.mIsInvert;
  }

  public String getName() {
    return mName;
  }

  public Type getType() {
    return mType;
  }

  public String getValue() {
    return mValue;
  }

  @JsonProperty("isInvert")
  public boolean isInvert() {
    return mIsInvert;
  }

  @Override
  public boolean isValid() {
    // Name and value must both be non-null; the type needs no check because the constructor has
    // already filled it in.
    return mName != null &&
        mValue != null;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private String mName;

    private String mValue;

    private Type mType;

    private boolean mIsInvert;

    public Builder() {
    }

    public Builder(Parameter source) {
      mName = source.mName;
      mValue = source.mValue;
      // Because the source's type was resolved at construction, a Builder made through
      // newBuilder() holds SINGLE_VALUE explicitly rather than null.
      mType = source.mType;
      mIsInvert = source.mIsInvert;
    }

    public Parameter build() {
      return new Parameter(this);
    }

    @JsonProperty("isInvert")
    public Builder isInvert(boolean isInvert) {
      mIsInvert = isInvert;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    @JsonProperty("type")
    public Builder type(Type type) {
      mType = type;
      return this;
    }

    @JsonProperty("value")
    public Builder value(String value) {
      mValue = value;
      return this;
    }

  }

}
