/*
 * Serialises a CrossCountrySkiRunSnippet into a Parcel and rebuilds it. writeParcel writes the
 * identifiers and title as strings, then the nested objects through their wrappers, then the open
 * state and difficulty as enum ordinals, the length, and the run types as a typed array of
 * wrappers. readParcel consumes exactly that sequence, turns the ordinals back into enum constants
 * and the array back into a list, and hands all values to the snippet builder. The nested
 * community info and run-type formats come from their own wrappers, so changing those changes this
 * layout too.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.CrossCountrySkiRunType;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * Parcelable wrapper for {@link CrossCountrySkiRunSnippet}.
 */
class CrossCountrySkiRunSnippetWrapper extends BaseParcelableWrapper<CrossCountrySkiRunSnippet> {

  /**
   * {@inheritDoc}
   */
  @Override
  public CrossCountrySkiRunSnippet readParcel(Parcel in) {
    // Reads must track the write order exactly, with the three leading strings first and then the
    // seven nested wrappers in the same sequence.
    String id = in.readString();
    String localId = in.readString();
    String title = in.readString();
    CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
    ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
    IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
    MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
    RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
    CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
    I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
    // Three ints follow in a row: open state ordinal, difficulty ordinal, then length. A
    // reordering on one side would decode a length as an enum index, which either picks a wrong
    // constant or throws ArrayIndexOutOfBoundsException.
    OpenState openState = OpenState.values()[in.readInt()];
    DifficultyLabel difficulty = DifficultyLabel.values()[in.readInt()];
    int length = in.readInt();
    // Run types are decoded with CrossCountrySkiRunTypeWrapper.CREATOR to match writeTypedArray.
    List<CrossCountrySkiRunType> runTypes = ParcelableUtils.asList(in.createTypedArray(CrossCountrySkiRunTypeWrapper.CREATOR));

    // The order of builder calls is not tied to the parcel layout; length is read before runTypes
    // even though it is set after them here.
    return CrossCountrySkiRunSnippet.builder()
        .id(id).set("localId", localId)
        .title(title)
        .category(category.value())
        .point(point.value())
        .primaryImage(primaryImage.value())
        .meta(meta.value())
        .primaryRegion(primaryRegion.value())
        .communityInfo(communityInfo.value())
        .i18n(i18n.value())
        .openState(openState)
        .difficulty(difficulty)
        .runTypes(runTypes)
        .length(length)
        .build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeParcel(CrossCountrySkiRunSnippet object, Parcel dest, int flags) {
    String id = object.get("id");
    String localId = object.get("localId");
    String title = object.getTitle();
    CategoryWrapper category = new CategoryWrapper(object.getCategory());
    ApiLocationWrapper point = new ApiLocationWrapper(object.getPoint());
    IdObjectWrapper primaryImage = new IdObjectWrapper(object.getPrimaryImage());
    MetaWrapper meta = new MetaWrapper(object.getMeta());
    RelatedRegionWrapper primaryRegion = new RelatedRegionWrapper(object.getPrimaryRegion());
    CommunityInfoWrapper communityInfo = new CommunityInfoWrapper(object.getCommunityInfo());
    I18nWrapper i18n = new I18nWrapper(object.getI18n());
    // openState and difficulty must be non-null, because ordinal() is called on both below.
    OpenState openState = object.getOpenState();
    DifficultyLabel difficulty = object.getDifficulty();
    int length = object.getLength();
    List<CrossCountrySkiRunType> runTypes = object.getRunTypes();
    // The list is copied into a wrapper array of the same size so it can go through
    // writeTypedArray; an empty list yields a zero-length array.
    CrossCountrySkiRunTypeWrapper[] runTypesArray = new CrossCountrySkiRunTypeWrapper[runTypes.size()];
    for (int i = 0, count = runTypes.size(); i < count; i++) {
      runTypesArray[i] = new CrossCountrySkiRunTypeWrapper(runTypes.get(i));
    }

    // This is the layout readParcel depends on; keep both methods in step.
    dest.writeString(id);
    dest.writeString(localId);
    dest.writeString(title);
    dest.writeParcelable(category, flags);
    dest.writeParcelable(point, flags);
    dest.writeParcelable(primaryImage, flags);
    dest.writeParcelable(meta, flags);
    dest.writeParcelable(primaryRegion, flags);
    dest.writeParcelable(communityInfo, flags);
    dest.writeParcelable(i18n, flags);
    // Enums travel as ordinals. If difficulty is the third declared DifficultyLabel constant, 2 is
    // written and DifficultyLabel.values()[2] restores it, provided both sides declare the
    // constants in the same order.
    dest.writeInt(openState.ordinal());
    dest.writeInt(difficulty.ordinal());
    dest.writeInt(length);
    dest.writeTypedArray(runTypesArray, flags);
  }

  /**
   * Static creator that Android uses to rebuild the wrapper from a parcel; newArray only
   * allocates.
   */
  public static final Parcelable.Creator<CrossCountrySkiRunSnippetWrapper> CREATOR = new Parcelable.Creator<CrossCountrySkiRunSnippetWrapper>() {
    @Override
    public CrossCountrySkiRunSnippetWrapper createFromParcel(Parcel source) {
      return new CrossCountrySkiRunSnippetWrapper(source);
    }

    @Override
    public CrossCountrySkiRunSnippetWrapper[] newArray(int size) {
      return new CrossCountrySkiRunSnippetWrapper[size];
    }
  };

  /**
   * Used only by CREATOR; the parcel goes to the base class constructor.
   */
  private CrossCountrySkiRunSnippetWrapper(Parcel in) {
    super(in);
  }

  public CrossCountrySkiRunSnippetWrapper(CrossCountrySkiRunSnippet object) {
    super(object);
  }

}
