/*
 * Carries a Time through an Android Parcel as two strings, from then to, and rebuilds it with the
 * builder on read; CREATOR routes incoming Parcels to the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Time;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * @suppress
 */
class TimeWrapper extends BaseParcelableWrapper<Time> {

    public static final Creator<TimeWrapper> CREATOR = new Creator<TimeWrapper>()
    {
        @Override
        public TimeWrapper createFromParcel(Parcel source)
        {
            return new TimeWrapper(source);
        }

        @Override
        public TimeWrapper[] newArray(int size)
        {
            return new TimeWrapper[size];
        }
    };

    public TimeWrapper(Time time)
    {
        super(time);
    }

    @Override
    public Time readParcel(Parcel in)
    {
        // from must be read before to in order to mirror writeParcel; either may be null and reads
        // back as null.
        String from = in.readString();
        String to = in.readString();

        return Time.builder()
                .from(from)
                .to(to)
                .build();
    }

    @Override
    public void writeParcel(Time value, Parcel dest, int flags)
    {
        dest.writeString(value.getFrom());
        dest.writeString(value.getTo());
    }

    private TimeWrapper(Parcel in)
    {
        super(in);
    }
}
