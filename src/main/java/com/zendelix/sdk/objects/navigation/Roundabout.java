package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Wraps a single nullable exit number; isValid() is false until it is set.
 */
@JsonDeserialize(builder = Roundabout.Builder.class)
public class Roundabout implements Validatable {

  public static final class Builder {

    /**
     * Builds a new {@link Roundabout} instance with all changes.
     */
    public Roundabout build() {
      return new Roundabout(this);
    }

    /**
     * The exit number number information for the maneuver. The number would be negative for the crossings 1-3 and positive for the crossings 4-n, where the first crossing is the one
     * we wouldd cross by keeping to our side of the road (even if we were in the inner ring). -n = we would exit as the first crossing if we kept the inner side of the ring in a
     * left-side-of-the-road country -1 = straight ahead exit if we just passed the 1st crossing upwards We would need to take the 1st crossing to turn left (or 'continue around the
     * ring'), the 2nd to continue 'straight ahead' or the 3rd to turn right (0 = we're still driving along the ring, ie. entering side == exiting side) 1 = straight ahead exit if we
     * just passed the 1st crossing downwards (or: we're 'inside' and the last exit we passed was on our right) 2 = we have to take the 2nd exit to turn right or the 3rd to continue
     * 'straight ahead' or the 4th to turn left
     */
    @JsonProperty("exitNumber")
    public Builder exitNumber(Integer exitNumber) {
      mExitNumber = exitNumber;
      return this;
    }

    public Builder(Roundabout src) {
      mExitNumber = src.mExitNumber;
    }

    public Builder() {
    }

    /**
     * Boxed so an absent "exitNumber" key stays null instead of defaulting to 0, since 0 has its
     * own meaning (still on the ring).
     */
    private Integer mExitNumber;
  }

  private final Integer mExitNumber;

  /**
   * The exit number number information for the maneuver. The number would be negative for the crossings 1-3 and positive for the crossings 4-n, where the first crossing is the one
   * we would cross by keeping to our side of the road (even if we were in the inner ring). -n = we would exit as the first crossing if we kept the inner side of the ring in a
   * left-side-of-the-road country -1 = straight ahead exit if we just passed the 1st crossing upwards We would need to take the 1st crossing to turn left (or
   * 'continue around the ring'), the 2nd to continue 'straight ahead' or the 3rd to turn right (0 = we're still driving along the ring, ie. entering side == exiting side)
   * 1 = straight ahead exit if we just passed the 1st crossing downwards (or: we're 'inside' and the last exit we passed was on our right)
   * 2 = we have to take the 2nd exit to turn right or the 3rd to continue 'straight ahead' or the 4th to turn left
   */
  public int getExitNumber() {
    return mExitNumber;
  }

  @Override
  public boolean isValid() {
    return mExitNumber != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Create a new Builder to construct a {@link Roundabout}
   *
   * @return A new Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  private Roundabout(Builder builder) {
    mExitNumber = builder.mExitNumber;
  }
}
