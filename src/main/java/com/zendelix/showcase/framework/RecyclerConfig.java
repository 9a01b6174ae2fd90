/*
 * Holds the display options for a RecyclerView list as immutable fields, filled either from a
 * mutable ConfigBuilder or from a Parcel. build passes the builder to the constructor, which
 * resolves the -1 markers. An unset span count becomes 1, an unset divider colour becomes a colour
 * resource id, and an unset end inset copies the start inset (topPadding). Several builder methods
 * are aliases that write the same underlying fields.
 */
package com.zendelix.showcase.framework;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import com.zendelix.gozo.R;

/**
 * Configuration object that sets the options to display a list using a
 * recycler view. It contains a builder class to facilitate the creation
 * of the configuration.
 */

public class RecyclerConfig implements Parcelable {

  /**
   * Mutable builder with public fields; every setter returns the builder itself, so calls can be
   * chained before build.
   */
  public static class ConfigBuilder {

    //user configurable items
    public int spacing = 16;
    public boolean showDivider = false;
    public int topPadding = 0;
    public int gravity = Gravity.CENTER;
    public int bottomPadding = 0;
    /**
     * -1 means unset; the constructor turns it into 1.
     */
    public int spanCount = -1;
    /**
     * -1 means unset; the constructor substitutes R.color.oa_gray_divider, which is a resource id
     * rather than a colour value.
     */
    public int dividerColor = -1;
    public boolean fullWidth;
    public boolean hasHeader;
    /**
     * Divider inset at the end side; -1 means the same as the start inset (topPadding).
     */
    public int insetEnd = -1;

    public ConfigBuilder() {
    }

    public RecyclerConfig build() {
      return new RecyclerConfig(this);
    }

    public ConfigBuilder setGravity(int gravity) {
      this.gravity = gravity;
      return this;
    }

    public ConfigBuilder setBottomPadding(int bottomPadding) {
      this.bottomPadding = bottomPadding;
      return this;
    }

    public ConfigBuilder setTopPadding(int topPadding) {
      this.topPadding = topPadding;
      return this;
    }

    public ConfigBuilder setSpanCount(int spanCount) {
      this.spanCount = spanCount;
      return this;
    }

    public ConfigBuilder setShowDivider(boolean showDivider) {
      this.showDivider = showDivider;
      return this;
    }

    public ConfigBuilder setFullWidth(boolean fullWidth) {
      this.fullWidth = fullWidth;
      return this;
    }

    public ConfigBuilder setHasHeader(boolean hasHeader) {
      this.hasHeader = hasHeader;
      return this;
    }

    public ConfigBuilder setSpacing(int spacing) {
      this.spacing = spacing;
      return this;
    }

    /**
     * Aliases: height writes spacing, size writes spanCount, and enabled and showDivider both
     * write showDivider.
     */
    public ConfigBuilder height(int spacing) { return setSpacing(spacing); }

    public ConfigBuilder size(int thickness) { return setSpanCount(thickness); }

    public ConfigBuilder enabled(boolean showDivider) { return setShowDivider(showDivider); }

    public ConfigBuilder showDivider(boolean showDivider) { return setShowDivider(showDivider); }

    /**
     * inset, margin and insetStart all write topPadding, the value that also serves as the default
     * end inset.
     */
    public ConfigBuilder inset(int inset) { return setTopPadding(inset); }

    public ConfigBuilder margin(int inset) { return setTopPadding(inset); }

    public ConfigBuilder insetStart(int inset) { return setTopPadding(inset); }

    /**
     * Any value other than -1 is kept as given, including 0; -1 restores the fallback to
     * topPadding.
     */
    public ConfigBuilder insetEnd(int inset) { this.insetEnd = inset; return this; }

    /**
     * showFirstDivider writes hasHeader and showLastDivider writes fullWidth, so each shares its
     * flag with the setter of that name.
     */
    public ConfigBuilder showFirstDivider(boolean show) { return setHasHeader(show); }

    public ConfigBuilder showLastDivider(boolean show) { return setFullWidth(show); }

    /**
     * Passing true zeroes both insets and leaves the fullWidth flag unchanged; passing false
     * changes nothing.
     */
    public ConfigBuilder fullWidth(boolean fullWidth) {
      if (fullWidth) {
        topPadding = 0;
        insetEnd = 0;
      }
      return this;
    }
  }

  public final int spacing;
  public final boolean showDivider;
  public final int topPadding;
  public final int gravity;
  public final int bottomPadding;
  public final int spanCount;
  public final int dividerColor;
  public final boolean fullWidth;
  public final boolean hasHeader;
  public final int insetEnd;

  public RecyclerConfig(ConfigBuilder builder) {
    spacing = builder.spacing;
    showDivider = builder.showDivider;
    topPadding = builder.topPadding;
    gravity = builder.gravity;
    bottomPadding = builder.bottomPadding;
    // Example: a span count of -1 gives 1, while 3 stays 3.
    spanCount = builder.spanCount != -1 ? builder.spanCount : 1;
    dividerColor = builder.dividerColor != -1 ? builder.dividerColor : R.color.oa_gray_divider;
    hasHeader = builder.hasHeader;
    fullWidth = builder.fullWidth;
    // Example: insetStart(8) with no insetEnd gives an end inset of 8.
    insetEnd = builder.insetEnd != -1 ? builder.insetEnd : builder.topPadding;
  }

  public static ConfigBuilder newBuilder() {
    return new ConfigBuilder();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public int getBottomPadding() {
    return bottomPadding;
  }

  public int getDividerColor() {
    return dividerColor;
  }

  public int getGravity() {
    return gravity;
  }

  public int getSpacing() {
    return spacing;
  }

  public int getSpanCount() {
    return spanCount;
  }

  public int getTopPadding() {
    return topPadding;
  }

  public boolean isFullWidth() {
    return fullWidth;
  }

  public boolean hasHeader() {
    return hasHeader;
  }

  public boolean isShowDivider() {
    return showDivider;
  }

  /**
   * Writes the already-resolved values, so the -1 markers never reach the parcel. The order must
   * match RecyclerConfig(Parcel).
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.spacing);
    dest.writeByte(this.showDivider ? (byte) 1 : (byte) 0);
    dest.writeInt(this.topPadding);
    dest.writeInt(this.gravity);
    dest.writeInt(this.bottomPadding);
    dest.writeInt(this.spanCount);
    dest.writeInt(this.dividerColor);
    dest.writeByte(this.hasHeader ? (byte) 1 : (byte) 0);
    dest.writeByte(this.fullWidth ? (byte) 1 : (byte) 0);
    dest.writeInt(this.insetEnd);
  }

  /**
   * Reads in writeToParcel order without reapplying defaults, since the parcelled values are
   * already resolved. Booleans come back from single bytes, with any non-zero byte read as true.
   */
  public RecyclerConfig(Parcel in) {
    this.spacing = in.readInt();
    this.showDivider = in.readByte() != 0;
    this.topPadding = in.readInt();
    this.gravity = in.readInt();
    this.bottomPadding = in.readInt();
    this.spanCount = in.readInt();
    this.dividerColor = in.readInt();
    this.hasHeader = in.readByte() != 0;
    this.fullWidth = in.readByte() != 0;
    this.insetEnd = in.readInt();
  }

  public static final Parcelable.Creator<RecyclerConfig> CREATOR = new Parcelable.Creator<RecyclerConfig>() {
    @Override
    public RecyclerConfig createFromParcel(Parcel source) {
      return new RecyclerConfig(source);
    }

    @Override
    public RecyclerConfig[] newArray(int size) {
      return new RecyclerConfig[size];
    }
  };
}
