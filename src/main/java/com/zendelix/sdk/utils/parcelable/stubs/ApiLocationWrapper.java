/*
 * Stores an ApiLocation as three doubles, latitude, longitude and altitude, in a Parcel and
 * rebuilds it through ApiLocation's builder. AccessibilityReportSnippetWrapper uses it for a
 * snippet's point. The Parcel constructor is private and reached only through CREATOR.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Internal class
 */
public class ApiLocationWrapper extends BaseParcelableWrapper<ApiLocation> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The ApiLocation
     * @see ApiLocationWrapper
     */
    public ApiLocationWrapper(ApiLocation wrapped) {
        super(wrapped);
    }

    /**
     * Constructor used by the CREATOR
     *
     * @param source The Parcel
     * @see ApiLocationWrapper
     */
    private ApiLocationWrapper(Parcel source) {
        super(source);
    }

    @Override
    public ApiLocation readParcel(Parcel source) {
        // Primitive doubles come back in write order; unlike MapLegendValueWrapper there is no
        // NaN-to-null step, so each coordinate is returned as whatever number was written.
        double tmpLatitude = source.readDouble();
        double tmpLongitude = source.readDouble();
        double tmpAltitude = source.readDouble();

        return ApiLocation.builder().latitude(tmpLatitude).longitude(tmpLongitude).altitude(tmpAltitude).build();
    }

    @Override
    public void writeParcel(ApiLocation source, Parcel dest, int flags) {
        // Three doubles are written in a fixed order, latitude, longitude, altitude, which
        // readParcel reads back position by position.
        dest.writeDouble(source.getLatitude());
        dest.writeDouble(source.getLongitude());
        dest.writeDouble(source.getAltitude());
    }

    /**
     * Make it parcelable
     */
    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors; only plain doubles are written.
        return 0;
    }

    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public static final Creator<ApiLocationWrapper> CREATOR = new Creator<ApiLocationWrapper>() {
        @Override
        public ApiLocationWrapper createFromParcel(Parcel in) {
            return new ApiLocationWrapper(in);
        }

        @Override
        public ApiLocationWrapper[] newArray(int size) {
            return new ApiLocationWrapper[size];
        }
    };
}
