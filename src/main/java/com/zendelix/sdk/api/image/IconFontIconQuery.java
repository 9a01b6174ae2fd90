package com.zendelix.sdk.api.image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * A query used to create IconFontIcons.
 */
public class IconFontIconQuery extends GetQuery {

  /**
   * Query for an icon-font icon image. Every value, including height, is stored as a string
   * parameter.
   */
  private IconFontIconQuery(IconFontIconQuery.Builder builder) {
    super(builder);
  }

  @NonNull
  @Override
  public IconFontIconQuery.Builder newBuilder() {
    return new IconFontIconQuery.Builder(this);
  }

  /**
   * @return Builder for a new query instance
   */
  @NonNull
  public static IconFontIconQuery.Builder builder() {
    return new IconFontIconQuery.Builder();
  }

  @Nullable
  public String getName() {
    return getStringValue(ParameterName.NAME.mRawValue);
  }

  @Nullable
  public String getDensity() {
    return getStringValue(ParameterName.DENSITY.mRawValue);
  }

  @Nullable
  public String getHeight() {
    return getStringValue(ParameterName.HEIGHT.mRawValue);
  }

  @Nullable
  public String getColor() {
    return getStringValue(ParameterName.COLOR.mRawValue);
  }

  @Nullable
  public String getColorName() {
    return getStringValue(ParameterName.COLOR_NAME.mRawValue);
  }

  /**
   * Defines the pixel density of the image.
   */
  public enum Density {

    DEFAULT("1x"),
    XDPI("2x"),
    XXDPI("3x"),
    XXXDPI("4x");

    /**
     * This field is public and not final, so changing it at runtime alters the value sent for
     * every later use of that constant.
     */
    @NonNull
    public String mRawValue;

    Density(@NonNull String rawValue) {
      mRawValue = rawValue;
    }
  }

  /**
   * Enum that contains the valid names for each parameter this query supports.
   */
  public enum ParameterName {

    NAME("name"),
    DENSITY("density"),
    HEIGHT("height"),
    COLOR("color"),
    COLOR_NAME("colorName");

    @NonNull
    public final String mRawValue;

    ParameterName(@NonNull String rawValue) {
      mRawValue = rawValue;
    }
  }

  public static final class Builder extends GetQuery.GetQueryBuilder<IconFontIconQuery.Builder, IconFontIconQuery> {

    public Builder() {}

    public Builder(@NonNull IconFontIconQuery iconQuery) {
      super(iconQuery);
    }

    /**
     * Sets the icon name.
     *
     * @param iconName the name of the icon
     * @return This {@link Builder}
     */
    @NonNull
    public Builder name(@Nullable String iconName) {
      return set(ParameterName.NAME.mRawValue, iconName);
    }

    /**
     * Loads a density specific icon image.
     *
     * @param iconDensity points the requested density to its raw value
     * @return This {@link Builder}
     */
    @NonNull
    public Builder density(@Nullable Density iconDensity) {
      // Reads mRawValue without a null check, even though the parameter is marked @Nullable. Use
      // densityString(null) to clear the density.
      return set(ParameterName.DENSITY.mRawValue, iconDensity.mRawValue);
    }

    /**
     * Loads a density specific icon image.
     *
     * @param rawDensityValue to choose the density by String
     * @return This {@link Builder}
     */
    @NonNull
    public Builder densityString(@Nullable String rawDensityValue) {
      return set(ParameterName.DENSITY.mRawValue, rawDensityValue);
    }

    /**
     * Height of the image in pixel
     *
     * @param height in pixel {@link Integer}
     * @return This {@link Builder}
     */
    @NonNull
    public Builder height(int height) {
      // The int is turned into a string, so for example a height of 24 is stored as "24".
      return set(ParameterName.HEIGHT.mRawValue, String.valueOf(height));
    }

    /**
     * Height of the image in pixel
     *
     * @param height in pixel as {@link String}
     * @return This {@link Builder}
     */
    @NonNull
    public Builder height(@Nullable String height) {
      return set(ParameterName.HEIGHT.mRawValue, height);
    }

    /**
     * Color Hex-Value of the icon, a leading '#' is removed
     *
     * @param color Hex value for the icon color like F3F3F3
     * @return This {@link Builder}
     */
    @NonNull
    public Builder color(@Nullable String color) {
      // Removes every '#' in the string, not only a leading one. For example, "#F3F3F3" becomes
      // "F3F3F3".
      return set(ParameterName.COLOR.mRawValue, color != null ? color.replace("#", "") : null);
    }

    /**
     * Color Hex-Value of the icon
     *
     * @param colorInt color-int
     * @return This {@link Builder}
     */
    @NonNull
    public Builder color(int colorInt) {
      // toHexString keeps the alpha byte and drops leading zeros. For example, 0xFFF3F3F3 gives
      // "fff3f3f3", while 0x00F3F3F3 gives "f3f3f3".
      return color(Integer.toHexString(colorInt));
    }

    /**
     * Sets the color name of the icon.
     *
     * @param colorName defines the tonality
     * @return This {@link Builder}
     */
    @NonNull
    public Builder colorName(@Nullable String colorName) {
      return set(ParameterName.COLOR_NAME.mRawValue, colorName);
    }

    /**
     * Adds the name, color and color name of the given {@link IconFontIcon}.
     *
     * @param iconFontIcon An object that contains custom settings
     * @return This {@link Builder}
     */
    @NonNull
    public Builder icon(@Nullable IconFontIcon iconFontIcon) {
      // Uses iconFontIcon without a null check, even though it is marked @Nullable. Each call
      // overwrites any name, color or color name set earlier.
      name(iconFontIcon.getName());
      // Goes through color(String), so the same '#' removal applies to the icon's own color.
      color(iconFontIcon.getColor());
      colorName(iconFontIcon.getColorName());

      return this;
    }

    /**
     * {@inheritDoc}
     *
     * @return This {@link Builder}
     */
    @NonNull
    @Override
    public Builder self() {
      return this;
    }

    @NonNull
    @Override
    public IconFontIconQuery build() {
      return new IconFontIconQuery(this);
    }
  }
}
