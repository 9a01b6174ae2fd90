/*
 * Stores a Subscription in a Parcel and restores it in one fixed order: eight strings, two enum
 * ordinals, a PriceInfoWrapper, three strings, two boolean flags as bytes, and three more strings.
 * Each enum is stored as its ordinal, with -1 standing for null. readParcel turns any ordinal
 * outside the enum's range back into null instead of failing.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Subscription;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SubscriptionWrapper extends BaseParcelableWrapper<Subscription> {

    /**
     * createFromParcel rebuilds a wrapper through the private Parcel constructor, and newArray
     * allocates wrapper arrays.
     */
    public static final Parcelable.Creator<SubscriptionWrapper> CREATOR = new Parcelable.Creator<SubscriptionWrapper>() {
        @Override
        public SubscriptionWrapper createFromParcel(Parcel source) {
            return new SubscriptionWrapper(source);
        }

        @Override
        public SubscriptionWrapper[] newArray(int size) {
            return new SubscriptionWrapper[size];
        }
    };

    /**
     * Constructor for creating an instance to be put into a {@link android.os.Parcel}
     * ready for serialization.
     *
     * @param valueToWrap The object to be wrapped. Usually of a type that cannot itself
     *                    be {@link Parcelable}.
     */
    public SubscriptionWrapper(Subscription valueToWrap) {
        super(valueToWrap);
    }

    /**
     * Constructor for creating an instance reading its value from a {@link android.os.Parcel}.
     * See {@link #writeParcel} for writing values to the parcel.
     *
     * @param source The parcel that contains the value previously written by {@link #writeParcel}.
     */
    private SubscriptionWrapper(Parcel source) {
        super(source);
    }

    @Override
    public Subscription readParcel(Parcel source) {
        // Reads mirror writeParcel field for field. Any of these strings may be null, because
        // writeString accepts null and readString returns it.
        String orderId = source.readString();
        String payedContentId = source.readString();
        String payedContentTitle = source.readString();
        String paymentDate = source.readString();
        String nextBillingDate = source.readString();
        String foreignKey = source.readString();
        String buyPlace = source.readString();
        String buyPlaceDisplayName = source.readString();
        Subscription.Platform platform;
        // platformInt is an index into Platform.values(). The range check maps -1, which is
        // written for null, and any out-of-range number to null. For example, with three
        // constants, 1 selects values()[1], while -1 or 3 give null.
        int platformInt = source.readInt();
        if (platformInt >= 0 && platformInt < Subscription.Platform.values().length) {
            platform = Subscription.Platform.values()[platformInt];
        } else {
            platform = null;
        }
        Subscription.Status status;
        // Status uses the same ordinal scheme and range check as platform.
        int statusInt = source.readInt();
        if (statusInt >= 0 && statusInt < Subscription.Status.values().length) {
            status = Subscription.Status.values()[statusInt];
        } else {
            status = null;
        }
        PriceInfoWrapper priceInfoWrapper = source.readParcelable(PriceInfoWrapper.class.getClassLoader());
        String id = source.readString();
        String cancelledAt = source.readString();
        String lastBilledAt = source.readString();
        // Each flag is read from one byte, and any nonzero byte counts as true; writeParcel only
        // ever writes 1 or 0.
        boolean isInTrial = source.readByte() != 0;
        boolean hadTrial = source.readByte() != 0;
        String createdAt = source.readString();
        String expiresAt = source.readString();
        String productId = source.readString();

        return Subscription.builder()
                .orderId(orderId)
                .payedContentId(payedContentId)
                .payedContentTitle(payedContentTitle)
                .paymentDate(paymentDate)
                .nextBillingDate(nextBillingDate)
                .foreignKey(foreignKey)
                .buyPlace(buyPlace)
                .buyPlaceDisplayName(buyPlaceDisplayName)
                .platform(platform)
                .status(status)
                .priceInfo(priceInfoWrapper.value())
                .id(id)
                .cancelledAt(cancelledAt)
                .lastBilledAt(lastBilledAt)
                .isInTrial(isInTrial)
                .hadTrial(hadTrial)
                .createdAt(createdAt)
                .expiresAt(expiresAt)
                .productId(productId)
                .build();
    }

    @Override
    public void writeParcel(Subscription value, Parcel dest, int flags) {
        dest.writeString(value.getOrderId());
        dest.writeString(value.getPayedContentId());
        dest.writeString(value.getPayedContentTitle());
        dest.writeString(value.getPaymentDate());
        dest.writeString(value.getNextBillingDate());
        dest.writeString(value.getForeignKey());
        dest.writeString(value.getBuyPlace());
        dest.writeString(value.getBuyPlaceDisplayName());
        // Ordinals follow the declaration order of the enum constants, so writer and reader must
        // share the same enum definitions. Reordering the constants changes which one a stored
        // number selects.
        dest.writeInt(value.getPlatform() != null ? value.getPlatform().ordinal() : -1);
        dest.writeInt(value.getStatus() != null ? value.getStatus().ordinal() : -1);
        dest.writeParcelable(new PriceInfoWrapper(value.getPriceInfo()), flags);
        dest.writeString(value.getId());
        dest.writeString(value.getCancelledAt());
        dest.writeString(value.getLastBilledAt());
        // true is written as 1 and false as 0, matching the nonzero check in readParcel.
        dest.writeByte((byte) (value.getIsInTrial() ? 1 : 0));
        dest.writeByte((byte) (value.getHadTrial() ? 1 : 0));
        dest.writeString(value.getCreatedAt());
        dest.writeString(value.getExpiresAt());
        dest.writeString(value.getProductId());
    }

    /**
     * Zero tells Android that no file descriptors are among the written contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
