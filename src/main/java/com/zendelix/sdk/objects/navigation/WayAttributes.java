package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * A container for an object's attributes.
 */
@JsonDeserialize(builder = WayAttributes.Builder.class)
public class WayAttributes implements Validatable {

  private final String mLanguageCode;

  private final String mTitle;

  private final List<String> mAlternativeTitles;

  private final List<Tag> mProperties;

  private final Set<Label> mLabels;

  private final List<WayAttribute> mNames;

  private final Texts mTexts;

  private final WayAttributeMeta mMeta;

  /**
   * Only the title counts here: a null or empty title is invalid, while null collections, texts or
   * meta still pass.
   */
  @Override
  public boolean isValid() {
    return mTitle != null && !mTitle.isEmpty();
  }

  /**
   * The four collections go through safeCopy, so later changes to the lists or set handed to the
   * builder do not reach this object; texts and meta are kept as the same references.
   */
  private WayAttributes(Builder builder) {
    this.mLanguageCode = builder.mLanguageCode;
    this.mTitle = builder.mTitle;
    this.mAlternativeTitles = CollectionUtils.safeCopy(builder.mAlternativeTitles);
    this.mProperties = CollectionUtils.safeCopy(builder.mProperties);
    this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
    this.mNames = CollectionUtils.safeCopy(builder.mNames);
    this.mTexts = builder.mTexts;
    this.mMeta = builder.mMeta;
  }

  /**
   * The language code of the expected natural language of this object.
   */
  public String getLanguageCode() {
    return mLanguageCode;
  }

  /**
   * The title property of this waypoint attribute.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * A list of all alternative titles of this object.
   */
  public List<String> getAlternativeTitles() {
    return mAlternativeTitles;
  }

  /**
   * A list of all property tags assigned to this object.
   */
  public List<Tag> getProperties() {
    return mProperties;
  }

  /**
   * A set of labels assigned to this object.
   */
  public Set<Label> getLabels() {
    return mLabels;
  }

  /**
   * A list of names labeled by their respective language codes.
   */
  public List<WayAttribute> getNames() {
    return mNames;
  }

  /**
   * A set of texts (usually multi-lingual).
   */
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * A container for common meta information on this object.
   */
  public WayAttributeMeta getMeta() {
    return mMeta;
  }

  /**
   * The builder gets its own copies of the collections, so changing them through the builder
   * leaves this instance as it was.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every field may be left unset; build() never rejects input, so callers check isValid() to find
   * a missing title.
   */
  public static final class Builder {

    private String mLanguageCode;
    private String mTitle;
    private List<String> mAlternativeTitles;
    private List<Tag> mProperties;
    private Set<Label> mLabels;
    private List<WayAttribute> mNames;
    private Texts mTexts;
    private WayAttributeMeta mMeta;

    public Builder() {
    }

    /**
     * The collections are copied through safeCopy as in the object constructor, while texts and
     * meta are shared with the source, since both are built and never changed once made.
     */
    public Builder(WayAttributes wayAttributes) {
      this.mLanguageCode = wayAttributes.mLanguageCode;
      this.mTitle = wayAttributes.mTitle;
      this.mAlternativeTitles = CollectionUtils.safeCopy(wayAttributes.mAlternativeTitles);
      this.mProperties = CollectionUtils.safeCopy(wayAttributes.mProperties);
      this.mLabels = CollectionUtils.safeCopy(wayAttributes.mLabels);
      this.mNames = CollectionUtils.safeCopy(wayAttributes.mNames);
      this.mTexts = wayAttributes.mTexts;
      this.mMeta = wayAttributes.mMeta;
    }

    /**
     * The language code of the expected natural language of this object.
     */
    @JsonProperty("languageCode")
    public Builder languageCode(String languageCode) {
      this.mLanguageCode = languageCode;
      return this;
    }

    /**
     * The title property of this waypoint attribute.
     */
    @JsonProperty("title")
    public Builder title(String title) {
      this.mTitle = title;
      return this;
    }

    /**
     * A list of all alternative titles of this object.
     */
    @JsonProperty("alternativeTitles")
    public Builder alternativeTitles(List<String> alternativeTitles) {
      // The list is stored by reference until build(), which copies it; changes made after build()
      // do not show in the result.
      this.mAlternativeTitles = alternativeTitles;
      return this;
    }

    /**
     * A list of all property tags assigned to this object.
     */
    @JsonProperty("properties")
    public Builder properties(List<Tag> properties) {
      this.mProperties = properties;
      return this;
    }

    /**
     * A set of labels assigned to this object.
     */
    @JsonProperty("labels")
    public Builder labels(Set<Label> labels) {
      // Duplicates are folded by the Set given here; the copy made in build() keeps its contents
      // as passed.
      this.mLabels = labels;
      return this;
    }

    /**
     * A list of names labeled by their respective language codes.
     */
    @JsonProperty("names")
    public Builder names(List<WayAttribute> names) {
      // Each entry is a WayAttribute, so names and their language codes keep the same structure
      // used elsewhere in this package.
      this.mNames = names;
      return this;
    }

    /**
     * A set of texts (usually multi-lingual).
     */
    @JsonProperty("texts")
    public Builder texts(Texts texts) {
      this.mTexts = texts;
      return this;
    }

    /**
     * A container for common meta information on this object.
     */
    @JsonProperty("meta")
    public Builder meta(WayAttributeMeta meta) {
      this.mMeta = meta;
      return this;
    }

    public WayAttributes build() {
      return new WayAttributes(this);
    }
  }

}
