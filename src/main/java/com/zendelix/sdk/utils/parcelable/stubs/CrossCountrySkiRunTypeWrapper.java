/*
 * Carries a CrossCountrySkiRunType across an Android Parcel as two ints, the ordinals of its Type
 * and then its OpenState. writeParcel emits them in that order and readParcel consumes them in the
 * same order, so both methods must change together. CREATOR rebuilds a wrapper from a parcel
 * through the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.CrossCountrySkiRunType;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class CrossCountrySkiRunTypeWrapper extends BaseParcelableWrapper<CrossCountrySkiRunType> {

    public static final Parcelable.Creator<CrossCountrySkiRunTypeWrapper> CREATOR = new Parcelable.Creator<CrossCountrySkiRunTypeWrapper>() {
        public CrossCountrySkiRunTypeWrapper createFromParcel(Parcel in) {
            return new CrossCountrySkiRunTypeWrapper(in);
        }

        public CrossCountrySkiRunTypeWrapper[] newArray(int size) {
            return new CrossCountrySkiRunTypeWrapper[size];
        }
    };

    public CrossCountrySkiRunTypeWrapper(CrossCountrySkiRunType value) {
        super(value);
    }

    @Override
    public CrossCountrySkiRunType readParcel(Parcel in) {
        // Ordinals are mapped back by indexing values(), so an int outside the enum's range throws
        // ArrayIndexOutOfBoundsException, and reordering the enum constants changes what a written
        // ordinal means.
        CrossCountrySkiRunType.Type type = CrossCountrySkiRunType.Type.values()[in.readInt()];
        OpenState openState = OpenState.values()[in.readInt()];
        return CrossCountrySkiRunType.builder()
                .type(type)
                .openState(openState)
                .build();
    }

    @Override
    public void writeParcel(CrossCountrySkiRunType value, Parcel dest, int flags) {
        dest.writeInt(value.getType().ordinal());
        dest.writeInt(value.getOpenState().ordinal());
    }

    private CrossCountrySkiRunTypeWrapper(Parcel in) {
        super(in);
    }

}
