/*
 * Serializes an ImagesRepositoryQuery through a Parcel with no extra fields, leaving the field
 * order to the base wrapper.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;

/**
 * Wrapper for {@link ImagesRepositoryQuery}.
 */
class ImagesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ImagesRepositoryQuery> {

    /**
     * Static CREATOR that Android uses to unparcel the wrapper; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ImagesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ImagesRepositoryQueryWrapper>() {

        @Override
        public ImagesRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new ImagesRepositoryQueryWrapper(in);
        }

        @Override
        public ImagesRepositoryQueryWrapper[] newArray(int size) {
            return new ImagesRepositoryQueryWrapper[size];
        }
    };

    public ImagesRepositoryQueryWrapper(ImagesRepositoryQuery data) {
        super(data);
    }

    private ImagesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * An images builder receives the shared fields from the parcel and is then built, matching
     * what writeParcel emitted.
     */
    @Override
    public ImagesRepositoryQuery readParcel(Parcel in) {
        ImagesRepositoryQuery.Builder builder = ImagesRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * The layout is entirely that of writeBaseData, which readParcel reads back in order.
     */
    @Override
    public void writeParcel(ImagesRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
