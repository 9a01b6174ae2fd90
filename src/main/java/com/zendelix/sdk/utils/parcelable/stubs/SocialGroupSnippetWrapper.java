/*
 * Moves a social group snippet through an Android Parcel. writeParcel writes id, localId, title
 * and the group state ordinal, then the activity categories and participants as typed arrays of
 * their wrappers, then texts and primary image. readParcel reads them back in that same order and
 * feeds them to the builder, where call order does not affect the byte layout.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class SocialGroupSnippetWrapper extends BaseParcelableWrapper<SocialGroupSnippet> {

  public static final Parcelable.Creator<SocialGroupSnippetWrapper> CREATOR = new Parcelable.Creator<SocialGroupSnippetWrapper>() {
    @Override
    public SocialGroupSnippetWrapper[] newArray(int size) {
      return new SocialGroupSnippetWrapper[size];
    }

    @Override
    public SocialGroupSnippetWrapper createFromParcel(Parcel source) {
      return new SocialGroupSnippetWrapper(source);
    }
  };

  public SocialGroupSnippetWrapper(SocialGroupSnippet value) {
    super(value);
  }

  private SocialGroupSnippetWrapper(Parcel in) {
    super(in);
  }

  @Override
  public SocialGroupSnippet readParcel(Parcel in) {
    String id = in.readString();
    String localId = in.readString();
    String title = in.readString();
    // The group state travels as an ordinal, so the GroupState constant order must be the same
    // wherever the parcel is written and read.
    GroupState groupState = GroupState.values()[in.readInt()];
    // createTypedArray rebuilds each element through the element wrapper's CREATOR, and
    // ParcelableUtils.asList turns the resulting array into the List the builder takes.
    List<Category> activities =
        ParcelableUtils.asList(in.createTypedArray(CategoryWrapper.CREATOR));
    List<SocialGroupParticipant> participants =
        ParcelableUtils.asList(in.createTypedArray(SocialGroupParticipantWrapper.CREATOR));
    TextsWrapper textsWrapper = in.readParcelable(TextsWrapper.class.getClassLoader());
    IdObjectWrapper primaryImageWrapper =
        in.readParcelable(IdObjectWrapper.class.getClassLoader());

    return SocialGroupSnippet.builder()
        .id(id)
        .set("localId", localId)
        .title(title)
        .primaryImage(primaryImageWrapper.value())
        .groupState(groupState)
        .activities(activities)
        .participants(participants)
        .texts(textsWrapper.value())
        .build();
  }

  @Override
  public void writeParcel(SocialGroupSnippet value, Parcel dest, int flags) {
    String id = (String) value.get("id");
    String localId = (String) value.get("localId");
    dest.writeString(id);
    dest.writeString(localId);
    dest.writeString(value.getTitle());
    dest.writeInt(value.getGroupState().ordinal());
    // getActivities must be non-null, because its size sets the array length. An empty list writes
    // a zero-length array.
    CategoryWrapper[] categoryWrappers = new CategoryWrapper[value.getActivities().size()];
    for (int i = 0; i < categoryWrappers.length; i++) {
      categoryWrappers[i] = new CategoryWrapper(value.getActivities().get(i));
    }
    dest.writeTypedArray(categoryWrappers, flags);
    // Participants follow the same pattern and must stay after the activities, because readParcel
    // reads the category array first.
    SocialGroupParticipantWrapper[] participantWrappers =
        new SocialGroupParticipantWrapper[value.getParticipants().size()];
    for (int i = 0; i < participantWrappers.length; i++) {
      participantWrappers[i] = new SocialGroupParticipantWrapper(value.getParticipants().get(i));
    }
    dest.writeTypedArray(participantWrappers, flags);

    dest.writeParcelable(new TextsWrapper(value.getTexts()), flags);
    dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
  }
}
