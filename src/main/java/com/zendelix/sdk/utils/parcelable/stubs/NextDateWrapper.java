/*
 * Carries a NextDate through a Parcel as two strings, text then date, and rebuilds it with
 * NextDate's builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class NextDateWrapper extends BaseParcelableWrapper<NextDate> {

    /**
     * Android recreates wrappers through CREATOR, which calls the private Parcel constructor.
     */
    public static final Parcelable.Creator<NextDateWrapper> CREATOR = new Parcelable.Creator<NextDateWrapper>() {
        public NextDateWrapper createFromParcel(Parcel in) {
            return new NextDateWrapper(in);
        }

        public NextDateWrapper[] newArray(int size) {
            return new NextDateWrapper[size];
        }
    };

    public NextDateWrapper(NextDate nextDate) {
        super(nextDate);
    }

    private NextDateWrapper(Parcel source) {
        super(source);
    }

    /**
     * Reads text before date, the order writeParcel writes them; the date stays a plain String and
     * is not parsed.
     */
    @Override
    public NextDate readParcel(Parcel source) {
        String text = source.readString();
        String date = source.readString();

        NextDate.Builder builder = NextDate.builder()
                .text(text)
                .date(date);

        return builder.build();
    }

    @Override
    public void writeParcel(NextDate nextDate, Parcel destination, int flags) {
        // Write order must stay text, then date, to match readParcel.
        destination.writeString(nextDate.getText());
        destination.writeString(nextDate.getDate());
    }

}
