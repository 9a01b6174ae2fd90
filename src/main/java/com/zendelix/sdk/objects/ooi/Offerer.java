/*
 * A named entity built on IdObject, whose base class and BaseBuilder carry the shared identity
 * state. This class adds a single name, read from the "name" JSON key.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Offerer.Builder.class)
public class Offerer extends IdObject {

  private final String mName;

  public static Builder builder() {
    return new Builder();
  }

  public static String nameOf(Offerer item) {
    return item.mName;
  }

  public String getName() {
    return mName;
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * super(builder) hands the same builder to IdObject first, so the base part is set before the
   * name.
   */
  private Offerer(Builder builder) {
    super(builder);
    mName = Builder.nameOf(builder);
  }

  /**
   * Needs whatever IdObject.isValid demands plus a non-null name. The name is not checked when the
   * base test already fails.
   */
  @Override
  public boolean isValid() {
    return super.isValid() && mName != null;
  }

  public static final class Builder extends IdObject.BaseBuilder<Builder, Offerer> {

    private String mName;

    public Builder() {}

    public Builder(Offerer instance) {
      super(instance);
      mName = Offerer.nameOf(instance);
    }

    private static String nameOf(Builder builder) {
      return builder.mName;
    }

    /**
     * Returning this supplies IdObject.BaseBuilder with the concrete Builder type named in its
     * first type parameter.
     */
    @Override
    public Builder self() {
      return this;
    }

    @Override
    public Offerer build() {
      return new Offerer(this);
    }

    @JsonProperty("name")
    public Builder name(String name) {
      this.mName = name;
      return this;
    }
  }
}
