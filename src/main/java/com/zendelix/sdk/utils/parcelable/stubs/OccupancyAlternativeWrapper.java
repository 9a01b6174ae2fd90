/*
 * Sends an OccupancyAlternative through a Parcel as three strings, route id, explanation and hint,
 * and rebuilds it with the class's builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.occupancy.OccupancyAlternative;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class OccupancyAlternativeWrapper extends BaseParcelableWrapper<OccupancyAlternative> {

    public static final Creator<OccupancyAlternativeWrapper> CREATOR = new Creator<OccupancyAlternativeWrapper>() {
        public OccupancyAlternativeWrapper createFromParcel(Parcel in) {
            return new OccupancyAlternativeWrapper(in);
        }

        public OccupancyAlternativeWrapper[] newArray(int size) {
            return new OccupancyAlternativeWrapper[size];
        }
    };

    public OccupancyAlternativeWrapper(OccupancyAlternative occupancyAlternative) {
        super(occupancyAlternative);
    }

    public OccupancyAlternativeWrapper(Parcel source) {
        super(source);
    }

    /**
     * The third string is the value written from getHint() and is passed to the builder as
     * explanationHint; the three reads must stay in the same order as the writes in writeParcel.
     */
    @Override
    public OccupancyAlternative readParcel(Parcel source) {
        final String routeId = source.readString();
        final String explanation = source.readString();
        final String explanationHint = source.readString();

        return OccupancyAlternative.builder()
                .routeId(routeId)
                .explanation(explanation)
                .explanationHint(explanationHint)
                .build();
    }

    @Override
    public void writeParcel(OccupancyAlternative occupancyAlternative, Parcel dest, int flags) {
        // Parcel.writeString accepts null, and readString then returns null, so absent strings
        // survive the round trip.
        dest.writeString(occupancyAlternative.getRouteId());
        dest.writeString(occupancyAlternative.getExplanation());
        dest.writeString(occupancyAlternative.getHint());
    }

}
