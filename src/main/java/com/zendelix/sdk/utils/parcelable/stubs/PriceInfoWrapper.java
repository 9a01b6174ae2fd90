/*
 * Parcels a PriceInfo as an int price, four strings and a byte flag, and rebuilds it through the
 * builder in the same order. Because an int cannot hold null, a missing price is written as -1 and
 * mapped back to null on read.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class PriceInfoWrapper extends BaseParcelableWrapper<PriceInfo> {

    public PriceInfoWrapper(@NonNull PriceInfo object) {
        super(object);
    }

    @NonNull
    @Override
    public PriceInfo readParcel(@NonNull Parcel parcel) {
        // readInt yields a plain int, so the -1 marker written for a null price is turned back
        // into null; for example, null is written as -1 and read back as null, while 1200
        // round-trips as 1200.
        Integer price = parcel.readInt();
        if (price == -1) {
            price = null;
        }
        String currency = parcel.readString();
        String priceText = parcel.readString();
        String priceId = parcel.readString();
        String name = parcel.readString();
        // Any nonzero byte reads as true; writeParcel only writes 1 or 0.
        boolean userAccess = parcel.readByte() != 0;

        return PriceInfo.builder()
                .price(price)
                .currency(currency)
                .priceText(priceText)
                .priceId(priceId)
                .name(name)
                .userAccess(userAccess)
                .build();
    }

    @Override
    public void writeParcel(@NonNull PriceInfo priceInfo, @NonNull Parcel parcel, int flags) {
        // A null price is written as -1 because writeInt needs a primitive value.
        parcel.writeInt(priceInfo.getPrice() != null ? priceInfo.getPrice() : -1);
        parcel.writeString(priceInfo.getCurrency());
        parcel.writeString(priceInfo.getPriceText());
        parcel.writeString(priceInfo.getPriceId());
        parcel.writeString(priceInfo.getName());
        parcel.writeByte((byte) (priceInfo.isUserAccess() ? 1 : 0));
    }

    /**
     * Public static CREATOR required for Android to recreate the wrapper from a parcel.
     */
    public static final Parcelable.Creator<PriceInfoWrapper> CREATOR = new Parcelable.Creator<PriceInfoWrapper>() {
        @Override
        public PriceInfoWrapper createFromParcel(@NonNull Parcel in) {
            return new PriceInfoWrapper(in);
        }

        @Override
        public PriceInfoWrapper[] newArray(int size) {
            return new PriceInfoWrapper[size];
        }
    };

    private PriceInfoWrapper(@NonNull Parcel in) {
        super(in);
    }

}
