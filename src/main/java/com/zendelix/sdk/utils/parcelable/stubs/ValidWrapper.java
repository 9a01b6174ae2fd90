/*
 * Moves a Valid object through an Android Parcel as three strings, createdAt, validFrom and
 * validTo, and rebuilds it with Valid.builder().
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Valid;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ValidWrapper extends BaseParcelableWrapper<Valid> {

    public static final Parcelable.Creator<ValidWrapper> CREATOR = new Parcelable.Creator<ValidWrapper>() {
        @Override
        public ValidWrapper createFromParcel(Parcel in) {
            return new ValidWrapper(in);
        }

        @Override
        public ValidWrapper[] newArray(int size) {
            return new ValidWrapper[size];
        }
    };

    public ValidWrapper(Valid original) {
        super(original);
    }

    private ValidWrapper(Parcel in) {
        super(in);
    }

    @Override
    public Valid readParcel(Parcel in) {
        // Reads the three strings in the order writeParcel writes them; swapping two lines on
        // either side silently exchanges the values, since all three are strings and nothing in
        // the parcel tells them apart.
        String createdAt = in.readString();
        String validFrom = in.readString();
        String validTo = in.readString();

        return Valid.builder()
                .createdAt(createdAt)
                .validFrom(validFrom)
                .validTo(validTo)
                .build();
    }

    @Override
    public void writeParcel(Valid subject, Parcel dest, int flags) {
        dest.writeString(subject.getCreatedAt());
        dest.writeString(subject.getValidFrom());
        dest.writeString(subject.getValidTo());
    }
}
