/*
 * Writes the label set of a RegistrationInfo as an int array, followed by its ticket URL string.
 * readParcel reads both back in that order and rebuilds the object with the builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.RegistrationInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class RegistrationInfoWrapper extends BaseParcelableWrapper<RegistrationInfo> {

  public RegistrationInfoWrapper(RegistrationInfo value) {
    super(value);
  }

  private RegistrationInfoWrapper(Parcel in) {
    super(in);
  }

  @Override
  public RegistrationInfo readParcel(Parcel in) {
    // ParcelableUtils turns the int array produced by its asIntArray back into a Set of Label. The
    // two helpers must stay paired for the labels to survive the round trip.
    Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
    String ticketUrl = in.readString();

    return RegistrationInfo.builder()
      .labels(labels)
      .ticketUrl(ticketUrl)
      .build();
  }

  @Override
  public void writeParcel(RegistrationInfo value, Parcel out, int flags) {
    // Labels go first as one int array, so readParcel must call createIntArray before reading the
    // string.
    out.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
    out.writeString(value.getTicketUrl());
  }

  public static final Parcelable.Creator<RegistrationInfoWrapper> CREATOR = new Parcelable.Creator<RegistrationInfoWrapper>() {
    @Override
    public RegistrationInfoWrapper createFromParcel(Parcel in) {
      return new RegistrationInfoWrapper(in);
    }

    @Override
    public RegistrationInfoWrapper[] newArray(int size) {
      return new RegistrationInfoWrapper[size];
    }
  };
}
