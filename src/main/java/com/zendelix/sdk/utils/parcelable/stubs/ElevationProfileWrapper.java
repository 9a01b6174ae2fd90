/*
 * Parcels an ElevationProfile by wrapping each of its modes in an ElevationProfileModeWrapper and
 * writing them as one typed array. readParcel rebuilds that array with the wrapper's CREATOR,
 * turns it into a list with ParcelableUtils.asList, and hands the list to the builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ElevationProfile;
import com.zendelix.sdk.objects.ooi.ElevationProfileMode;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ElevationProfileWrapper extends BaseParcelableWrapper<ElevationProfile> {

    public static final Parcelable.Creator<ElevationProfileWrapper> CREATOR = new Parcelable.Creator<ElevationProfileWrapper>() {
        public ElevationProfileWrapper createFromParcel(Parcel in) {
            return new ElevationProfileWrapper(in);
        }

        public ElevationProfileWrapper[] newArray(int size) {
            return new ElevationProfileWrapper[size];
        }
    };

    public ElevationProfileWrapper(ElevationProfile value) {
        super(value);
    }

    @Override
    public ElevationProfile readParcel(Parcel in) {
        // createTypedArray reads the length written by writeTypedArray, then creates each element
        // through the given CREATOR, so it must be the same wrapper type used when writing.
        List<ElevationProfileMode> modes = ParcelableUtils.asList(in.createTypedArray(ElevationProfileModeWrapper.CREATOR));
        return ElevationProfile.builder()
                .modes(modes)
                .build();
    }

    @Override
    public void writeParcel(ElevationProfile value, Parcel dest, int flags) {
        // Each mode is wrapped at the same index, so the parcel keeps the list order; an empty
        // list writes a zero-length array.
        ElevationProfileModeWrapper[] modes = new ElevationProfileModeWrapper[value.getModes().size()];
        for (int i = 0; i < modes.length; i++) {
            modes[i] = new ElevationProfileModeWrapper(value.getModes().get(i));
        }
        dest.writeTypedArray(modes, flags);
    }

    private ElevationProfileWrapper(Parcel in) {
        super(in);
    }

}
