/*
 * Moves a Special through an Android Parcel: an open flag as a byte, the formatted text, then
 * times and dates as two typed arrays of TimeWrapper.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Special;
import com.zendelix.sdk.objects.ooi.Time;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class SpecialWrapper extends BaseParcelableWrapper<Special> {

  public static final Parcelable.Creator<SpecialWrapper> CREATOR = new Parcelable.Creator<SpecialWrapper>() {
    @Override
    public SpecialWrapper[] newArray(int size) {
      return new SpecialWrapper[size];
    }

    @Override
    public SpecialWrapper createFromParcel(Parcel source) {
      return new SpecialWrapper(source);
    }
  };

  public SpecialWrapper(Special value) {
    super(value);
  }

  private SpecialWrapper(Parcel in) {
    super(in);
  }

  @Override
  public Special readParcel(Parcel in) {
    final boolean open = in.readByte() != 0;
    final String formattedText = in.readString();

    // Times and dates share the same element type, so only their order tells them apart. The first
    // array read is times, matching writeParcel.
    final List<Time> times =
        ParcelableUtils.asList(in.createTypedArray(TimeWrapper.CREATOR));
    final List<Time> dates =
        ParcelableUtils.asList(in.createTypedArray(TimeWrapper.CREATOR));

    return Special.builder()
        .isOpen(open)
        .formattedText(formattedText)
        .times(times)
        .dates(dates)
        .build();
  }

  @Override
  public void writeParcel(Special value, Parcel dest, int flags) {
    dest.writeByte((byte) (value.isOpen() ? 1 : 0));
    dest.writeString(value.getFormattedText());

    // Each Time is wrapped so writeTypedArray can flatten it. getTimes and getDates must be
    // non-null, because their sizes set the array lengths, and an empty list writes a zero-length
    // array.
    TimeWrapper[] times = new TimeWrapper[value.getTimes().size()];
    for (int i = 0; i < times.length; i++) {
      times[i] = new TimeWrapper(value.getTimes().get(i));
    }
    dest.writeTypedArray(times, flags);

    TimeWrapper[] dates = new TimeWrapper[value.getDates().size()];
    for (int i = 0; i < dates.length; i++) {
      dates[i] = new TimeWrapper(value.getDates().get(i));
    }
    dest.writeTypedArray(dates, flags);
  }
}
