package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents the category speed infos.
 */
@JsonDeserialize(builder = RoutingSpeed.Builder.class)
public class RoutingSpeed implements Validatable {

  private final Double mMinimal;

  private final Double mMaximal;

  private final Double mDefault;

  /**
   * A default routing speed.
   */
  public static final RoutingSpeed DEFAULT = RoutingSpeed.builder()
      .defaultSpeed(4.2)
      .minimal(2.2)
      .maximal(6.2)
      .build();

  private RoutingSpeed(Builder builder) {
    mMinimal = builder.mMinimal;
    mMaximal = builder.mMaximal;
    mDefault = builder.mDefault;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getDefault() {
    // NaN and infinite values are reported as null, so with NON_NULL they are left out of
    // serialized output.
    if (mDefault == null || mDefault.isNaN() || mDefault.isInfinite()) {
      return null;
    }
    return mDefault;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMaximal() {
    if (mMaximal == null || mMaximal.isNaN() || mMaximal.isInfinite()) {
      return null;
    }
    return mMaximal;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMinimal() {
    if (mMinimal == null || mMinimal.isNaN() || mMinimal.isInfinite()) {
      return null;
    }
    return mMinimal;
  }

  @Override
  public boolean isValid() {
    // Only checks for null, so a NaN or infinite value still counts as valid even though its
    // getter returns null. The ordering of minimal, default and maximal is not checked.
    return mMinimal != null && mMaximal != null && mDefault != null;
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
   * A builder for creating a new {@link RoutingSpeed} object.
   */
  public static final class Builder {

    private Double mMinimal;
    private Double mMaximal;
    private Double mDefault;

    public Builder() {
    }

    /**
     * @see RoutingSpeed#newBuilder()
     */
    public Builder(RoutingSpeed routingSpeed) {
      // Copies raw fields, so NaN and infinite values carry over, although the getters return null
      // for them.
      mMinimal = routingSpeed.mMinimal;
      mMaximal = routingSpeed.mMaximal;
      mDefault = routingSpeed.mDefault;
    }

    /**
     * Returns a new {@link RoutingSpeed} from all set values of this builder.
     *
     * @return the new object
     */
    public RoutingSpeed build() {
      return new RoutingSpeed(this);
    }

    /**
     * Sets the default routing speed.
     *
     * @return the builder
     */
    @JsonProperty("default")
    public Builder defaultSpeed(Double defaultSpeed) {
      mDefault = defaultSpeed;
      return this;
    }

    /**
     * Sets the maximal routing speed.
     *
     * @return the builder
     */
    @JsonProperty("maximal")
    public Builder maximal(Double maximal) {
      mMaximal = maximal;
      return this;
    }

    /**
     * Sets the minimal routing speed.
     *
     * @return the builder
     */
    @JsonProperty("minimal")
    public Builder minimal(Double minimal) {
      mMinimal = minimal;
      return this;
    }
  }
}
