/*
 * Carries a Times through an Android Parcel as three strings (start time, end time and timezone)
 * and rebuilds it with the builder on read; CREATOR routes incoming Parcels to the private
 * constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Times;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * @suppress
 */
class TimesWrapper extends BaseParcelableWrapper<Times> {

    public static final Creator<TimesWrapper> CREATOR = new Creator<TimesWrapper>()
    {
        @Override
        public TimesWrapper createFromParcel(Parcel source)
        {
            return new TimesWrapper(source);
        }

        @Override
        public TimesWrapper[] newArray(int size)
        {
            return new TimesWrapper[size];
        }
    };

    public TimesWrapper(Times times)
    {
        super(times);
    }

    @Override
    public Times readParcel(Parcel in)
    {
        // Read order mirrors writeParcel; with three strings in a row, swapping two would misplace
        // values without any error.
        String startTime = in.readString();
        String endTime = in.readString();
        String timezone = in.readString();

        return Times.builder()
                .startTime(startTime)
                .endTime(endTime)
                .timezone(timezone)
                .build();
    }

    @Override
    public void writeParcel(Times value, Parcel dest, int flags)
    {
        // Each value is written exactly as its getter returns it, with the timezone kept as its
        // own separate string.
        dest.writeString(value.getStartTime());
        dest.writeString(value.getEndTime());
        dest.writeString(value.getTimezone());
    }

    private TimesWrapper(Parcel in)
    {
        super(in);
    }
}
