/*
 * Carries a BoundingBox through a Parcel as two nested ApiLocationWrapper objects, the south-west
 * corner first and then the north-east corner. readParcel reads them back in the same order.
 * Changing the order on only one side would swap the corners. The Parcel constructor passes the
 * parcel on to the base class.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class BoundingBoxWrapper extends BaseParcelableWrapper<BoundingBox> {

    /**
     * Android uses this CREATOR to rebuild the wrapper, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<BoundingBoxWrapper> CREATOR = new Parcelable.Creator<BoundingBoxWrapper>() {
        @Override
        public BoundingBoxWrapper createFromParcel(Parcel source) {
            return new BoundingBoxWrapper(source);
        }

        @Override
        public BoundingBoxWrapper[] newArray(int size) {
            return new BoundingBoxWrapper[size];
        }
    };

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public BoundingBoxWrapper(BoundingBox boundingBox) {
        super(boundingBox);
    }

    @Override
    public BoundingBox readParcel(Parcel in) {
        // The first corner read is south-west, matching the order in writeParcel.
        ApiLocationWrapper southWest = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        ApiLocationWrapper northEast = in.readParcelable(ApiLocationWrapper.class.getClassLoader());

        return BoundingBox.builder()
                .southWest(southWest.value())
                .northEast(northEast.value())
                .build();
    }

    @Override
    public void writeParcel(BoundingBox value, Parcel parcel, int flags) {
        // Each corner is boxed in a fresh ApiLocationWrapper, so readParcel always gets an object
        // to call value() on.
        parcel.writeParcelable(new ApiLocationWrapper(value.getSouthWest()), flags);
        parcel.writeParcelable(new ApiLocationWrapper(value.getNorthEast()), flags);
    }

    private BoundingBoxWrapper(Parcel in) {
        super(in);
    }
}
