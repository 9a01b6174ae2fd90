/*
 * Moves an AvalancheReportElevation through an Android Parcel as two ints, begin first and then
 * end. readParcel must read them in the same order that writeParcel writes them. A null bound
 * travels as Integer.MIN_VALUE and comes back as null. The Parcel constructor passes the parcel on
 * to the base class.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.avalanche.AvalancheReportElevation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class AvalancheReportElevationWrapper extends BaseParcelableWrapper<AvalancheReportElevation> {

    /**
     * Android uses this static CREATOR to rebuild the wrapper from a parcel, which it does through
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<AvalancheReportElevationWrapper> CREATOR = new Parcelable.Creator<AvalancheReportElevationWrapper>() {
        @Override
        public AvalancheReportElevationWrapper createFromParcel(Parcel source) {
            return new AvalancheReportElevationWrapper(source);
        }

        @Override
        public AvalancheReportElevationWrapper[] newArray(int size) {
            return new AvalancheReportElevationWrapper[size];
        }
    };

    public AvalancheReportElevationWrapper(AvalancheReportElevation avalancheReportElevation) {
        super(avalancheReportElevation);
    }

    @Override
    public AvalancheReportElevation readParcel(Parcel in) {
        // Begin is read before end, matching the order in writeParcel.
        int begin = in.readInt();
        int end = in.readInt();

        // Integer.MIN_VALUE is the null marker, so a stored elevation equal to Integer.MIN_VALUE
        // would also come back as null.
        return AvalancheReportElevation.builder()
                .begin(begin != Integer.MIN_VALUE ? begin : null)
                .end(end != Integer.MIN_VALUE ? end : null)
                .build();
    }

    @Override
    public void writeParcel(AvalancheReportElevation value, Parcel parcel, int flags) {
        // A null bound is written as Integer.MIN_VALUE. For example, begin 1500 and end null go
        // out as 1500 and then MIN_VALUE.
        parcel.writeInt(value.getBegin() != null ? value.getBegin() : Integer.MIN_VALUE);
        parcel.writeInt(value.getEnd() != null ? value.getEnd() : Integer.MIN_VALUE);
    }

    private AvalancheReportElevationWrapper(Parcel in) {
        super(in);
    }
}
