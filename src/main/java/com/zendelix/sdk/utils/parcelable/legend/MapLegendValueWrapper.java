/*
 * Serializes a MapLegendValue (color, optional min and max, title, tick flag) to a Parcel and
 * back; MapLegendBlockWrapper stores its values as a typed array of these wrappers. Nullable
 * bounds are encoded as NaN doubles and the boolean as an int, and readParcel reverses both
 * encodings in the same field order.
 */
package com.zendelix.sdk.utils.parcelable.legend;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.MapLegendValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Internal class
 */
public class MapLegendValueWrapper extends BaseParcelableWrapper<MapLegendValue> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The MapLegendValue
     * @see MapLegendValueWrapper
     */
    public MapLegendValueWrapper(MapLegendValue wrapped) {
        super(wrapped);
    }

    /**
     * Constructor for subclasses
     *
     * @param source The Parcel
     * @see MapLegendValueWrapper
     */
    public MapLegendValueWrapper(Parcel source) {
        super(source);
    }

    @Override
    public MapLegendValue readParcel(Parcel source) {
        String tmpColor = source.readString();
        // NaN marks an absent bound and is turned back into null; for example min null and max
        // 10.0 are written as NaN and 10.0 and read back as null and 10.0, while a bound that
        // really was NaN also returns as null.
        Double tmpMin = source.readDouble();
        if (Double.isNaN(tmpMin)) {
            tmpMin = null;
        }
        Double tmpMax = source.readDouble();
        if (Double.isNaN(tmpMax)) {
            tmpMax = null;
        }
        String tmpTitle = source.readString();
        // Only the int 1 reads as true; 0 or any other int reads as false.
        boolean tmpTick = (source.readInt() == 1);

        return MapLegendValue.builder()
                .color(tmpColor)
                .min(tmpMin)
                .max(tmpMax)
                .title(tmpTitle)
                .tick(tmpTick)
                .build();
    }

    @Override
    public void writeParcel(MapLegendValue source, Parcel dest, int flags) {
        dest.writeString(source.getColor());
        // writeDouble has no null marker, so a null min or max is written as NaN and readParcel
        // maps it back.
        dest.writeDouble((source.getMin() == null) ? Double.NaN : source.getMin());
        dest.writeDouble((source.getMax() == null) ? Double.NaN : source.getMax());
        dest.writeString(source.getTitle());
        dest.writeInt(source.isTick() ? 1 : 0);
    }

    /**
     * Make it parcelable
     */
    public static final Parcelable.Creator<MapLegendValueWrapper> CREATOR = new Parcelable.Creator<MapLegendValueWrapper>() {
        @Override
        public MapLegendValueWrapper createFromParcel(Parcel in) {
            return new MapLegendValueWrapper(in);
        }

        @Override
        public MapLegendValueWrapper[] newArray(int size) {
            return new MapLegendValueWrapper[size];
        }
    };
}
