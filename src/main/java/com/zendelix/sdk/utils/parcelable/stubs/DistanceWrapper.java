/*
 * Parcels a Distance as five ints in the order track, total, flat, upHill, downHill, each nullable
 * on the object side. Because a parcel int cannot be null, writeParcel substitutes
 * Integer.MIN_VALUE for a missing value, and readParcel turns that value back into null, field by
 * field in the same order.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Distance;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class DistanceWrapper extends BaseParcelableWrapper<Distance> {

    public static final Parcelable.Creator<DistanceWrapper> CREATOR = new Parcelable.Creator<DistanceWrapper>() {
        public DistanceWrapper createFromParcel(Parcel in) {
            return new DistanceWrapper(in);
        }

        public DistanceWrapper[] newArray(int size) {
            return new DistanceWrapper[size];
        }
    };

    public DistanceWrapper(Distance value) {
        super(value);
    }

    @Override
    public Distance readParcel(Parcel in) {
        // Integer.MIN_VALUE marks a missing value
        int track = in.readInt();
        // Each read must stay at the same position as its writeInt; all five fields share one
        // type, so a reordering would not fail but would swap distances between fields.
        int total = in.readInt();
        int flat = in.readInt();
        int upHill = in.readInt();
        int downHill = in.readInt();
        return Distance.builder()
                .track(track != Integer.MIN_VALUE ? track : null)
                .total(total != Integer.MIN_VALUE ? total : null)
                .flat(flat != Integer.MIN_VALUE ? flat : null)
                .upHill(upHill != Integer.MIN_VALUE ? upHill : null)
                .downHill(downHill != Integer.MIN_VALUE ? downHill : null)
                .build();
    }

    @Override
    public void writeParcel(Distance value, Parcel dest, int flags) {
        // Example: a track of 1200 is written as 1200 and read back as 1200, while a null track is
        // written as Integer.MIN_VALUE and read back as null.
        dest.writeInt(value.getTrack() != null ? value.getTrack() : Integer.MIN_VALUE);
        dest.writeInt(value.getTotal() != null ? value.getTotal() : Integer.MIN_VALUE);
        dest.writeInt(value.getFlat() != null ? value.getFlat() : Integer.MIN_VALUE);
        dest.writeInt(value.getUpHill() != null ? value.getUpHill() : Integer.MIN_VALUE);
        dest.writeInt(value.getDownHill() != null ? value.getDownHill() : Integer.MIN_VALUE);
    }

    private DistanceWrapper(Parcel in) {
        super(in);
    }

}
