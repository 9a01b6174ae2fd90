/*
 * Parcels a Heartrate as six doubles in the fixed order average, max, min, flat, upHill, downHill,
 * and readParcel reads them back in exactly that order. The values are positional and carry no
 * field names.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.Heartrate;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class HeartrateWrapper extends BaseParcelableWrapper<Heartrate> {

  public HeartrateWrapper(@NonNull Heartrate value) {
    super(value);
  }

  @NonNull
  @Override
  public Heartrate readParcel(Parcel parcel) {
    double average = parcel.readDouble();
    double max = parcel.readDouble();
    double min = parcel.readDouble();
    double flat = parcel.readDouble();
    double upHill = parcel.readDouble();
    double downHill = parcel.readDouble();

    // NaN marks an absent value. writeParcel stores NaN for each null field, and here every NaN
    // becomes null again. A field that really held NaN therefore comes back as null: max = NaN is
    // written as NaN and read as null.
    return Heartrate.builder()
      .average(Double.isNaN(average) ? null : average)
      .max(Double.isNaN(max) ? null : max)
      .min(Double.isNaN(min) ? null : min)
      .flat(Double.isNaN(flat) ? null : flat)
      .upHill(Double.isNaN(upHill) ? null : upHill)
      .downHill(Double.isNaN(downHill) ? null : downHill)
      .build();
  }

  @Override
  public void writeParcel(@NonNull Heartrate value, Parcel parcel, int flags) {
    // writeDouble takes a primitive, so a null Double would fail when unboxed. Each getter is
    // checked first and NaN is written in place of null.
    parcel.writeDouble(value.getAverage() != null ? value.getAverage() : Double.NaN);
    parcel.writeDouble(value.getMax() != null ? value.getMax() : Double.NaN);
    parcel.writeDouble(value.getMin() != null ? value.getMin() : Double.NaN);
    parcel.writeDouble(value.getFlat() != null ? value.getFlat() : Double.NaN);
    parcel.writeDouble(value.getUpHill() != null ? value.getUpHill() : Double.NaN);
    parcel.writeDouble(value.getDownHill() != null ? value.getDownHill() : Double.NaN);
  }

  public static final Parcelable.Creator<HeartrateWrapper> CREATOR = new Parcelable.Creator<HeartrateWrapper>() {
    @Override
    public HeartrateWrapper createFromParcel(Parcel in) {
      return new HeartrateWrapper(in);
    }

    @Override
    public HeartrateWrapper[] newArray(int size) {
      return new HeartrateWrapper[size];
    }
  };

  /**
   * Only CREATOR calls this constructor, and it hands the parcel straight to the base class.
   */
  private HeartrateWrapper(Parcel in) {
    super(in);
  }

}
