/*
 * Round-trips a Tendency through an Android Parcel as two strings, icon then text, and rebuilds it
 * with the builder on read; CREATOR sends incoming Parcels to the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Tendency;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * @suppress
 */
class TendencyWrapper extends BaseParcelableWrapper<Tendency> {

    public static final Creator<TendencyWrapper> CREATOR = new Creator<TendencyWrapper>()
    {
        @Override
        public TendencyWrapper createFromParcel(Parcel source)
        {
            return new TendencyWrapper(source);
        }

        @Override
        public TendencyWrapper[] newArray(int size)
        {
            return new TendencyWrapper[size];
        }
    };

    public TendencyWrapper(Tendency tendency)
    {
        super(tendency);
    }

    @Override
    public Tendency readParcel(Parcel in)
    {
        // Reads mirror the write order, icon before text; because both are strings, swapping
        // either side would silently swap the two values.
        String icon = in.readString();
        String text = in.readString();

        return Tendency.builder()
                .icon(icon)
                .text(text)
                .build();
    }

    @Override
    public void writeParcel(Tendency value, Parcel dest, int flags)
    {
        dest.writeString(value.getIcon());
        dest.writeString(value.getText());
    }

    private TendencyWrapper(Parcel in)
    {
        super(in);
    }
}
