/*
 * Writes the three optional values of Steps (flat, up-hill and down-hill) as doubles and restores
 * them, using NaN as the marker for a missing value because a primitive double cannot hold null.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Steps;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class StepsWrapper extends BaseParcelableWrapper<Steps> {

    public static final Parcelable.Creator<StepsWrapper> CREATOR = new Parcelable.Creator<StepsWrapper>() {
        @Override
        public StepsWrapper createFromParcel(Parcel source) {
            return new StepsWrapper(source);
        }

        @Override
        public StepsWrapper[] newArray(int size) {
            return new StepsWrapper[size];
        }
    };

    public StepsWrapper(Steps valueToWrap) {
        super(valueToWrap);
    }

    private StepsWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    public Steps readParcel(Parcel source) {
        // The reads follow the write order flat, upHill, downHill; the builder calls below may
        // list them in any order.
        double flat = source.readDouble();
        double upHill = source.readDouble();
        double downHill = source.readDouble();

        return Steps.builder()
                .flat(Double.isNaN(flat) ? null : flat)
                .downHill(Double.isNaN(downHill) ? null : downHill)
                .upHill(Double.isNaN(upHill) ? null : upHill)
                .build();
    }

    @Override
    public void writeParcel(Steps value, Parcel dest, int flags) {
        // A null getter result is stored as Double.NaN, while a value such as 12.5 is written
        // unchanged as 12.5.
        dest.writeDouble(null != value.getFlat() ? value.getFlat() : Double.NaN);
        dest.writeDouble(null != value.getUpHill() ? value.getUpHill() : Double.NaN);
        dest.writeDouble(null != value.getDownHill() ? value.getDownHill() : Double.NaN);
    }

}
