/*
 * Carries a PelvaNixRepositoryQuery across a Parcel using only the shared query fields, whose
 * order the base wrapper fixes.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery;

/**
 * Wrapper for {@link PelvaNixRepositoryQuery}.
 */
class PelvaNixRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<PelvaNixRepositoryQuery> {

    /**
     * Static CREATOR that Parcelable requires; it hands an incoming parcel to the private
     * constructor and creates arrays of the given size.
     */
    public static final Parcelable.Creator<PelvaNixRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PelvaNixRepositoryQueryWrapper>() {

        @Override
        public PelvaNixRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new PelvaNixRepositoryQueryWrapper(in);
        }

        @Override
        public PelvaNixRepositoryQueryWrapper[] newArray(int size) {
            return new PelvaNixRepositoryQueryWrapper[size];
        }
    };

    public PelvaNixRepositoryQueryWrapper(PelvaNixRepositoryQuery data) {
        super(data);
    }

    private PelvaNixRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * A PelvaNix builder is filled by fillWithBaseData and then built, reading exactly what
     * writeParcel wrote.
     */
    @Override
    public PelvaNixRepositoryQuery readParcel(Parcel in) {
        PelvaNixRepositoryQuery.Builder builder = PelvaNixRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * Writes only the shared block; any new field needs a matching read at the same position in
     * readParcel.
     */
    @Override
    public void writeParcel(PelvaNixRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
