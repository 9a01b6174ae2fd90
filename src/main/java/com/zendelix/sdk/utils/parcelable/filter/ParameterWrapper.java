/*
 * Encodes a filter Parameter into a Parcel as its type ordinal, name, value and invert flag, and
 * decodes it in the same order. ExtraFilterDataItemWrapper uses it for each element of its
 * parameter array.
 */
package com.zendelix.sdk.utils.parcelable.filter;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class ParameterWrapper extends BaseParcelableWrapper<Parameter> {

    public ParameterWrapper(Parameter value) {
        super(value);
    }

    private ParameterWrapper(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ParameterWrapper> CREATOR = new Parcelable.Creator<ParameterWrapper>() {
        @Override
        public ParameterWrapper createFromParcel(Parcel in) {
            return new ParameterWrapper(in);
        }

        @Override
        public ParameterWrapper[] newArray(int size) {
            return new ParameterWrapper[size];
        }
    };


    @Override
    public Parameter readParcel(Parcel parcel) {

        // The int indexes Parameter.Type.values() directly, so it must come from writeParcel with
        // the same enum order; for example, ordinal 0 restores the first declared type.
        Parameter.Type type = Parameter.Type.values()[parcel.readInt()];
        String name = parcel.readString();
        String value = parcel.readString();
        boolean isInvert = parcel.readByte() != 0;

        return Parameter.builder()
                .type(type)
                .name(name)
                .value(value)
                .isInvert(isInvert)
                .build();
    }

    @Override
    public void writeParcel(Parameter parameter, Parcel parcel, int flags) {
        // There is no -1 sentinel here, so the type must be non-null when writing.
        parcel.writeInt(parameter.getType().ordinal());
        parcel.writeString(parameter.getName());
        parcel.writeString(parameter.getValue());
        parcel.writeByte((byte) (parameter.isInvert() ? 1 : 0));
    }
}
