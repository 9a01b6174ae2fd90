package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Represents the landing page object.
 */
@JsonDeserialize(builder = ForYouAnswer.Builder.class)
public class ForYouAnswer {

  private final String mTitle;

  private final List<IdObject> mRecommendedContents;

  private final IdObject mImage;

  private final Meta mMeta;

  /**
   * Set from "contentPlacements" in JSON, separately from the recommended contents.
   */
  private final List<IdObject> mContentPlacements;

  /**
   * May be null when the page has no sponsor; nothing here requires any field.
   */
  private final Organization mSponsoredBy;

  private ForYouAnswer(Builder builder) {
    mTitle = builder.mTitle;
    // Both lists pass through CollectionUtils.safeCopy here and again in the copying builder
    // constructor. The setters keep the caller's list as given until build().
    mRecommendedContents = CollectionUtils.safeCopy(builder.mRecommendedContents);
    mImage = builder.mImage;
    mMeta = builder.mMeta;
    mContentPlacements = CollectionUtils.safeCopy(builder.mContentPlacements);
    mSponsoredBy = builder.mSponsoredBy;
  }

  /**
   * Returns the placements of this landing page.
   */
  public List<IdObject> getContentPlacements() {
    // Returns the stored list directly; callers must not assume they can modify it.
    return mContentPlacements;
  }

  /**
   * Returns the primary image of this landing page.
   */
  public IdObject getImage() {
    return mImage;
  }

  /**
   * Returns the meta object.
   */
  public Meta getMeta() {
    return mMeta;
  }

  /**
   * Returns a list of recommended contents.
   */
  public List<IdObject> getRecommendedContents() {
    return mRecommendedContents;
  }

  /**
   * Returns the organization this landing page is sponsored by.
   */
  public Organization getSponsoredBy() {
    return mSponsoredBy;
  }

  /**
   * Returns the title of this landing page.
   */
  public String getTitle() {
    return mTitle;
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
   * A builder for creating a new {@link ForYouAnswer} object.
   */
  public static final class Builder {

    private String mTitle;
    private List<IdObject> mRecommendedContents;
    private IdObject mImage;
    private Meta mMeta;
    private List<IdObject> mContentPlacements;
    private Organization mSponsoredBy;

    public Builder() {
    }

    /**
     * @see ForYouAnswer#newBuilder()
     */
    public Builder(ForYouAnswer answer) {
      // Scalars and nested objects are shared by reference with the source answer; only the two
      // lists are copied.
      mTitle = answer.mTitle;
      mRecommendedContents = CollectionUtils.safeCopy(answer.mRecommendedContents);
      mImage = answer.mImage;
      mMeta = answer.mMeta;
      mContentPlacements = CollectionUtils.safeCopy(answer.mContentPlacements);
      mSponsoredBy = answer.mSponsoredBy;
    }

    /**
     * Returns a new {@link ForYouAnswer} from all set values of this builder.
     *
     * @return the new object
     */
    public ForYouAnswer build() {
      return new ForYouAnswer(this);
    }

    /**
     * Sets the placements to this landing page.
     *
     * @return the builder
     */
    @JsonProperty("contentPlacements")
    public Builder contentPlacements(List<IdObject> contentPlacements) {
      mContentPlacements = contentPlacements;
      return this;
    }

    /**
     * Sets the meta object.
     *
     * @return the builder
     */
    @JsonProperty("meta")
    public Builder meta(Meta meta) {
      mMeta = meta;
      return this;
    }

    /**
     * Sets the primary image.
     *
     * @return the builder
     */
    @JsonProperty("primaryImage")
    public Builder primaryImage(IdObject primaryImage) {
      mImage = primaryImage;
      return this;
    }

    /**
     * Sets the recommended contents to this landing page.
     *
     * @return the builder
     */
    @JsonProperty("recommendedContents")
    public Builder recommendedContents(List<IdObject> recommendedContents) {
      mRecommendedContents = recommendedContents;
      return this;
    }

    /**
     * Sets the organization this landing page is sponsored by.
     *
     * @return the builder
     */
    @JsonProperty("sponsoredBy")
    public Builder sponsoredBy(Organization sponsoredBy) {
      mSponsoredBy = sponsoredBy;
      return this;
    }

    /**
     * Sets the title to this landing page.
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
