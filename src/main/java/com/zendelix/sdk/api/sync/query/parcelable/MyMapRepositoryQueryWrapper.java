/*
 * Moves a MyMapRepositoryQuery through a Parcel using just the shared query fields handled by the
 * base wrapper.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;

/**
 * Wrapper for {@link MyMapRepositoryQuery}.
 */
class MyMapRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<MyMapRepositoryQuery> {

    /**
     * Required static CREATOR; createFromParcel passes the parcel to the private constructor so
     * the wrapper is rebuilt on the receiving side.
     */
    public static final Parcelable.Creator<MyMapRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<MyMapRepositoryQueryWrapper>() {

        @Override
        public MyMapRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new MyMapRepositoryQueryWrapper(in);
        }

        @Override
        public MyMapRepositoryQueryWrapper[] newArray(int size) {
            return new MyMapRepositoryQueryWrapper[size];
        }
    };

    public MyMapRepositoryQueryWrapper(MyMapRepositoryQuery data) {
        super(data);
    }

    private MyMapRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Builds the query from a my-map builder that fillWithBaseData has filled in write order.
     */
    @Override
    public MyMapRepositoryQuery readParcel(Parcel in) {
        MyMapRepositoryQuery.Builder builder = MyMapRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * Only the shared block is written, so readParcel has nothing more to consume.
     */
    @Override
    public void writeParcel(MyMapRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
