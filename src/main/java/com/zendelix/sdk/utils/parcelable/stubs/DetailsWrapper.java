/*
 * Parcels a Details object as two strings, color and then lastUpdatedAt, and rebuilds it through
 * Details.builder; the order is the only link between writer and reader. CREATOR creates wrappers
 * from a parcel via the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Details;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class DetailsWrapper extends BaseParcelableWrapper<Details> {

    public static final Parcelable.Creator<DetailsWrapper> CREATOR = new Parcelable.Creator<DetailsWrapper>() {
        public DetailsWrapper createFromParcel(Parcel in) {
            return new DetailsWrapper(in);
        }

        public DetailsWrapper[] newArray(int size) {
            return new DetailsWrapper[size];
        }
    };

    public DetailsWrapper(Details value) {
        super(value);
    }

    @Override
    public Details readParcel(Parcel in) {
        // Reads mirror writeParcel, with color first and lastUpdatedAt second; since both are
        // strings, swapping either side would silently exchange the two values rather than fail.
        String color = in.readString();
        String lastUpdatedAt = in.readString();
        return Details.builder()
                .color(color)
                .lastUpdatedAt(lastUpdatedAt)
                .build();
    }

    @Override
    public void writeParcel(Details value, Parcel dest, int flags) {
        dest.writeString(value.getColor());
        dest.writeString(value.getLastUpdatedAt());
    }

    private DetailsWrapper(Parcel in) {
        super(in);
    }

}
