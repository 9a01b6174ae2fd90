/*
 * Moves a CommonApproach through a Parcel as two strings followed by two flags. writeParcel emits
 * the meeting place, the meeting time, the car flag and the public-transport flag in that order.
 * readParcel reads them back in the same order and rebuilds the object with its builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.CommonApproach;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for {@link CommonApproach}.
 */
class CommonApproachWrapper extends BaseParcelableWrapper<CommonApproach> {

  /**
   * {@inheritDoc}
   */
  @Override
  public CommonApproach readParcel(Parcel in) {
    String placeOfMeeting = in.readString();
    String timeOfMeeting = in.readString();
    // Each boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
    // true.
    boolean approachByCar = in.readByte() != 0;
    boolean approachByPublicTransport = in.readByte() != 0;

    return CommonApproach.builder()
        .placeOfMeeting(placeOfMeeting)
        .timeOfMeeting(timeOfMeeting)
        .isApproachByCar(approachByCar)
        .isApproachByPublicTransport(approachByPublicTransport)
        .build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeParcel(CommonApproach object, Parcel dest, int flags) {
    String placeOfMeeting = object.getPlaceOfMeeting();
    String timeOfMeeting = object.getTimeOfMeeting();
    boolean approachByCar = object.isApproachByCar();
    boolean approachByPublicTransport = object.isApproachByPublicTransport();

    // Must mirror readParcel; swapping the two flag writes would silently swap car and public
    // transport on the reading side, because both are plain bytes.
    dest.writeString(placeOfMeeting);
    dest.writeString(timeOfMeeting);
    dest.writeByte((byte) (approachByCar ? 1 : 0));
    dest.writeByte((byte) (approachByPublicTransport ? 1 : 0));
  }

  /**
   * Static creator required by Parcelable; newArray only allocates and fills nothing.
   */
  public static final Parcelable.Creator<CommonApproachWrapper> CREATOR = new Parcelable.Creator<CommonApproachWrapper>() {
    @Override
    public CommonApproachWrapper createFromParcel(Parcel source) {
      return new CommonApproachWrapper(source);
    }

    @Override
    public CommonApproachWrapper[] newArray(int size) {
      return new CommonApproachWrapper[size];
    }
  };

  /**
   * Used only by CREATOR.
   */
  private CommonApproachWrapper(Parcel in) {
    super(in);
  }

  public CommonApproachWrapper(CommonApproach object) {
    super(object);
  }

}
