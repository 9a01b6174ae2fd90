/*
 * Moves a Speed through an Android Parcel as five doubles in the order max, average, flat,
 * up-hill, down-hill, with NaN taking the place of any null component.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Speed;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SpeedWrapper extends BaseParcelableWrapper<Speed> {

  public static final Parcelable.Creator<SpeedWrapper> CREATOR = new Parcelable.Creator<SpeedWrapper>() {
    @Override
    public SpeedWrapper[] newArray(int size) {
      return new SpeedWrapper[size];
    }

    @Override
    public SpeedWrapper createFromParcel(Parcel source) {
      return new SpeedWrapper(source);
    }
  };

  public SpeedWrapper(Speed value) {
    super(value);
  }

  private SpeedWrapper(Parcel in) {
    super(in);
  }

  @Override
  public Speed readParcel(Parcel in) {
    // NaN stands for a missing value
    double max = in.readDouble();
    double average = in.readDouble();
    // The third double is the one writeParcel wrote from getFlat, so the value read here as normal
    // is passed to the builder's flat.
    double normal = in.readDouble();
    double upHill = in.readDouble();
    double downHill = in.readDouble();

    return Speed.builder()
        .max(Double.isNaN(max) ? null : max)
        .average(Double.isNaN(average) ? null : average)
        .flat(Double.isNaN(normal) ? null : normal)
        .downHill(Double.isNaN(downHill) ? null : downHill)
        .upHill(Double.isNaN(upHill) ? null : upHill)
        .build();
  }

  @Override
  public void writeParcel(Speed value, Parcel dest, int flags) {
    // For example, a Speed with max 12.5 and every other part null writes 12.5 and then four NaN
    // values, and readParcel returns max 12.5 with the rest null. A component that really holds
    // NaN also reads back as null.
    dest.writeDouble(value.getMax() != null ? value.getMax() : Double.NaN);
    dest.writeDouble(value.getAverage() != null ? value.getAverage() : Double.NaN);
    dest.writeDouble(value.getFlat() != null ? value.getFlat() : Double.NaN);
    dest.writeDouble(value.getUpHill() != null ? value.getUpHill() : Double.NaN);
    dest.writeDouble(value.getDownHill() != null ? value.getDownHill() : Double.NaN);
  }
}
