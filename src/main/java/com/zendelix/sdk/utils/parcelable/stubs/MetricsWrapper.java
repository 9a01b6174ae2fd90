/*
 * Moves a Metrics across a Parcel as six nested wrappers followed by one int. Each metric is
 * wrapped in its own wrapper and written with writeParcelable, and readParcel takes them back in
 * the same order and unwraps each one with value().
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * {@link Parcelable} for {@link Metrics}: each metric through its own wrapper, then the length.
 */
class MetricsWrapper extends BaseParcelableWrapper<Metrics> {

    public MetricsWrapper(Metrics value) {
        super(value);
    }

    private MetricsWrapper(Parcel in) {
        super(in);
    }

    @Override
    public Metrics readParcel(Parcel in) {
        ClassLoader loader = MetricsWrapper.class.getClassLoader();
        // All reads happen inside the builder chain, which Java evaluates left to right, so the
        // order of the builder calls is the read order. Moving one call would hand a metric's
        // bytes to the wrong wrapper.
        return Metrics.builder()
                .duration(in.<DurationWrapper>readParcelable(loader).value())
                .elevation(in.<ElevationWrapper>readParcelable(loader).value())
                .distance(in.<DistanceWrapper>readParcelable(loader).value())
                .speed(in.<SpeedWrapper>readParcelable(loader).value())
                .heartrate(in.<HeartrateWrapper>readParcelable(loader).value())
                .steps(in.<StepsWrapper>readParcelable(loader).value())
                .length(in.readInt())
                .build();
    }

    @Override
    public void writeParcel(Metrics value, Parcel dest, int flags) {
        dest.writeParcelable(new DurationWrapper(value.getDuration()), flags);
        dest.writeParcelable(new ElevationWrapper(value.getElevation()), flags);
        dest.writeParcelable(new DistanceWrapper(value.getDistance()), flags);
        dest.writeParcelable(new SpeedWrapper(value.getSpeed()), flags);
        dest.writeParcelable(new HeartrateWrapper(value.getHeartrate()), flags);
        dest.writeParcelable(new StepsWrapper(value.getSteps()), flags);
        // The length is the last value written, so it must stay the last builder call in
        // readParcel.
        dest.writeInt(value.getLength());
    }

    public static final Parcelable.Creator<MetricsWrapper> CREATOR = new Parcelable.Creator<MetricsWrapper>() {
        @Override
        public MetricsWrapper createFromParcel(Parcel in) {
            return new MetricsWrapper(in);
        }

        @Override
        public MetricsWrapper[] newArray(int size) {
            return new MetricsWrapper[size];
        }
    };
}
