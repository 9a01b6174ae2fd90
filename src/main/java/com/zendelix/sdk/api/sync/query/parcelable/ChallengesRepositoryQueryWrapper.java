/*
 * Carries a ChallengesRepositoryQuery across a Parcel using only the shared query fields, which
 * the base wrapper writes and reads in a fixed order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;

/**
 * Wrapper for {@link ChallengesRepositoryQuery}.
 */
class ChallengesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ChallengesRepositoryQuery> {

    /**
     * The Parcelable contract needs this public static CREATOR; createFromParcel hands the
     * incoming parcel to the private constructor, and newArray sizes typed arrays.
     */
    public static final Parcelable.Creator<ChallengesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ChallengesRepositoryQueryWrapper>() {

        @Override
        public ChallengesRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new ChallengesRepositoryQueryWrapper(in);
        }

        @Override
        public ChallengesRepositoryQueryWrapper[] newArray(int size) {
            return new ChallengesRepositoryQueryWrapper[size];
        }
    };

    public ChallengesRepositoryQueryWrapper(ChallengesRepositoryQuery data) {
        super(data);
    }

    private ChallengesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * A new challenges builder is filled by fillWithBaseData and then built, so the read consumes
     * exactly the fields writeParcel wrote.
     */
    @Override
    public ChallengesRepositoryQuery readParcel(Parcel in) {
        ChallengesRepositoryQuery.Builder builder = ChallengesRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    @Override
    public void writeParcel(ChallengesRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
