/*
 * Parcels an OfflineMapsRepositoryQuery, sending only the shared query fields through the base
 * wrapper; unlike most wrappers in this package the class is public.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.OfflineMapsRepositoryQuery;

/**
 * Wrapper for {@link OfflineMapsRepositoryQuery}.
 */
public class OfflineMapsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<OfflineMapsRepositoryQuery> {

    /**
     * Android locates this static CREATOR to rebuild the wrapper from a parcel; it calls the
     * private Parcel constructor and builds typed arrays.
     */
    public static final Parcelable.Creator<OfflineMapsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<OfflineMapsRepositoryQueryWrapper>() {

        @Override
        public OfflineMapsRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new OfflineMapsRepositoryQueryWrapper(in);
        }

        @Override
        public OfflineMapsRepositoryQueryWrapper[] newArray(int size) {
            return new OfflineMapsRepositoryQueryWrapper[size];
        }
    };

    public OfflineMapsRepositoryQueryWrapper(OfflineMapsRepositoryQuery data) {
        super(data);
    }

    private OfflineMapsRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Fills an offline-maps builder from the parcel through the base class and builds it, reading
     * fields in the order writeParcel wrote them.
     */
    @Override
    public OfflineMapsRepositoryQuery readParcel(Parcel in) {
        OfflineMapsRepositoryQuery.Builder builder = OfflineMapsRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * Writes nothing beyond writeBaseData, so the read side stays a single fillWithBaseData call.
     */
    @Override
    public void writeParcel(OfflineMapsRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
