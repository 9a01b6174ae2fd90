/*
 * Converts a MapLegendTooltip, made of three strings, to and from a Parcel; MapLegendBlockWrapper
 * uses it for each block's tooltip.
 */
package com.zendelix.sdk.utils.parcelable.legend;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.MapLegendTooltip;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Internal class
 */
public class MapLegendTooltipWrapper extends BaseParcelableWrapper<MapLegendTooltip> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The MapLegendTooltip
     * @see MapLegendTooltipWrapper
     */
    public MapLegendTooltipWrapper(MapLegendTooltip wrapped) {
        super(wrapped);
    }

    /**
     * Constructor for subclasses
     *
     * @param source The Parcel
     * @see MapLegendTooltipWrapper
     */
    public MapLegendTooltipWrapper(Parcel source) {
        super(source);
    }

    @Override
    public MapLegendTooltip readParcel(Parcel source) {
        // from, to and fromTo are read back in exactly the order writeParcel writes them; a string
        // written as null reads back as null, so absent texts survive the round trip.
        String tmpFrom = source.readString();
        String tmpTo = source.readString();
        String tmpFromTo = source.readString();

        return MapLegendTooltip.builder()
                .from(tmpFrom)
                .to(tmpTo)
                .fromTo(tmpFromTo)
                .build();
    }

    @Override
    public void writeParcel(MapLegendTooltip source, Parcel dest, int flags) {
        // Any change to this order needs the same change in readParcel, since the three strings
        // carry no labels in the parcel.
        dest.writeString(source.getFrom());
        dest.writeString(source.getTo());
        dest.writeString(source.getFromTo());
    }

    /**
     * Make it parcelable
     */
    public static final Creator<MapLegendTooltipWrapper> CREATOR = new Creator<MapLegendTooltipWrapper>() {
        @Override
        public MapLegendTooltipWrapper createFromParcel(Parcel in) {
            return new MapLegendTooltipWrapper(in);
        }

        @Override
        public MapLegendTooltipWrapper[] newArray(int size) {
            return new MapLegendTooltipWrapper[size];
        }
    };
}
