/*
 * Moves a source image's width, height and label set through an Android Parcel as two ints
 * followed by an int array.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.SourceImageInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class SourceImageInfoWrapper extends BaseParcelableWrapper<SourceImageInfo> {

  public static final Parcelable.Creator<SourceImageInfoWrapper> CREATOR = new Parcelable.Creator<SourceImageInfoWrapper>() {
    @Override
    public SourceImageInfoWrapper[] newArray(int size) {
      return new SourceImageInfoWrapper[size];
    }

    @Override
    public SourceImageInfoWrapper createFromParcel(Parcel source) {
      return new SourceImageInfoWrapper(source);
    }
  };

  public SourceImageInfoWrapper(SourceImageInfo value) {
    super(value);
  }

  private SourceImageInfoWrapper(Parcel in) {
    super(in);
  }

  @Override
  public SourceImageInfo readParcel(Parcel in) {
    final int width = in.readInt();
    final int height = in.readInt();
    // Labels arrive as the int array written by writeParcel and are turned back into a Set of
    // Label by ParcelableUtils.setFromIntArray, which is given Label.class for the element type.
    final Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);

    return SourceImageInfo.builder().width(width).height(height).labels(labels).build();
  }

  @Override
  public void writeParcel(SourceImageInfo value, Parcel dest, int flags) {
    // Width is written before height, the same order readParcel expects. Swapping either side
    // would transpose the dimensions, so 640 by 480 would read back as 480 by 640.
    dest.writeInt(value.getWidth());
    dest.writeInt(value.getHeight());
    dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
  }
}
