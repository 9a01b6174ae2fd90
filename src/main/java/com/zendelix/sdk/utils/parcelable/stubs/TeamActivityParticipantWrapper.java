/*
 * Moves a TeamActivityParticipant across a Parcel as its id and localId strings, followed by three
 * flags: accepted, invited and requestor, in that order. writeParcel and readParcel must keep this
 * order. The ids pass through the generic get and set under the keys "id" and "localId".
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.TeamActivityParticipant;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for a team activity participant; the flags are written as single bytes.
 */
public class TeamActivityParticipantWrapper extends BaseParcelableWrapper<TeamActivityParticipant> {

  /**
   * This field is declared first in the class, but Parcel still finds it by the name CREATOR when
   * reading a TeamActivityParticipantWrapper.
   */
  public static final Parcelable.Creator<TeamActivityParticipantWrapper> CREATOR = new Parcelable.Creator<TeamActivityParticipantWrapper>() {
    @Override
    public TeamActivityParticipantWrapper[] newArray(int size) {
      return new TeamActivityParticipantWrapper[size];
    }

    @Override
    public TeamActivityParticipantWrapper createFromParcel(Parcel source) {
      return new TeamActivityParticipantWrapper(source);
    }
  };

  public TeamActivityParticipantWrapper(TeamActivityParticipant value) {
    super(value);
  }

  private TeamActivityParticipantWrapper(Parcel in) {
    super(in);
  }

  @Override
  public TeamActivityParticipant readParcel(Parcel in) {
    String id = in.readString();
    String localId = in.readString();
    // Any non-zero byte reads as true. writeParcel only writes 1 or 0, so true becomes 1 and comes
    // back as true.
    boolean accepted = in.readByte() != 0;
    boolean invited = in.readByte() != 0;
    boolean requestor = in.readByte() != 0;
    return TeamActivityParticipant.builder()
        .id(id)
        .set("localId", localId)
        .isAccepted(accepted)
        .isInvited(invited)
        .isRequestor(requestor)
        .build();
  }

  @Override
  public void writeParcel(TeamActivityParticipant value, Parcel dest, int flags) {
    dest.writeString((String) value.get("id"));
    dest.writeString((String) value.get("localId"));
    dest.writeByte((byte) (value.isAccepted() ? 1 : 0));
    dest.writeByte((byte) (value.isInvited() ? 1 : 0));
    dest.writeByte((byte) (value.isRequestor() ? 1 : 0));
  }
}
