/*
 * Moves a social group participant through an Android Parcel as two id strings, five role flags
 * stored as single bytes, and the inviter id, all written and read back in one fixed order.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SocialGroupParticipantWrapper extends BaseParcelableWrapper<SocialGroupParticipant> {

  public static final Parcelable.Creator<SocialGroupParticipantWrapper> CREATOR = new Parcelable.Creator<SocialGroupParticipantWrapper>() {
    @Override
    public SocialGroupParticipantWrapper[] newArray(int size) {
      return new SocialGroupParticipantWrapper[size];
    }

    @Override
    public SocialGroupParticipantWrapper createFromParcel(Parcel source) {
      return new SocialGroupParticipantWrapper(source);
    }
  };

  public SocialGroupParticipantWrapper(SocialGroupParticipant value) {
    super(value);
  }

  private SocialGroupParticipantWrapper(Parcel in) {
    super(in);
  }

  @Override
  public SocialGroupParticipant readParcel(Parcel in) {
    String id = in.readString();
    String localId = in.readString();
    // Each flag is read as a byte, and any non-zero value means true. The reads follow
    // writeParcel's order of organizer, admin, accepted, requestor, invited, even though the
    // builder below sets invited before requestor.
    boolean organizer = in.readByte() != 0;
    boolean admin = in.readByte() != 0;
    boolean accepted = in.readByte() != 0;
    boolean requestor = in.readByte() != 0;
    boolean invited = in.readByte() != 0;
    String invitedById = in.readString();
    return SocialGroupParticipant.builder()
        .id(id)
        .set("localId", localId)
        .isOrganizer(organizer)
        .isAdmin(admin)
        .isAccepted(accepted)
        .isInvited(invited)
        .isRequestor(requestor)
        .invitedById(invitedById)
        .build();
  }

  @Override
  public void writeParcel(SocialGroupParticipant value, Parcel dest, int flags) {
    String id = (String) value.get("id");
    String localId = (String) value.get("localId");
    dest.writeString(id);
    dest.writeString(localId);
    // Flags become bytes 1 or 0. For example, a participant who is an organizer and invited but
    // nothing else writes 1, 0, 0, 0, 1.
    dest.writeByte((byte) (value.isOrganizer() ? 1 : 0));
    dest.writeByte((byte) (value.isAdmin() ? 1 : 0));
    dest.writeByte((byte) (value.isAccepted() ? 1 : 0));
    dest.writeByte((byte) (value.isRequestor() ? 1 : 0));
    dest.writeByte((byte) (value.isInvited() ? 1 : 0));
    dest.writeString(value.getInvitedById());
  }
}
