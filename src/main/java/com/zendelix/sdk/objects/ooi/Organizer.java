/*
 * Names an organizer with an optional id string, built by hand or by Jackson from the "id" and
 * "name" keys. It keeps its id as its own plain field instead of extending IdObject.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Organizer.Builder.class)
public class Organizer implements Validatable {
  private final String mId;
  private final String mName;

  public static String idOf(Organizer item) {
    return item.mId;
  }

  public static String nameOf(Organizer item) {
    return item.mName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  /**
   * Only the name is required. A null id still counts as valid, while a null name makes the
   * organizer invalid whatever the id holds.
   */
  @Override
  public boolean isValid() {
    return mName != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  private Organizer(Builder builder) {
    mId = Builder.idOf(builder);
    mName = Builder.nameOf(builder);
  }

  public static final class Builder {
    private String mId;
    private String mName;

    public Builder() {}

    public Builder(Organizer instance) {
      mId = Organizer.idOf(instance);
      mName = Organizer.nameOf(instance);
    }

    private static String idOf(Builder builder) {
      return builder.mId;
    }

    private static String nameOf(Builder builder) {
      return builder.mName;
    }

    /**
     * Builds without validation; call isValid on the result.
     */
    public Organizer build() {
      return new Organizer(this);
    }

    @JsonProperty("id")
    public Builder id(String id) {
      this.mId = id;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      this.mName = name;
      return this;
    }
  }
}
