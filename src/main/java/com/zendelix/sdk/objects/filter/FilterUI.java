/*
 * Models one filter control as an immutable value: a Builder collects the type, group, title,
 * discrete flag and list of FilterValue entries, and build() hands the Builder to the private
 * constructor, which reads each field once. Jackson reads JSON through the same Builder, matching
 * each key to the setter named in its @JsonProperty and then calling build(). newBuilder() seeds a
 * Builder from an existing instance, so a changed version can be made without touching the
 * original.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = FilterUI.Builder.class)
public class FilterUI
    implements Validatable {

  public enum Type {

    @JsonProperty("select")
    SELECT("select"),

    @JsonProperty("rangeSlider")
    RANGE_SLIDER("rangeSlider"),

    @JsonProperty("valueSlider")
    VALUE_SLIDER("valueSlider"),

    @JsonProperty("datePicker")
    DATE_PICKER("datePicker"),

    @JsonProperty("dateRangePicker")
    DATE_RANGE_PICKER("dateRangePicker"),

    @JsonProperty("monthRangePicker")
    MONTH_RANGE_PICKER("monthRangePicker");

    public final String mRawValue;

    Type(String value) {
      mRawValue = value;
    }

  }

  private final Type mType;

  private final FilterUIGroup mGroup;

  private final boolean mIsDiscrete;

  private final String mTitle;

  private final List<FilterValue> mValues;

  private FilterUI(Builder builder) {
    mType = builder.mType;
    mGroup = builder.mGroup;
    mTitle = builder.mTitle;
    mIsDiscrete = builder.mIsDiscrete;
    // The list goes through CollectionUtils.safeCopy here, whereas Builder.values stores the
    // caller's reference as given.
    mValues = CollectionUtils.safeCopy(builder.mValues);
  }

  public FilterUIGroup getGroup() {
    return mGroup;
  }

  public String getTitle() {
    return mTitle;
  }

  public Type getType() {
    return mType;
  }

  public List<FilterValue> getValues() {
    return mValues;
  }

  /**
   * Without this annotation Jackson would derive the name "discrete" from the is-prefix, so the
   * written key would not match the "isDiscrete" key the Builder reads.
   */
  @JsonProperty("isDiscrete")
  public boolean isDiscrete() {
    return mIsDiscrete;
  }

  @Override
  public boolean isValid() {
    // Only the type and group are required; the title and values may be null, and the group's own
    // isValid is not consulted.
    return mType != null &&
        mGroup != null;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    private Type mType;

    private FilterUIGroup mGroup;

    private boolean mIsDiscrete;

    private String mTitle;

    private List<FilterValue> mValues;

    public Builder() {
    }

    public Builder(FilterUI source) {
      mType = source.mType;
      mGroup = source.mGroup;
      mTitle = source.mTitle;
      mIsDiscrete = source.mIsDiscrete;
      mValues = CollectionUtils.safeCopy(source.mValues);
    }

    public FilterUI build() {
      return new FilterUI(this);
    }

    @JsonProperty("group")
    public Builder group(FilterUIGroup group) {
      mGroup = group;
      return this;
    }

    @JsonProperty("isDiscrete")
    public Builder isDiscrete(boolean isDiscrete) {
      mIsDiscrete = isDiscrete;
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

    @JsonProperty("values")
    public Builder values(List<FilterValue> values) {
      mValues = values;
      return this;
    }

  }

}
