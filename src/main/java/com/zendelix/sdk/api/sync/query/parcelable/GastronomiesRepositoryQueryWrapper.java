/*
 * Lets a GastronomiesRepositoryQuery cross a Parcel by writing and reading only the common query
 * fields, in the order the base wrapper defines.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;

/**
 * Wrapper for {@link GastronomiesRepositoryQuery}.
 */
class GastronomiesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<GastronomiesRepositoryQuery> {

    /**
     * Android's Parcelable mechanism calls this static CREATOR to build wrappers from a parcel; it
     * forwards to the private constructor and creates typed arrays for newArray.
     */
    public static final Parcelable.Creator<GastronomiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<GastronomiesRepositoryQueryWrapper>() {

        @Override
        public GastronomiesRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new GastronomiesRepositoryQueryWrapper(in);
        }

        @Override
        public GastronomiesRepositoryQueryWrapper[] newArray(int size) {
            return new GastronomiesRepositoryQueryWrapper[size];
        }
    };

    public GastronomiesRepositoryQueryWrapper(GastronomiesRepositoryQuery data) {
        super(data);
    }

    private GastronomiesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Uses a gastronomies builder as the target for fillWithBaseData, then builds the query once
     * all shared fields are read.
     */
    @Override
    public GastronomiesRepositoryQuery readParcel(Parcel in) {
        GastronomiesRepositoryQuery.Builder builder = GastronomiesRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * Writes the shared block only; anything added here has to be read at the same point in
     * readParcel.
     */
    @Override
    public void writeParcel(GastronomiesRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
