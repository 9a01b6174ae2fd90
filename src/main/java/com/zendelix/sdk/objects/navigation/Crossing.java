/*
 * Immutable crossing record that Jackson reads through Builder: it calls the @JsonProperty
 * setters, then build() copies the builder fields into the final fields. isValid accepts it only
 * when an announcement is present and the type matches "crossing" ignoring case.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Crossing.Builder.class)
public class Crossing implements Validatable {

  public static final String TYPE = "crossing";

  public static final class Builder {

    private String mType;

    private Integer mAngle;

    private Announcement mAnnouncement;

    public Builder() {
      // Preset so that a payload without a "type" key still passes the type check in isValid; a
      // "type" key in the JSON overrides it.
      mType = TYPE;
    }

    /**
     * Builds a new {@link Crossing} instance with all changes.
     */
    public Crossing build() {
      return new Crossing(this);
    }

    @JsonProperty("type")
    public Builder type(String type) {
      mType = type;
      return this;
    }

    @JsonProperty("angle")
    public Builder angle(Integer angle) {
      mAngle = angle;
      return this;
    }

    @JsonProperty("announcement")
    public Builder announcement(Announcement announcement) {
      mAnnouncement = announcement;
      return this;
    }

    public Builder(Crossing src) {
      mType = src.mType;
      mAngle = src.mAngle;
      mAnnouncement = src.mAnnouncement;
    }
  }

  private final String mType;
  private final Integer mAngle;
  private final Announcement mAnnouncement;

  public int getAngle() {
    // A missing angle reads as 0, so getAngle() returns 0 both for an absent "angle" and for an
    // explicit 0.
    return (mAngle != null) ? mAngle : 0;
  }

  public Announcement getAnnouncement() {
    return mAnnouncement;
  }

  @Override
  public boolean isValid() {
    // The null check runs first, so a type explicitly set to null yields false instead of
    // throwing; "CROSSING" passes.
    return mAnnouncement != null && mType != null && mType.equalsIgnoreCase(TYPE);
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Create a new Builder to construct a {@link Crossing}
   *
   * @return A new Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  private Crossing(Builder builder) {
    mType = builder.mType;
    mAngle = builder.mAngle;
    mAnnouncement = builder.mAnnouncement;
  }

}
