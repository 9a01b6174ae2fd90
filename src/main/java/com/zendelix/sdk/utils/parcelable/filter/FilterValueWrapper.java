/*
 * Serializes a FilterValue into a Parcel as three strings (value, title, help key), the restricted
 * member level as an int, and three flags as single bytes. It then reads the same seven slots back
 * in the same order and rebuilds the value through the builder.
 */
package com.zendelix.sdk.utils.parcelable.filter;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class FilterValueWrapper extends BaseParcelableWrapper<FilterValue> {
    public FilterValueWrapper(FilterValue value) {
        super(value);
    }

    private FilterValueWrapper(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FilterValueWrapper> CREATOR = new Parcelable.Creator<FilterValueWrapper>() {
        @Override
        public FilterValueWrapper createFromParcel(Parcel in) {
            return new FilterValueWrapper(in);
        }

        @Override
        public FilterValueWrapper[] newArray(int size) {
            return new FilterValueWrapper[size];
        }
    };

    @Override
    public FilterValue readParcel(Parcel parcel) {

        String value = parcel.readString();
        String title = parcel.readString();
        String helpKey = parcel.readString();
        int restrictedMemberLevel = parcel.readInt();
        // The code writes 1 for true and 0 for false, and reading treats any nonzero byte as true.
        // The three flag reads must stay in the invert, default, with-location order that
        // writeParcel uses.
        boolean isInvert = (parcel.readByte() != 0);
        boolean isDefault = (parcel.readByte() != 0);
        boolean isWithLocation = (parcel.readByte() != 0);

        return FilterValue.builder()
                .value(value)
                .title(title)
                .helpKey(helpKey)
                .restrictedMemberLevel(restrictedMemberLevel)
                .isInvert(isInvert)
                .isDefault(isDefault)
                .isWithLocation(isWithLocation)
                .build();
    }

    @Override
    public void writeParcel(FilterValue filterValue, Parcel parcel, int flags) {
        parcel.writeString(filterValue.getValue());
        parcel.writeString(filterValue.getTitle());
        parcel.writeString(filterValue.getHelpKey());
        // The level is written without a sentinel, so any int value, including zero and negatives,
        // round-trips unchanged.
        parcel.writeInt(filterValue.getRestrictedMemberLevel());
        parcel.writeByte((byte) (filterValue.isInvert() ? 1 : 0));
        parcel.writeByte((byte) (filterValue.isDefault() ? 1 : 0));
        parcel.writeByte((byte) (filterValue.isWithLocation() ? 1 : 0));
    }
}
