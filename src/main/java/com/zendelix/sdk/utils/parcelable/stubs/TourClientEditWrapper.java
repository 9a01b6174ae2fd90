/*
 * Parcels a TourClientEdit by handing its single transferred field, the metrics, to a
 * MetricsWrapper nested inside the parcel, and rebuilds the edit from the unwrapped metrics on
 * read.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class TourClientEditWrapper extends BaseParcelableWrapper<TourClientEdit> {

    /**
     * @param value the value to wrap
     */
    public TourClientEditWrapper(TourClientEdit value) {
        super(value);
    }

    @Override
    public void writeParcel(TourClientEdit value, Parcel dest, int flags) {
        dest.writeParcelable(new MetricsWrapper(value.getMetrics()), flags);
    }

    @Override
    public TourClientEdit readParcel(Parcel in) {
        // writeParcel always writes a MetricsWrapper instance, so this read returns a wrapper
        // whose value() goes to the builder; the class loader lets Parcel resolve the wrapper
        // class name that writeParcelable recorded.
        MetricsWrapper metrics = in.readParcelable(MetricsWrapper.class.getClassLoader());
        return TourClientEdit.builder()
                .metrics(metrics.value())
                .build();
    }

    public static final Parcelable.Creator<TourClientEditWrapper> CREATOR = new Parcelable.Creator<TourClientEditWrapper>() {
        @SuppressWarnings({"unused", "WeakerAccess"})
        public TourClientEditWrapper createFromParcel(Parcel in) {
            return new TourClientEditWrapper(in);
        }

        public TourClientEditWrapper[] newArray(int size) {
            return new TourClientEditWrapper[size];
        }
    };

    public TourClientEditWrapper(Parcel in) {
        super(in);
    }
}
