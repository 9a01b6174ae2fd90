/*
 * Writes a Brand's name and then its id as two strings, and reads them back in that order into a
 * new Brand built with the builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Brand;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class BrandWrapper extends BaseParcelableWrapper<Brand> {

    /**
     * Android uses this CREATOR to rebuild the wrapper, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<BrandWrapper> CREATOR = new Parcelable.Creator<BrandWrapper>() {
        @Override
        public BrandWrapper createFromParcel(Parcel source) {
            return new BrandWrapper(source);
        }

        @Override
        public BrandWrapper[] newArray(int size) {
            return new BrandWrapper[size];
        }
    };

    public BrandWrapper(Brand brand) {
        super(brand);
    }

    @Override
    public Brand readParcel(Parcel in) {
        // Name is read before id because writeParcel writes them in that order. Reordering only
        // one side would swap the two values.
        String name = in.readString();
        String id = in.readString();

        return Brand.builder()
                .name(name)
                .id(id)
                .build();
    }

    @Override
    public void writeParcel(Brand value, Parcel parcel, int flags) {
        parcel.writeString(value.getName());
        parcel.writeString(value.getId());
    }

    private BrandWrapper(Parcel in) {
        super(in);
    }
}
