/*
 * Parcels a GeoRegion as two nested wrappers: the region itself through RelatedRegionWrapper, then
 * its bounding box through BoundingBoxWrapper. readParcel reads them in that order and rebuilds
 * the region by seeding GeoRegion.Builder with the unwrapped related region, then applying the
 * box.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Only meant to be used internally.
 *
 * @exclude
 */
public class GeoRegionWrapper extends BaseParcelableWrapper<GeoRegion> {

    public static final Parcelable.Creator<GeoRegionWrapper> CREATOR = new Parcelable.Creator<GeoRegionWrapper>() {
        @Override
        public GeoRegionWrapper createFromParcel(Parcel parcel) {
            return new GeoRegionWrapper(parcel);
        }

        @Override
        public GeoRegionWrapper[] newArray(int size) {
            return new GeoRegionWrapper[size];
        }
    };

    public GeoRegionWrapper(GeoRegion value) {
        super(value);
    }

    private GeoRegionWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    public GeoRegion readParcel(Parcel parcel) {
        RelatedRegionWrapper relatedRegionWrapper = parcel.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        BoundingBoxWrapper boundingBoxWrapper = parcel.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        return new GeoRegion.Builder(relatedRegionWrapper.value())
                .bbox(boundingBoxWrapper.value())
                .build();
    }

    @Override
    public void writeParcel(GeoRegion value, Parcel parcel, int flags) {
        // The whole GeoRegion is handed to RelatedRegionWrapper, so the round trip keeps only what
        // that wrapper writes plus the bounding box. Any further GeoRegion state would need its
        // own write here and a matching read in readParcel.
        RelatedRegionWrapper relatedRegionWrapper = new RelatedRegionWrapper(value);
        parcel.writeParcelable(relatedRegionWrapper, flags);
        BoundingBoxWrapper boundingBoxWrapper = new BoundingBoxWrapper(value.getBbox());
        parcel.writeParcelable(boundingBoxWrapper, flags);
    }

}
