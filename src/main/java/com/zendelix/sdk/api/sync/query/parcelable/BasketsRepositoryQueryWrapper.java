/*
 * Parcels a BasketsRepositoryQuery by sending its shared fields through the base wrapper's
 * writeBaseData and fillWithBaseData, with no fields of its own.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;

/**
 * Wrapper for {@link BasketsRepositoryQuery}.
 */
class BasketsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<BasketsRepositoryQuery> {

    /**
     * Android looks up this static CREATOR to rebuild the wrapper on the receiving side; it routes
     * the parcel to the private Parcel constructor.
     */
    public static final Parcelable.Creator<BasketsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<BasketsRepositoryQueryWrapper>() {

        @Override
        public BasketsRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new BasketsRepositoryQueryWrapper(in);
        }

        @Override
        public BasketsRepositoryQueryWrapper[] newArray(int size) {
            return new BasketsRepositoryQueryWrapper[size];
        }
    };

    public BasketsRepositoryQueryWrapper(BasketsRepositoryQuery data) {
        super(data);
    }

    private BasketsRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Starts a fresh baskets builder, lets the base class fill it from the parcel in write order,
     * then builds the query.
     */
    @Override
    public BasketsRepositoryQuery readParcel(Parcel in) {
        BasketsRepositoryQuery.Builder builder = BasketsRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    @Override
    public void writeParcel(BasketsRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
