/*
 * Converts an Elevation to and from an Android Parcel. writeParcel stores the four integer
 * metrics, the image id and a nested ElevationProfileWrapper in a fixed order, and readParcel
 * reads that same sequence back to rebuild the object through Elevation's builder. The CREATOR
 * sends parcel-based construction to the private constructor, which passes the parcel on to the
 * base wrapper.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Only meant to be used internally.
 *
 * @exclude
 */
class ElevationWrapper extends BaseParcelableWrapper<Elevation> {

    public static final Parcelable.Creator<ElevationWrapper> CREATOR = new Parcelable.Creator<ElevationWrapper>() {
        @Override
        public ElevationWrapper createFromParcel(Parcel parcel) {
            return new ElevationWrapper(parcel);
        }

        @Override
        public ElevationWrapper[] newArray(int size) {
            return new ElevationWrapper[size];
        }
    };

    public ElevationWrapper(Elevation value) {
        super(value);
    }

    private ElevationWrapper(Parcel parcel) {
        super(parcel);
    }

    /**
     * Reads must follow the exact write order: ascent, descent, min altitude, max altitude, image
     * id, then the profile. Swapping two int reads would not fail; it would quietly put one value
     * into the other's field.
     */
    @Override
    public Elevation readParcel(Parcel parcel) {
        int ascent = parcel.readInt();
        int descent = parcel.readInt();
        int minAltitude = parcel.readInt();
        int maxAltitude = parcel.readInt();
        String imageId = parcel.readString();
        ElevationProfileWrapper elevationProfileWrapper = parcel.readParcelable(ElevationProfileWrapper.class.getClassLoader());
        return Elevation.builder()
                .ascent(ascent)
                .descent(descent)
                .minAltitude(minAltitude)
                .maxAltitude(maxAltitude)
                .imageId(imageId)
                .elevationProfile(elevationProfileWrapper.value())
                .build();
    }

    @Override
    public void writeParcel(Elevation value, Parcel parcel, int flags) {
        parcel.writeInt(value.getAscent());
        parcel.writeInt(value.getDescent());
        parcel.writeInt(value.getMinAltitude());
        parcel.writeInt(value.getMaxAltitude());
        parcel.writeString(value.getImageId());
        // The profile is nested as a wrapper Parcelable rather than written field by field, so
        // readParcel must recreate it with ElevationProfileWrapper's class loader.
        ElevationProfileWrapper elevationProfileWrapper = new ElevationProfileWrapper(value.getElevationProfile());
        parcel.writeParcelable(elevationProfileWrapper, flags);
    }

}
