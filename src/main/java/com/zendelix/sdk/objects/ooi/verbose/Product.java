package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.ProductSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The product OOI object
 */
@JsonDeserialize(builder = Product.Builder.class)
public class Product extends ProductSnippet implements OoiDetailed {

  @SuppressWarnings("unused")
  private final List<Image> mImages;

  private final Texts mTexts;

  private final List<IdObject> mRelatedProducts;

  private final String mShopUrl;

  /**
   * Images and related products are copied so the Product does not share lists with its builder;
   * texts and shop url are shared by reference.
   */
  private Product(Product.Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mRelatedProducts = CollectionUtils.safeCopy(builder.mRelatedProducts);
    mShopUrl = builder.mShopUrl;
  }

  /**
   * Returns this instance as a snippet representation.
   *
   * @return a snippet of this product
   */
  @Override
  public OoiSnippet asSnippet() {
    // The snippet keeps only the ProductSnippet properties; texts, images, related products and
    // shop url are not carried over.
    return new ProductSnippet.Builder(this).build();
  }

  /**
   * Returns a new {@link Product.Builder} object with the same property values as this
   * Product.
   *
   * @return a new {@link Product.Builder} object
   */
  @Override
  public Product.Builder newBuilder() {
    return new Product.Builder(this);
  }

  /**
   * Creates a new builder for {@link Product} instances.
   *
   * @return a new builder instance
   */
  public static Product.Builder builder() {
    return new Product.Builder();
  }

  @Override
  public void apply(OoiDetailedAction action) {
    action.handle(this);
  }

  /**
   * Products have no coordinates.
   *
   * @return always null
   */
  @Override
  public List<CoordinatesItem> getCoordinates() {
    // Fixed at null whatever the builder holds, since the builder never stores coordinates.
    return null;
  }

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  /**
   * Returns the related products of this object.
   *
   * @return related products
   */
  public List<IdObject> getRelatedProducts() {
    return mRelatedProducts;
  }

  /**
   * Returns the link to the shop.
   *
   * @return shop url
   */
  public String getShopUrl() {
    return mShopUrl;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * Products are never winter objects.
   *
   * @return always false
   */
  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    // Fixed at false, matching the builder ignoring isWinter input.
    return false;
  }

  /**
   * Builder class for {@link Product} objects.
   */
  @SuppressWarnings("WeakerAccess")
  public static final class Builder extends ProductBaseBuilder<Product.Builder, Product>
      implements OoiDetailedBuilder<Product.Builder, Product> {

    private List<Image> mImages;

    private Texts mTexts;

    private List<IdObject> mRelatedProducts;

    private String mShopUrl;

    /**
     * Creates a {@link Product.Builder} object.
     */
    public Builder() {
      // The type is fixed to PRODUCT and images start empty so addImage works on a fresh builder.
      type(OoiType.PRODUCT);
      mImages = new ArrayList<>();
    }

    /**
     * Creates a {@link Builder} object from another object.
     *
     * @param base object to copy property values from
     */
    public Builder(Product base) {
      super(base);

      mImages = CollectionUtils.safeCopy(base.mImages);
      mTexts = base.mTexts;
      mRelatedProducts = CollectionUtils.safeCopy(base.mRelatedProducts);
      mShopUrl = base.mShopUrl;
    }

    @Override
    public Product.Builder self() {
      return this;
    }

    @Override
    @JsonProperty("texts")
    public Product.Builder texts(Texts texts) {
      mTexts = texts;
      return self();
    }

    /**
     * Sets the related products for this object.
     *
     * @param relatedProducts related products
     * @return this builder
     */
    @JsonProperty("relatedProducts")
    public Product.Builder relatedProducts(List<IdObject> relatedProducts) {
      mRelatedProducts = relatedProducts;
      return self();
    }

    /**
     * Sets the link to the shop.
     *
     * @param shopUrl shop url
     * @return this builder
     */
    @JsonProperty("shopUrl")
    public Product.Builder shopUrl(String shopUrl) {
      mShopUrl = shopUrl;
      return self();
    }

    @Override
    @JsonProperty("coordinates")
    public Product.Builder coordinates(List<CoordinatesItem> coordinates) {
      // The value is discarded, not stored; JSON input with coordinates still deserializes, only
      // printing this notice to standard error.
      System.err.println("This type does not support the coordinates property");
      return self();
    }

    @Override
    @JsonProperty("isWinter")
    public Product.Builder isWinter(boolean winter) {
      // The flag is discarded, so a deserialized Product is never a winter object even if the
      // input says otherwise.
      System.err.println("This type does not support the isWinter property");
      return self();
    }

    @Override
    @JsonProperty("images")
    public Product.Builder images(List<Image> images) {
      // The list is kept by reference, so later addImage and removeImage change the caller's list;
      // null leaves them with no list to work on.
      mImages = images;
      return self();
    }

    @Override
    public Product.Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return self();
    }

    @Override
    public Product.Builder addImage(Image image) {
      // Defaults to unique, so an image already present is not added again.
      return addImage(image, true);
    }

    @Override
    public Product.Builder addImage(Image image, boolean unique) {
      OoiUtils.addImage(mImages, image, unique);
      return self();
    }

    /**
     * Creates a {@link Product} object from this builder.
     *
     * @return a new {@link Product} object
     */
    @Override
    public Product build() {
      return new Product(this);
    }

  }

}
