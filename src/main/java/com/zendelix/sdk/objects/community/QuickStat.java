package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

@JsonDeserialize(builder = QuickStat.Builder.class)
public class QuickStat implements Validatable {

  private final IconFontIcon mIcon;

  private final String mLabel;

  private final String mValue;

  private QuickStat(Builder builder) {
    mIcon = builder.mIcon;
    mLabel = builder.mLabel;
    mValue = builder.mValue;
  }

  /**
   * A string (a generic value known only to the application developer) that can be used to identify an icon (size,
   * color, etc.) to display along with the label/value
   */
  public String getIcon() {
    // Exposes only the icon name, so serialization writes "icon" as a plain string. This matches
    // the String setter in the builder.
    return mIcon != null ? mIcon.getName() : null;
  }

  /**
   * The {@link IconFontIcon} corresponding to the {@link #getIcon()}.
   */
  @JsonIgnore
  public IconFontIcon getIconFontIcon() {
    return mIcon;
  }

  /**
   * Returns a description of the value
   */
  public String getLabel() {
    return mLabel;
  }

  /**
   * Returns the value
   */
  public String getValue() {
    return mValue;
  }

  @Override
  public boolean isValid() {
    // Empty strings count as invalid as well as null ones, and the icon must pass its own check.
    return mLabel != null
        && !mLabel.isEmpty()
        && mValue != null
        && !mValue.isEmpty()
        && mIcon != null
        && mIcon.isValid();
  }

  public static final class Builder {

    private IconFontIcon mIcon;

    private String mLabel;

    private String mValue;

    public Builder() {
    }

    public Builder(QuickStat quickStat) {
      mIcon = quickStat.mIcon;
      mLabel = quickStat.mLabel;
      mValue = quickStat.mValue;
    }

    public QuickStat build() {
      return new QuickStat(this);
    }

    @JsonProperty("icon")
    public Builder icon(String icon) {
      // Even a null name builds a non-null icon. In that case isValid relies on IconFontIcon's own
      // check to reject it.
      mIcon = IconFontIcon.builder().name(icon).build();
      return this;
    }

    @JsonProperty("label")
    public Builder label(String label) {
      mLabel = label;
      return this;
    }

    @JsonProperty("value")
    public Builder value(String value) {
      mValue = value;
      return this;
    }
  }
}
