/*
 * Carries a Duration through a Parcel as five doubles: minimal, moving, flat, downHill, upHill.
 * minimal is written as is, while the four optional values are written as NaN when null and turned
 * back into null on reading. The read order in readParcel must therefore match the write order
 * exactly.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class DurationWrapper extends BaseParcelableWrapper<Duration> {

    public static final Parcelable.Creator<DurationWrapper> CREATOR = new Parcelable.Creator<DurationWrapper>() {
        public DurationWrapper createFromParcel(Parcel in) {
            return new DurationWrapper(in);
        }

        public DurationWrapper[] newArray(int size) {
            return new DurationWrapper[size];
        }
    };

    public DurationWrapper(Duration value) {
        super(value);
    }

    @Override
    public Duration readParcel(Parcel in) {
        // NaN marks a missing optional value
        double minimal = in.readDouble();
        // Optional fields are tested with Double.isNaN rather than ==, since NaN never equals
        // itself; minimal is passed on without this check.
        double moving = in.readDouble();
        double flat = in.readDouble();
        double downHill = in.readDouble();
        double upHill = in.readDouble();
        return Duration.builder()
                .minimal(minimal)
                .moving(Double.isNaN(moving) ? null : moving)
                .flat(Double.isNaN(flat) ? null : flat)
                .downHill(Double.isNaN(downHill) ? null : downHill)
                .upHill(Double.isNaN(upHill) ? null : upHill)
                .build();
    }

    @Override
    public void writeParcel(Duration value, Parcel dest, int flags) {
        dest.writeDouble(value.getMinimal());
        // Example: a moving time of 3.5 is written and read back as 3.5, while a null moving time
        // is written as NaN and read back as null.
        dest.writeDouble(value.getMoving() != null ? value.getMoving() : Double.NaN);
        dest.writeDouble(value.getFlat() != null ? value.getFlat() : Double.NaN);
        dest.writeDouble(value.getDownHill() != null ? value.getDownHill() : Double.NaN);
        dest.writeDouble(value.getUpHill() != null ? value.getUpHill() : Double.NaN);
    }

    private DurationWrapper(Parcel in) {
        super(in);
    }

}
