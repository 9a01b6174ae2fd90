/*
 * Writes the five star counts of a RatingDetails as consecutive ints, from one star to five, and
 * reads them back in the same order to rebuild the object with its builder. A Parcel carries no
 * field names, so swapping any two reads or writes would silently exchange the counts.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RatingDetails;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * {@link Parcelable} for {@link RatingDetails}.
 */
public class RatingDetailsWrapper extends BaseParcelableWrapper<RatingDetails> {

  public RatingDetailsWrapper(RatingDetails value) {
    super(value);
  }

  private RatingDetailsWrapper(Parcel in) {
    super(in);
  }

  @Override
  public RatingDetails readParcel(Parcel in) {
    // The reads must follow the exact order of writeParcel, because each readInt takes the next
    // int in the parcel no matter which field wrote it.
    int oneStar = in.readInt();
    int twoStar = in.readInt();
    int threeStar = in.readInt();
    int fourStar = in.readInt();
    int fiveStar = in.readInt();

    return RatingDetails.builder().oneStar(oneStar).twoStar(twoStar).threeStar(threeStar).fourStar(fourStar).fiveStar(fiveStar).build();
  }

  @Override
  public void writeParcel(RatingDetails value, Parcel out, int flags) {
    out.writeInt(value.getOneStar());
    out.writeInt(value.getTwoStar());
    out.writeInt(value.getThreeStar());
    out.writeInt(value.getFourStar());
    out.writeInt(value.getFiveStar());
  }

  public static final Parcelable.Creator<RatingDetailsWrapper> CREATOR = new Parcelable.Creator<RatingDetailsWrapper>() {
    @Override
    public RatingDetailsWrapper createFromParcel(Parcel in) {
      return new RatingDetailsWrapper(in);
    }

    @Override
    public RatingDetailsWrapper[] newArray(int size) {
      return new RatingDetailsWrapper[size];
    }
  };

}
