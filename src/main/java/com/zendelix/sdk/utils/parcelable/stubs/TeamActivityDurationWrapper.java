/*
 * Moves a TeamActivityDuration through an Android Parcel as two strings, name then title, and
 * rebuilds it with the builder on the way back. writeParcel and readParcel must keep that order,
 * and CREATOR feeds incoming Parcels to the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.TeamActivityDuration;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * @suppress
 */
@SuppressWarnings("unchecked")
class TeamActivityDurationWrapper extends BaseParcelableWrapper<TeamActivityDuration> {

    public static final Creator<TeamActivityDurationWrapper> CREATOR = new Creator<TeamActivityDurationWrapper>()
    {
        @Override
        public TeamActivityDurationWrapper createFromParcel(Parcel source)
        {
            return new TeamActivityDurationWrapper(source);
        }

        @Override
        public TeamActivityDurationWrapper[] newArray(int size)
        {
            return new TeamActivityDurationWrapper[size];
        }
    };

    public TeamActivityDurationWrapper(TeamActivityDuration teamActivityDuration)
    {
        super(teamActivityDuration);
    }

    @Override
    public TeamActivityDuration readParcel(Parcel in)
    {
        // Order mirrors writeParcel, name first and then title; a null string written by
        // writeString reads back as null.
        String name = in.readString();
        String title = in.readString();

        return TeamActivityDuration.builder()
                .name(name)
                .title(title)
                .build();
    }

    @Override
    public void writeParcel(TeamActivityDuration value, Parcel dest, int flags)
    {
        // Only these two fields are written, so any other state a TeamActivityDuration may hold is
        // not carried across.
        dest.writeString(value.getName());
        dest.writeString(value.getTitle());
    }

    private TeamActivityDurationWrapper(Parcel in)
    {
        super(in);
    }
}
