/*
 * Parcels one I18nValue as two strings, the text value and then the language, and rebuilds it
 * through the builder in the same order. I18nWrapper uses this class's CREATOR to read arrays of
 * these values.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.I18nValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class I18nValueWrapper extends BaseParcelableWrapper<I18nValue> {

  public I18nValueWrapper(@NonNull I18nValue value) {
    super(value);
  }

  @NonNull
  @Override
  public I18nValue readParcel(Parcel parcel) {
    // Swapping these two reads would quietly exchange value and language, because both are strings
    // and the parcel carries no field names.
    String value = parcel.readString();
    String lang = parcel.readString();
    return I18nValue.builder()
      .value(value)
      .lang(lang)
      .build();
  }

  @Override
  public void writeParcel(@NonNull I18nValue value, Parcel parcel, int flags) {
    parcel.writeString(value.getValue());
    parcel.writeString(value.getLang());
  }

  public static final Parcelable.Creator<I18nValueWrapper> CREATOR = new Parcelable.Creator<I18nValueWrapper>() {
    @Override
    public I18nValueWrapper createFromParcel(Parcel in) {
      return new I18nValueWrapper(in);
    }

    @Override
    public I18nValueWrapper[] newArray(int size) {
      return new I18nValueWrapper[size];
    }
  };

  private I18nValueWrapper(Parcel in) {
    super(in);
  }

}
