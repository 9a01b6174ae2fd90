/*
 * Carries a Timestamp across an Android Parcel by writing its four string fields in a fixed order
 * and rebuilding it through the Timestamp builder when read back, while the CREATOR lets the
 * Android framework construct wrappers from a parcel.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TimestampWrapper extends BaseParcelableWrapper<Timestamp> {

    public TimestampWrapper(Timestamp timestamp) {
        super(timestamp);
    }

    @Override
    public Timestamp readParcel(Parcel in) {
        // The reads must follow the order of writeParcel exactly, since a Parcel holds raw values
        // with no field names; swapping two lines would silently put, say, the creation time into
        // lastModifiedAt.
        String createdAt = in.readString();
        String lastModifiedAt = in.readString();
        String firstPublishedAt = in.readString();
        String changedByClientAt = in.readString();

        return Timestamp.builder()
                .createdAt(createdAt)
                .lastModifiedAt(lastModifiedAt)
                .firstPublishedAt(firstPublishedAt)
                .changedByClientAt(changedByClientAt)
                .build();
    }

    @Override
    public void writeParcel(Timestamp value, Parcel dest, int flags) {
        // Null strings round-trip, because Parcel.writeString accepts null and readString returns
        // it, so an unset field stays unset.
        dest.writeString(value.getCreatedAt());
        dest.writeString(value.getLastModifiedAt());
        dest.writeString(value.getFirstPublishedAt());
        dest.writeString(value.getChangedByClientAt());
    }

    public static final Creator<TimestampWrapper> CREATOR = new Creator<TimestampWrapper>() {
        @Override
        public TimestampWrapper createFromParcel(Parcel source) {
            return new TimestampWrapper(source);
        }

        @Override
        public TimestampWrapper[] newArray(int size) {
            return new TimestampWrapper[size];
        }
    };

    private TimestampWrapper(Parcel in) {
        super(in);
    }
}
