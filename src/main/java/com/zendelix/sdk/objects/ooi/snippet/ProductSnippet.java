package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Brand;
import com.zendelix.sdk.objects.ooi.PriceInfo;

/**
 * An {@link OoiSnippet} implementation for {@link OoiType#PRODUCT} ooi objects.
 */
@JsonDeserialize(builder = ProductSnippet.Builder.class)
public class ProductSnippet extends Ooi {

  private final PriceInfo mPriceInfo;
  private final Brand mBrand;

  public ProductSnippet(ProductBaseBuilder<?, ? extends ProductSnippet> builder) {
    super(builder);

    mPriceInfo = builder.mPriceInfo;
    mBrand = builder.mBrand;
  }

  /**
   * Returns new builder instance.
   */
  public static ProductBaseBuilder<?, ? extends ProductSnippet> builder() {
    return new Builder();
  }

  /**
   * The brand of the object.
   */
  public Brand getBrand() {
    return mBrand;
  }

  /**
   * The price information of the object.
   */
  public PriceInfo getPriceInfo() {
    return mPriceInfo;
  }

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    ooiSnippetAction.handle(this);
  }

  @Override
  public boolean isValid() {
    // Unlike the inherited check, a product also needs a category, brand and price info to be
    // valid.
    return getId() != null &&
        getCategory() != null &&
        getTitle() != null &&
        getType() != null &&
        getBrand() != null &&
        getPriceInfo() != null;
  }

  @Override
  public ProductBaseBuilder<?, ? extends ProductSnippet> newBuilder() {
    // The copy goes to the concrete Builder, so subclass fields are dropped unless a subclass
    // overrides this.
    return new Builder(this);
  }

  /**
   * The base class for all {@link ProductSnippet} builders.
   */
  public static abstract class ProductBaseBuilder<T extends ProductBaseBuilder<T, V>, V extends ProductSnippet>
      extends OoiBaseBuilder<T, V> {

    private PriceInfo mPriceInfo;
    private Brand mBrand;

    public ProductBaseBuilder() {
      // Subclass builders start with PRODUCT as their type.
      type(OoiType.PRODUCT);
    }

    /**
     * Creates a builder from the given product object.
     */
    public ProductBaseBuilder(ProductSnippet other) {
      super(other);

      // Price info and brand are shared with the source, not copied.
      mPriceInfo = other.mPriceInfo;
      mBrand = other.mBrand;
    }

    /**
     * The brand of the new object.
     */
    @JsonProperty("brand")
    public T brand(Brand brand) {
      mBrand = brand;
      return self();
    }

    /**
     * The price information of the new object.
     */
    @JsonProperty("priceInfo")
    public T priceInfo(PriceInfo priceInfo) {
      mPriceInfo = priceInfo;
      return self();
    }
  }

  /**
   * A builder for {@link ProductSnippet} objects.
   */
  public static final class Builder extends ProductBaseBuilder<Builder, ProductSnippet> {

    public Builder() {}

    /**
     * Creates a builder from the given product object.
     */
    public Builder(ProductSnippet other) {
      super(other);
    }

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public ProductSnippet build() {
      return new ProductSnippet(this);
    }
  }
}
