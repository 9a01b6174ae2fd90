/*
 * Parcels an OfflineRepositoryQuery: the shared query fields go first through the base wrapper,
 * followed by two label sets encoded as int arrays. readParcel must consume the same sequence,
 * shared block, then required labels, then forbidden labels, that writeParcel produces.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.OfflineRepositoryQuery;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * Wrapper for {@link OfflineRepositoryQuery}.
 */
public class OfflineRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<OfflineRepositoryQuery> {

    /**
     * Static CREATOR Android uses to rebuild this wrapper; it calls the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<OfflineRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<OfflineRepositoryQueryWrapper>() {

        @Override
        public OfflineRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new OfflineRepositoryQueryWrapper(in);
        }

        @Override
        public OfflineRepositoryQueryWrapper[] newArray(int size) {
            return new OfflineRepositoryQueryWrapper[size];
        }
    };

    public OfflineRepositoryQueryWrapper(OfflineRepositoryQuery data) {
        super(data);
    }

    private OfflineRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    public OfflineRepositoryQuery readParcel(Parcel in) {
        OfflineRepositoryQuery.Builder builder = OfflineRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        // The shared block has already been consumed, so the next array holds the required labels
        // and the one after it the forbidden labels; swapping these reads would swap the sets with
        // no error, since both are plain int arrays.
        Set<Label> requiredLabels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
        Set<Label> forbiddenLabels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
        return builder
            .requiredLabels(requiredLabels)
            .forbiddenLabels(forbiddenLabels)
            .build();
    }

    @Override
    public void writeParcel(OfflineRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
        // Written after the shared block, required before forbidden, matching the reads in
        // readParcel.
        out.writeIntArray(ParcelableUtils.asIntArray(data.getRequiredLabels()));
        out.writeIntArray(ParcelableUtils.asIntArray(data.getForbiddenLabels()));
    }

}
