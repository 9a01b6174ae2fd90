/*
 * Serializes the six integer scores of a RatingInfo into a Parcel and rebuilds the object through
 * the RatingInfo builder; CREATOR lets Android create the wrapper from a parcel.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class RatingInfoWrapper extends BaseParcelableWrapper<RatingInfo> {

  public RatingInfoWrapper(RatingInfo value) {
    super(value);
  }

  private RatingInfoWrapper(Parcel in) {
    super(in);
  }

  @Override
  public RatingInfo readParcel(Parcel in) {
    // Scores are read by position in the order stamina, difficulty, landscape, experience,
    // technique and risk potential, mirroring writeParcel. A new score has to go in at the same
    // position on both sides.
    int stamina = in.readInt();
    int difficulty = in.readInt();
    int landscape = in.readInt();
    int experience = in.readInt();
    int technique = in.readInt();
    int riskPotential = in.readInt();

    return RatingInfo.builder()
      .stamina(stamina)
      .difficulty(difficulty)
      .landscape(landscape)
      .experience(experience)
      .technique(technique)
      .riskPotential(riskPotential)
      .build();
  }

  @Override
  public void writeParcel(RatingInfo value, Parcel out, int flags) {
    out.writeInt(value.getStamina());
    out.writeInt(value.getDifficulty());
    out.writeInt(value.getLandscape());
    out.writeInt(value.getExperience());
    out.writeInt(value.getTechnique());
    out.writeInt(value.getRiskPotential());
  }

  /**
   * Android needs this public static field to rebuild the wrapper from a parcel, and newArray
   * backs typed arrays of the wrapper.
   */
  public static final Parcelable.Creator<RatingInfoWrapper> CREATOR = new Parcelable.Creator<RatingInfoWrapper>() {
    @Override
    public RatingInfoWrapper createFromParcel(Parcel in) {
      return new RatingInfoWrapper(in);
    }

    @Override
    public RatingInfoWrapper[] newArray(int size) {
      return new RatingInfoWrapper[size];
    }
  };
}
