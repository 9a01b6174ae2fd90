/*
 * Moves an OpenTimes across a Parcel. The weekday list and the special list each become a typed
 * array of wrappers, followed by the additional info string. Typed arrays store no class name for
 * each element, so readParcel names WeekdayWrapper.CREATOR and SpecialWrapper.CREATOR itself. The
 * two arrays must be read in the order they were written.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Special;
import com.zendelix.sdk.objects.ooi.Weekday;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.List;

/**
 * {@link Parcelable} for {@link OpenTimes}: weekdays and specials as typed arrays, then the additional info.
 */
class OpenTimesWrapper extends BaseParcelableWrapper<OpenTimes> {

    public OpenTimesWrapper(OpenTimes value) {
        super(value);
    }

    private OpenTimesWrapper(Parcel in) {
        super(in);
    }

    @Override
    public OpenTimes readParcel(Parcel in) {
        return OpenTimes.builder()
                .weekdays(ParcelableUtils.asList(in.createTypedArray(WeekdayWrapper.CREATOR)))
                .specials(ParcelableUtils.asList(in.createTypedArray(SpecialWrapper.CREATOR)))
                .additionalInfo(in.readString())
                .build();
    }

    @Override
    public void writeParcel(OpenTimes value, Parcel dest, int flags) {
        // A null list is written as a null array. An empty list is written as an array of length
        // zero, which reads back as an empty array rather than null.
        dest.writeTypedArray(wrap(value.getWeekdays()), flags);
        dest.writeTypedArray(wrapSpecials(value.getSpecials()), flags);
        dest.writeString(value.getAdditionalInfo());
    }

    /**
     * Builds one WeekdayWrapper per weekday at the same index, so the day order in the list is the
     * order in the parcel. For example, a three-day list gives a three-element array.
     */
    private static WeekdayWrapper[] wrap(List<Weekday> weekdays) {
        if (weekdays == null) {
            return null;
        }
        WeekdayWrapper[] result = new WeekdayWrapper[weekdays.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new WeekdayWrapper(weekdays.get(i));
        }
        return result;
    }

    private static SpecialWrapper[] wrapSpecials(List<Special> specials) {
        if (specials == null) {
            return null;
        }
        SpecialWrapper[] result = new SpecialWrapper[specials.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new SpecialWrapper(specials.get(i));
        }
        return result;
    }

    public static final Parcelable.Creator<OpenTimesWrapper> CREATOR = new Parcelable.Creator<OpenTimesWrapper>() {
        @Override
        public OpenTimesWrapper createFromParcel(Parcel in) {
            return new OpenTimesWrapper(in);
        }

        @Override
        public OpenTimesWrapper[] newArray(int size) {
            return new OpenTimesWrapper[size];
        }
    };
}
