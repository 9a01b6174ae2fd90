/*
 * Serializes a CommentsRepositoryQuery to a Parcel and back, relying entirely on the base wrapper
 * for the field layout.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;

/**
 * Wrapper for {@link CommentsRepositoryQuery}.
 */
class CommentsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<CommentsRepositoryQuery> {

    /**
     * Rebuilds wrappers from a parcel by calling the private Parcel constructor; Android finds it
     * through this static field name.
     */
    public static final Parcelable.Creator<CommentsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<CommentsRepositoryQueryWrapper>() {

        @Override
        public CommentsRepositoryQueryWrapper createFromParcel(Parcel in) {
            return new CommentsRepositoryQueryWrapper(in);
        }

        @Override
        public CommentsRepositoryQueryWrapper[] newArray(int size) {
            return new CommentsRepositoryQueryWrapper[size];
        }
    };

    public CommentsRepositoryQueryWrapper(CommentsRepositoryQuery data) {
        super(data);
    }

    private CommentsRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Creates a comments builder, has the base class read the shared fields into it, and returns
     * the built query.
     */
    @Override
    public CommentsRepositoryQuery readParcel(Parcel in) {
        CommentsRepositoryQuery.Builder builder = CommentsRepositoryQuery.builder();
        fillWithBaseData(in, builder);
        return builder.build();
    }

    /**
     * Writes only the shared block, so a field added to the comments query must also be written
     * here and read in readParcel in the same order.
     */
    @Override
    public void writeParcel(CommentsRepositoryQuery data, Parcel out, int flags) {
        writeBaseData(data, out, flags);
    }

}
