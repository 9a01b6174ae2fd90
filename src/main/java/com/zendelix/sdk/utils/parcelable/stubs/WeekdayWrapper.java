/*
 * Moves a Weekday through an Android Parcel as its title, an open flag stored as one byte, its
 * formatted text and then its time slots as a typed array of TimeWrapper, rebuilding it with
 * Weekday.builder() in the same order.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Time;
import com.zendelix.sdk.objects.ooi.Weekday;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class WeekdayWrapper extends BaseParcelableWrapper<Weekday> {

    public static final Parcelable.Creator<WeekdayWrapper> CREATOR = new Parcelable.Creator<WeekdayWrapper>() {
        @Override
        public WeekdayWrapper createFromParcel(Parcel in) {
            return new WeekdayWrapper(in);
        }

        @Override
        public WeekdayWrapper[] newArray(int size) {
            return new WeekdayWrapper[size];
        }
    };

    public WeekdayWrapper(Weekday original) {
        super(original);
    }

    private WeekdayWrapper(Parcel in) {
        super(in);
    }

    @Override
    public Weekday readParcel(Parcel in) {
        String title = in.readString();
        // writeParcel stores 1 for open and 0 for closed; any nonzero byte reads as open.
        boolean isOpen = (in.readByte() != 0);
        String formattedText = in.readString();
        // Time slots come back through TimeWrapper.CREATOR; a day with no slots round-trips as an
        // empty array.
        List<Time> times = ParcelableUtils.asList(in.createTypedArray(TimeWrapper.CREATOR));

        return Weekday.builder()
                .title(title)
                .isOpen(isOpen)
                .formattedText(formattedText)
                .times(times)
                .build();
    }

    @Override
    public void writeParcel(Weekday subject, Parcel dest, int flags) {
        dest.writeString(subject.getTitle());
        dest.writeByte((byte) (subject.isOpen() ? 1 : 0));
        dest.writeString(subject.getFormattedText());

        // getTimes() must be non-null since its size sets the array length; each Time is wrapped
        // so writeTypedArray can write the length followed by each element.
        TimeWrapper[] times = new TimeWrapper[subject.getTimes().size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = new TimeWrapper(subject.getTimes().get(i));
        }
        dest.writeTypedArray(times, flags);
    }
}
