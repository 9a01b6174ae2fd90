/*
 * Moves a TourPathSummary through an Android Parcel as ten doubles followed by two longs, in a
 * fixed order that readParcel mirrors before calling the builder. The first five measurements are
 * written without a null check, while the optional ones use sentinel values that readParcel turns
 * back into null.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.geojson.edit.TourPathSummary;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

@SuppressWarnings("WeakerAccess")
public class TourPathSummaryWrapper extends BaseParcelableWrapper<TourPathSummary> {

    /**
     * @param value the value to wrap
     */
    public TourPathSummaryWrapper(TourPathSummary value) {
        super(value);
    }

    // Absent optional values are written as Double.NaN / Long.MIN_VALUE
    @Override
    public void writeParcel(TourPathSummary value, Parcel dest, int flags) {
        // These five are written as they are, with no marker for absence, and readParcel passes
        // them straight to the builder as primitives.
        dest.writeDouble(value.getAscent());
        dest.writeDouble(value.getDescent());
        dest.writeDouble(value.getLength());
        dest.writeDouble(value.getTrackDistance());
        dest.writeDouble(value.getDuration());
        // Example: a null minAltitude goes out as NaN, while a minAltitude of 412.5 goes out
        // unchanged.
        dest.writeDouble(value.getMinAltitude() != null ? value.getMinAltitude() : Double.NaN);
        dest.writeDouble(value.getMaxAltitude() != null ? value.getMaxAltitude() : Double.NaN);
        dest.writeDouble(value.getMaxSpeed() != null ? value.getMaxSpeed() : Double.NaN);
        dest.writeDouble(value.getAverageSpeed() != null ? value().getAverageSpeed() : Double.NaN);
        dest.writeDouble(value.getMovingTime() != null ? value().getMovingTime() : Double.NaN);
        // Long has no NaN, so Long.MIN_VALUE serves as the marker for the two cut times.
        dest.writeLong(value.getCutStartTime() != null ? value.getCutStartTime() : Long.MIN_VALUE);
        dest.writeLong(value.getCutEndTime() != null ? value.getCutEndTime() : Long.MIN_VALUE);
    }

    @Override
    public TourPathSummary readParcel(Parcel in) {
        double ascent = in.readDouble();
        double descent = in.readDouble();
        double length = in.readDouble();
        double trackDistance = in.readDouble();
        double duration = in.readDouble();
        // Each optional double is read as a primitive and mapped back: NaN becomes null and
        // anything else is boxed, so 412.5 returns as 412.5. A stored value that was itself NaN
        // also comes back as null, because both cases share one encoding.
        double minAltitudeDouble = in.readDouble();
        Double minAltitude = (Double.isNaN(minAltitudeDouble)) ? null : minAltitudeDouble;
        double maxAltitudeDouble = in.readDouble();
        Double maxAltitude = (Double.isNaN(maxAltitudeDouble)) ? null : maxAltitudeDouble;
        double maxSpeedDouble = in.readDouble();
        Double maxSpeed = (Double.isNaN(maxSpeedDouble)) ? null : maxSpeedDouble;
        double averageSpeedDouble = in.readDouble();
        Double averageSpeed = (Double.isNaN(averageSpeedDouble)) ? null : averageSpeedDouble;
        double movingTimeDouble = in.readDouble();
        Double movingTime = (Double.isNaN(movingTimeDouble)) ? null : movingTimeDouble;
        long cutStartTimeLong = in.readLong();
        // A cut time of exactly Long.MIN_VALUE likewise reads back as null, and any other value,
        // such as 1200, is kept.
        Long cutStartTime = (cutStartTimeLong == Long.MIN_VALUE) ? null : cutStartTimeLong;
        long cutEndTimeLong = in.readLong();
        Long cutEndTime = (cutEndTimeLong == Long.MIN_VALUE) ? null : cutEndTimeLong;
        return TourPathSummary.builder()
                .ascent(ascent)
                .descent(descent)
                .length(length)
                .trackDistance(trackDistance)
                .duration(duration)
                .minAltitude(minAltitude)
                .maxAltitude(maxAltitude)
                .maxSpeed(maxSpeed)
                .averageSpeed(averageSpeed)
                .movingTime(movingTime)
                .cutStartTime(cutStartTime)
                .cutEndTime(cutEndTime)
                .build();
    }

    /**
     * Android finds this public static CREATOR by name when a parcel holding this wrapper is read,
     * and calls it to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<TourPathSummaryWrapper> CREATOR = new Parcelable.Creator<TourPathSummaryWrapper>() {
        @SuppressWarnings({"unused", "WeakerAccess"})
        public TourPathSummaryWrapper createFromParcel(Parcel in) {
            return new TourPathSummaryWrapper(in);
        }

        public TourPathSummaryWrapper[] newArray(int size) {
            return new TourPathSummaryWrapper[size];
        }
    };

    public TourPathSummaryWrapper(Parcel in) {
        super(in);
    }
}
