/*
 * Parcels a TeamActivitiesRepositoryQuery for Android: the CREATOR hands the Parcel to the private
 * constructor, and the base wrapper's data is the only content written or read.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery;

class TeamActivitiesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TeamActivitiesRepositoryQuery> {

    public static final Parcelable.Creator<TeamActivitiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TeamActivitiesRepositoryQueryWrapper>() {
        @Override
        public TeamActivitiesRepositoryQueryWrapper createFromParcel(Parcel source) {return new TeamActivitiesRepositoryQueryWrapper(source);}

        @Override
        public TeamActivitiesRepositoryQueryWrapper[] newArray(int size) {return new TeamActivitiesRepositoryQueryWrapper[size];}
    };

    public TeamActivitiesRepositoryQueryWrapper(TeamActivitiesRepositoryQuery obj) {
        super(obj);
    }

    private TeamActivitiesRepositoryQueryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public TeamActivitiesRepositoryQuery readParcel(Parcel in) {
        // A fresh builder is used on each read, so the rebuilt query holds only what
        // fillWithBaseData restores from the Parcel.
        TeamActivitiesRepositoryQuery.Builder builder = TeamActivitiesRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    @Override
    public void writeParcel(TeamActivitiesRepositoryQuery obj, Parcel dest, int flags) {
        // Only base data is written, so readParcel must consume the same fields in the same order
        // for the round trip to match.
        writeBaseData(obj, dest, flags);
    }

}
