package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * Represents a membership benefit item.
 */
@JsonDeserialize(builder = MembershipBenefitItem.Builder.class)
public class MembershipBenefitItem implements Validatable {

  private final String mTitle;

  private final IconFontIcon mIcon;

  private final String mSubTitle;

  /**
   * A primitive, so a missing "showLock" in JSON leaves it false.
   */
  private final boolean mShowLock;

  private final String mHelpKey;

  private MembershipBenefitItem(Builder builder) {
    mTitle = builder.mTitle;
    mIcon = builder.mIcon;
    mSubTitle = builder.mSubTitle;
    mShowLock = builder.mShowLock;
    mHelpKey = builder.mHelpKey;
  }

  /**
   * Returns the locale identifier for the info text.
   */
  public String getHelpKey() {
    return mHelpKey;
  }

  /**
   * Returns the font icon object.
   */
  public IconFontIcon getIcon() {
    return mIcon;
  }

  /**
   * If a lock icon should be shown in the membership benefit item.
   */
  public boolean getShowLock() {
    return mShowLock;
  }

  /**
   * Returns the subtitle of the membership benefit item.
   */
  public String getSubTitle() {
    return mSubTitle;
  }

  /**
   * Returns the title of the membership benefit item.
   */
  public String getTitle() {
    return mTitle;
  }

  @Override
  public boolean isValid() {
    // Only title and subtitle are required; the icon, lock flag and help key may be absent.
    return mTitle != null && mSubTitle != null;
  }

  /**
   * Returns a {@link Builder} with all values set from this object.
   *
   * @return the builder
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Returns a new builder.
   *
   * @return the builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * A builder for creating a new {@link MembershipBenefitItem} object.
   */
  public static final class Builder {

    private String mTitle;
    private IconFontIcon mIcon;
    private String mSubTitle;
    /**
     * Defaults to false until showLock is called.
     */
    private boolean mShowLock;
    private String mHelpKey;

    public Builder() {
    }

    /**
     * @see MembershipBenefitItem#newBuilder()
     */
    public Builder(MembershipBenefitItem membershipBenefitItem) {
      mTitle = membershipBenefitItem.mTitle;
      mIcon = membershipBenefitItem.mIcon;
      mSubTitle = membershipBenefitItem.mSubTitle;
      mShowLock = membershipBenefitItem.mShowLock;
      mHelpKey = membershipBenefitItem.mHelpKey;
    }

    /**
     * Returns a new {@link MembershipBenefitItem} from all set values of this builder.
     *
     * @return the new object
     */
    public MembershipBenefitItem build() {
      return new MembershipBenefitItem(this);
    }

    /**
     * Sets the locale identifier  to display more info about the membership benefit item.
     *
     * @return the builder
     */
    @JsonProperty("helpKey")
    public Builder helpKey(String helpKey) {
      // Holds a locale identifier, not display text.
      mHelpKey = helpKey;
      return this;
    }

    /**
     * Sets the icon of the membership benefit item.
     *
     * @return the builder
     */
    @JsonProperty("icon")
    public Builder icon(IconFontIcon icon) {
      mIcon = icon;
      return this;
    }

    /**
     * Show a lock icon in the membership benefit item.
     *
     * @return the builder
     */
    @JsonProperty("showLock")
    public Builder showLock(boolean showLock) {
      mShowLock = showLock;
      return this;
    }

    /**
     * Sets the subtitle of the membership benefit item.
     *
     * @return the builder
     */
    @JsonProperty("subTitle")
    public Builder subTitle(String subTitle) {
      mSubTitle = subTitle;
      return this;
    }

    /**
     * Sets the title of the membership benefit item.
     *
     * @return the builder
     */
    @JsonProperty("title")
    public Builder title(String title) {
      mTitle = title;
      return this;
    }
  }
}
