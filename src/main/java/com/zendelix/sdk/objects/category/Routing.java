package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine;

/**
 * Represents the category routing infos.
 */
@JsonDeserialize(builder = Routing.Builder.class)
public class Routing implements Validatable {

  /**
   * Required for validity, and also serves as the category name when that is null.
   */
  private final String mRoutingProfile;

  private final String mCategoryName;

  /**
   * Required for validity.
   */
  private final String mGvFunction;

  /**
   * Required for validity; its own minimal, maximal and default values are not checked here.
   */
  private final RoutingSpeed mSpeed;

  private final RoutingEngine mRoutingEngine;

  /**
   * Copies the builder's references as they are, so later builder changes do not reach this
   * object.
   */
  private Routing(Builder builder) {
    mRoutingProfile = builder.mRoutingProfile;
    mCategoryName = builder.mCategoryName;
    mGvFunction = builder.mGvFunction;
    mSpeed = builder.mSpeed;
    mRoutingEngine = builder.mRoutingEngine;
  }

  /**
   * Returns the name of the available category type.
   * As fallback the routing profile value will be used if the category name is null.
   *
   * @return the category name
   */
  public String getCategoryName() {
    // When the category name is null the routing profile is returned, so this is null only if both
    // are null.
    return (mCategoryName == null ? mRoutingProfile : mCategoryName);
  }

  /**
   * Returns the gv-function of the available category type.
   *
   * @return the gv-function
   */
  public String getGvFunction() {
    return mGvFunction;
  }

  /**
   * Return the routing engine of the available category type.
   *
   * @return the routing engine
   */
  public RoutingEngine getRoutingEngine() {
    return mRoutingEngine;
  }

  /**
   * Returns the name of the available routing profile.
   *
   * @return the routing profile
   */
  public String getRoutingProfile() {
    return mRoutingProfile;
  }

  /**
   * Returns the routing speed of the available category type.
   *
   * @return the speed
   */
  public RoutingSpeed getSpeed() {
    return mSpeed;
  }

  @Override
  public boolean isValid() {
    // The category name and routing engine are optional here; a Routing lacking either still
    // counts as valid.
    return mRoutingProfile != null
        && mGvFunction != null
        && mSpeed != null;
  }

  /**
   * Returns a {@link Builder} with all values set from this object.
   *
   * @return the builder
   */
  public Routing.Builder newBuilder() {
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
   * A builder for creating a new {@link Routing} object.
   */
  public static final class Builder {

    private String mRoutingProfile;
    private String mCategoryName;
    private String mGvFunction;
    private RoutingSpeed mSpeed;
    private RoutingEngine mRoutingEngine;

    public Builder() {
    }

    /**
     * @see Routing#newBuilder()
     */
    public Builder(Routing routing) {
      // Copies raw fields, not getters, so a null category name stays null instead of taking the
      // routing profile fallback.
      mRoutingProfile = routing.mRoutingProfile;
      mCategoryName = routing.mCategoryName;
      mGvFunction = routing.mGvFunction;
      mSpeed = routing.mSpeed;
      mRoutingEngine = routing.mRoutingEngine;
    }

    /**
     * Returns a new {@link Routing} from all set values of this builder.
     *
     * @return the new object
     */
    public Routing build() {
      return new Routing(this);
    }

    /**
     * Sets the name of the available category type.
     *
     * @return the builder
     */
    @JsonProperty("categoryName")
    public Builder categoryName(String categoryName) {
      mCategoryName = categoryName;
      return this;
    }

    /**
     * Sets the gv-function of the available category type.
     *
     * @return the builder
     */
    @JsonProperty("gvFunction")
    public Builder gvFunction(String gvFunction) {
      mGvFunction = gvFunction;
      return this;
    }

    /**
     * Sets the routing engine of the available category type.
     *
     * @param routingEngine the routing engine
     * @return the builder
     */
    @JsonProperty("routingEngine")
    public Builder routingEngine(RoutingEngine routingEngine) {
      mRoutingEngine = routingEngine;
      return this;
    }

    /**
     * Sets the name of the available routing profile.
     *
     * @return the builder
     */
    @JsonProperty("routingProfile")
    public Builder routingProfile(String routingProfile) {
      mRoutingProfile = routingProfile;
      return this;
    }

    /**
     * Sets the routing speed of the available category type.
     *
     * @return the builder
     */
    @JsonProperty("speed")
    public Builder speed(RoutingSpeed speed) {
      mSpeed = speed;
      return this;
    }
  }
}
