/*
 * Wraps a FacilitiesRepositoryQuery so it can pass through a Parcel, with the base wrapper
 * defining the order of the shared fields on both sides.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;

/**
 * Wrapper for {@link FacilitiesRepositoryQuery}.
 */
class FacilitiesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<FacilitiesRepositoryQuery> {

    /**
     * Entry point Android uses to recreate the wrapper from a parcel; it can only reach the
     * private Parcel constructor from inside this class.
     */
    public static final Parcelable.Creator<FacilitiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<FacilitiesRepositoryQueryWrapper>() {

        @Override
        public FacilitiesRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new FacilitiesRepositoryQueryWrapper(in);
        }

        @Override
        public FacilitiesRepositoryQueryWrapper[] newArray(int size) {
            return new FacilitiesRepositoryQueryWrapper[size];
        }
    };

    public FacilitiesRepositoryQueryWrapper(FacilitiesRepositoryQuery data) {
        super(data);
    }

    private FacilitiesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Fills a facilities builder from the parcel through the base class and builds it, mirroring
     * writeParcel field for field.
     */
    @Override
    public FacilitiesRepositoryQuery readParcel(Parcel in) {
        FacilitiesRepositoryQuery.Builder builder = FacilitiesRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * Everything written comes from writeBaseData, which fixes the order readParcel depends on.
     */
    @Override
    public void writeParcel(FacilitiesRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
