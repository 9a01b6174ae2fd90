/*
 * Parcels an I18n by writing its title list as a typed array of I18nValueWrapper elements. It
 * reads the list back with that wrapper's CREATOR.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.I18nValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class I18nWrapper extends BaseParcelableWrapper<I18n> {

  public I18nWrapper(@NonNull I18n value) {
    super(value);
  }

  @NonNull
  @Override
  public I18n readParcel(Parcel parcel) {
    // createTypedArray needs the element CREATOR because writeTypedArray stores only the contents
    // of each element, not its class name. ParcelableUtils.asList then turns the array back into
    // the list that the builder takes.
    List<I18nValue> title = ParcelableUtils.asList(parcel.createTypedArray(I18nValueWrapper.CREATOR));
    return I18n.builder()
      .title(title)
      .build();
  }

  @Override
  public void writeParcel(@NonNull I18n value, Parcel parcel, int flags) {
    // getTitle must be non-null here. An empty list is written as a zero-length array and reads
    // back as an empty title list.
    I18nValueWrapper[] titles = new I18nValueWrapper[value.getTitle().size()];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = new I18nValueWrapper(value.getTitle().get(i));
    }
    parcel.writeTypedArray(titles, flags);
  }

  public static final Parcelable.Creator<I18nWrapper> CREATOR = new Parcelable.Creator<I18nWrapper>() {
    @Override
    public I18nWrapper createFromParcel(Parcel in) {
      return new I18nWrapper(in);
    }

    @Override
    public I18nWrapper[] newArray(int size) {
      return new I18nWrapper[size];
    }
  };

  private I18nWrapper(Parcel in) {
    super(in);
  }

}
