/*
 * Wraps a TracksRepositoryQuery so it can be written to and restored from an Android Parcel, using
 * only the shared base query data in both directions.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;

class TracksRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TracksRepositoryQuery> {

    public static final Parcelable.Creator<TracksRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TracksRepositoryQueryWrapper>() {
        @Override
        public TracksRepositoryQueryWrapper createFromParcel(Parcel source) {return new TracksRepositoryQueryWrapper(source);}

        @Override
        public TracksRepositoryQueryWrapper[] newArray(int size) {return new TracksRepositoryQueryWrapper[size];}
    };

    public TracksRepositoryQueryWrapper(TracksRepositoryQuery obj) {
        super(obj);
    }

    private TracksRepositoryQueryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public TracksRepositoryQuery readParcel(Parcel in) {
        // Builds a new query from the Parcel; fillWithBaseData must read back the same fields that
        // writeBaseData in writeParcel stored, in the same order.
        TracksRepositoryQuery.Builder builder = TracksRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    @Override
    public void writeParcel(TracksRepositoryQuery obj, Parcel dest, int flags) {
        writeBaseData(obj, dest, flags);
    }

}
