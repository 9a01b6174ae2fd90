/*
 * Serializes a PlansRepositoryQuery through a Parcel, relying on the base wrapper for both writing
 * and reading the shared fields.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PlansRepositoryQuery;

/**
 * Wrapper for {@link PlansRepositoryQuery}.
 */
class PlansRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<PlansRepositoryQuery> {

    /**
     * Android uses this static CREATOR to recreate the wrapper from a parcel through the private
     * constructor.
     */
    public static final Parcelable.Creator<PlansRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PlansRepositoryQueryWrapper>() {

        @Override
        public PlansRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new PlansRepositoryQueryWrapper(in);
        }

        @Override
        public PlansRepositoryQueryWrapper[] newArray(int size) {
            return new PlansRepositoryQueryWrapper[size];
        }
    };

    public PlansRepositoryQueryWrapper(PlansRepositoryQuery data) {
        super(data);
    }

    private PlansRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Reads the shared fields into a plans builder in write order and returns the built query.
     */
    @Override
    public PlansRepositoryQuery readParcel(Parcel in) {
        PlansRepositoryQuery.Builder builder = PlansRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * Delegates the whole parcel layout to writeBaseData.
     */
    @Override
    public void writeParcel(PlansRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
