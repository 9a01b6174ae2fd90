/*
 * Describes a page as a variant string plus a list of PageWidgetItem entries, filled through the
 * Builder or by Jackson from "variant" and "items". The item list passes through
 * CollectionUtils.safeCopy when an instance is built and again when newBuilder copies it back. The
 * variant is passed on unchanged.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = PageContent.Builder.class)
public class PageContent {
  private final String mVariant;
  private final List<PageWidgetItem> mItems;

  public static List itemsOf(PageContent item) {
    return item.mItems;
  }

  public static String variantOf(PageContent item) {
    return item.mVariant;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<PageWidgetItem> getItems() {
    return mItems;
  }

  public String getVariant() {
    return mVariant;
  }

  /**
   * The returned Builder is seeded with this page's variant and items, ready to be changed and
   * rebuilt into a new PageContent.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  private PageContent(Builder builder) {
    mVariant = Builder.variantOf(builder);
    mItems = CollectionUtils.safeCopy(Builder.itemsOf(builder));
  }

  public static final class Builder {
    private String mVariant;
    private List<PageWidgetItem> mItems;

    public Builder() {}

    public Builder(PageContent instance) {
      mVariant = PageContent.variantOf(instance);
      mItems = CollectionUtils.safeCopy(PageContent.itemsOf(instance));
    }

    private static List itemsOf(Builder builder) {
      return builder.mItems;
    }

    private static String variantOf(Builder builder) {
      return builder.mVariant;
    }

    public PageContent build() {
      return new PageContent(this);
    }

    /**
     * Keeps the caller's list reference until build(). Calling items again replaces the list
     * rather than appending to it.
     */
    @JsonProperty("items")
    public Builder items(List<PageWidgetItem> items) {
      this.mItems = items;
      return this;
    }

    @JsonProperty("variant")
    public Builder variant(String variant) {
      this.mVariant = variant;
      return this;
    }
  }
}
