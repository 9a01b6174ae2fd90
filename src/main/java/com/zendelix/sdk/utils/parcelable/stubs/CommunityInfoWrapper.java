/*
 * Serialises a CommunityInfo into a Parcel and rebuilds it on read. The layout is the rating
 * average, the rating count, nested rating details, three counters and a lead-generation flag.
 * Rating details travel as a nested Parcelable through RatingDetailsWrapper, and readParcel
 * unwraps them with value() before everything goes to CommunityInfo.builder().
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.RatingDetails;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for {@link CommunityInfo}.
 */
class CommunityInfoWrapper extends BaseParcelableWrapper<CommunityInfo> {

  /**
   * {@inheritDoc}
   */
  @Override
  public CommunityInfo readParcel(Parcel in) {
    // The rating is a double and comes first, followed by ratingCount as an int.
    double rating = in.readDouble();
    int ratingCount = in.readInt();
    RatingDetailsWrapper ratingDetails = in.readParcelable(RatingDetailsWrapper.class.getClassLoader());
    // starredCount, commentCount and conditionCount are three ints in a row, so a different order
    // on the write side raises no error; it just assigns counts to the wrong fields.
    int starredCount = in.readInt();
    int commentCount = in.readInt();
    int conditionCount = in.readInt();
    // The flag is one byte, and any nonzero value reads as true.
    boolean isLeadGenerationEnabled = in.readByte() != 0;

    return CommunityInfo.builder()
        .rating(rating)
        .ratingCount(ratingCount)
        .ratingDetails(ratingDetails.value())
        .starredCount(starredCount)
        .commentCount(commentCount)
        .conditionCount(conditionCount)
        .isLeadGenerationEnabled(isLeadGenerationEnabled)
        .build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeParcel(CommunityInfo object, Parcel dest, int flags) {
    double rating = object.getRating();
    int ratingCount = object.getRatingCount();
    // The details are wrapped so they can go through writeParcelable; on read,
    // RatingDetailsWrapper's class loader lets readParcelable instantiate the class whose name was
    // written.
    RatingDetailsWrapper ratingDetails = new RatingDetailsWrapper(object.getRatingDetails());
    int starredCount = object.getStarredCount();
    int commentCount = object.getCommentCount();
    int conditionCount = object.getConditionCount();
    boolean isLeadGenerationEnabled = object.isLeadGenerationEnabled();

    // Write order must match the reads in readParcel exactly.
    dest.writeDouble(rating);
    dest.writeInt(ratingCount);
    dest.writeParcelable(ratingDetails, flags);
    dest.writeInt(starredCount);
    dest.writeInt(commentCount);
    dest.writeInt(conditionCount);
    dest.writeByte((byte) (isLeadGenerationEnabled ? 1 : 0));
  }

  /**
   * Static creator that Android uses to rebuild the wrapper from a parcel or to size an array.
   */
  public static final Parcelable.Creator<CommunityInfoWrapper> CREATOR = new Parcelable.Creator<CommunityInfoWrapper>() {
    @Override
    public CommunityInfoWrapper createFromParcel(Parcel source) {
      return new CommunityInfoWrapper(source);
    }

    @Override
    public CommunityInfoWrapper[] newArray(int size) {
      return new CommunityInfoWrapper[size];
    }
  };

  private CommunityInfoWrapper(Parcel in) {
    super(in);
  }

  public CommunityInfoWrapper(CommunityInfo object) {
    super(object);
  }

}
