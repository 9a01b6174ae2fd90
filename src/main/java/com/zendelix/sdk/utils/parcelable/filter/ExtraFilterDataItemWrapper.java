/*
 * Carries an ExtraFilterDataItem across a Parcel as its parameter name followed by its parameters,
 * with ParameterWrapper encoding each parameter. writeParcel and readParcel must keep this
 * two-part order in step.
 */
package com.zendelix.sdk.utils.parcelable.filter;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.filter.ExtraFilterDataItem;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

public class ExtraFilterDataItemWrapper extends BaseParcelableWrapper<ExtraFilterDataItem> {

    public ExtraFilterDataItemWrapper(ExtraFilterDataItem value) {
        super(value);
    }

    /**
     * The constructor is private, so CREATOR is the only way to build an instance from a Parcel.
     */
    private ExtraFilterDataItemWrapper(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ExtraFilterDataItemWrapper> CREATOR = new Parcelable.Creator<ExtraFilterDataItemWrapper>() {
        @Override
        public ExtraFilterDataItemWrapper createFromParcel(Parcel in) {
            return new ExtraFilterDataItemWrapper(in);
        }

        @Override
        public ExtraFilterDataItemWrapper[] newArray(int size) {
            return new ExtraFilterDataItemWrapper[size];
        }
    };

    @Override
    public ExtraFilterDataItem readParcel(Parcel parcel) {
        String paramName = parcel.readString();
        // The typed array is rebuilt element by element through ParameterWrapper.CREATOR, so the
        // Parameter layout is defined solely by ParameterWrapper.
        List<Parameter> parameters = ParcelableUtils.asList(parcel.createTypedArray(ParameterWrapper.CREATOR));
        return ExtraFilterDataItem.builder()
            .paramName(paramName)
            .parameters(parameters)
            .build();
    }

    @Override
    public void writeParcel(ExtraFilterDataItem extraFilterDataItem, Parcel parcel, int flags) {
        parcel.writeString(extraFilterDataItem.getParamName());
        // The list is copied into a wrapper array because writeTypedArray takes an array of
        // Parcelables; an empty list writes a zero-length array and reads back as an empty one.
        ParameterWrapper[] parameterWrapper = new ParameterWrapper[extraFilterDataItem.getParameters().size()];
        for (int i = 0; i < parameterWrapper.length; i++) {
            parameterWrapper[i] = new ParameterWrapper(extraFilterDataItem.getParameters().get(i));
        }
        parcel.writeTypedArray(parameterWrapper, flags);
    }
}
