/*
 * Gives ConditionsRepositoryQuery Parcel support: it writes and restores the common query fields
 * through the base wrapper and adds nothing else.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;

/**
 * Wrapper for {@link ConditionsRepositoryQuery}.
 */
class ConditionsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ConditionsRepositoryQuery> {

    /**
     * Static CREATOR required by Parcelable; it turns an incoming parcel into a wrapper through
     * the private constructor and supplies sized arrays on request.
     */
    public static final Parcelable.Creator<ConditionsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ConditionsRepositoryQueryWrapper>() {

        @Override
        public ConditionsRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new ConditionsRepositoryQueryWrapper(in);
        }

        @Override
        public ConditionsRepositoryQueryWrapper[] newArray(int size) {
            return new ConditionsRepositoryQueryWrapper[size];
        }
    };

    public ConditionsRepositoryQueryWrapper(ConditionsRepositoryQuery data) {
        super(data);
    }

    private ConditionsRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Reads back exactly the shared block that writeParcel produced, filling a conditions builder
     * before building it.
     */
    @Override
    public ConditionsRepositoryQuery readParcel(Parcel in) {
        ConditionsRepositoryQuery.Builder builder = ConditionsRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * Delegates the whole layout to writeBaseData; the read side must stay in step with it.
     */
    @Override
    public void writeParcel(ConditionsRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
