/*
 * Flattens a MapLegendBlock into an Android Parcel and rebuilds it from one, so a legend block can
 * travel wherever a Parcelable is accepted. writeParcel emits nine fields in a fixed sequence and
 * readParcel consumes them in that same sequence. The nested tooltip is handed to
 * MapLegendTooltipWrapper and each legend value to MapLegendValueWrapper. CREATOR builds instances
 * through the Parcel constructor, and MapLegendEntryWrapper relies on this class for its own block
 * list.
 */
package com.zendelix.sdk.utils.parcelable.legend;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.MapLegendBlock;
import com.zendelix.sdk.objects.ooi.MapLegendTooltip;
import com.zendelix.sdk.objects.ooi.MapLegendValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * Internal class
 */
public class MapLegendBlockWrapper extends BaseParcelableWrapper<MapLegendBlock> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The MapLegendBlock
     * @see MapLegendBlockWrapper
     */
    public MapLegendBlockWrapper(MapLegendBlock wrapped) {
        super(wrapped);
    }

    /**
     * Constructor for subclasses
     *
     * @param source The Parcel
     * @see MapLegendBlockWrapper
     */
    public MapLegendBlockWrapper(Parcel source) {
        super(source);
    }

    @Override
    public MapLegendBlock readParcel(Parcel source) {
        // Reads must follow writeParcel's order exactly because a Parcel stores no field names;
        // swapping two reads here would shift every later value into the wrong field.
        String tmpName = source.readString();
        // Type and Display are looked up with valueOf, which throws IllegalArgumentException for a
        // string naming no constant and NullPointerException for null.
        MapLegendBlock.Type tmpType = MapLegendBlock.Type.valueOf(source.readString());
        MapLegendBlock.Display tmpDisplay = MapLegendBlock.Display.valueOf(source.readString());
        // The tooltip comes back as a MapLegendTooltipWrapper and is unwrapped with value();
        // passing that class's loader lets Android resolve the nested Parcelable class.
        MapLegendTooltip tmpTooltip = ((MapLegendTooltipWrapper) source.readParcelable(MapLegendTooltipWrapper.class.getClassLoader())).value();
        String tmpIcon = source.readString();
        String tmpTitle = source.readString();
        String tmpUnit = source.readString();
        int tmpDigits = source.readInt();
        // createTypedArray calls MapLegendValueWrapper.CREATOR once per element, using the length
        // written by writeTypedArray, and ParcelableUtils.asList turns the array into the list the
        // builder takes.
        List<MapLegendValue> tmpValues = ParcelableUtils.asList(source.createTypedArray(MapLegendValueWrapper.CREATOR));

        return MapLegendBlock.builder()
                .name(tmpName)
                .type(tmpType)
                .display(tmpDisplay)
                .tooltip(tmpTooltip)
                .icon(tmpIcon)
                .title(tmpTitle)
                .unit(tmpUnit)
                .digits(tmpDigits)
                .values(tmpValues)
                .build();
    }

    @Override
    public void writeParcel(MapLegendBlock source, Parcel dest, int flags) {
        dest.writeString(source.getName());
        // Type and Display are stored as the strings held in their mRawValue fields.
        dest.writeString(source.getType().mRawValue);
        dest.writeString(source.getDisplay().mRawValue);
        // A fresh wrapper is made around the tooltip so it can be written as a nested Parcelable.
        dest.writeParcelable(new MapLegendTooltipWrapper(source.getTooltip()), flags);
        dest.writeString(source.getIcon());
        dest.writeString(source.getTitle());
        dest.writeString(source.getUnit());
        dest.writeInt(source.getDigits());

        // Each value is wrapped in list order, so with three values tmpArray has length 3 and
        // index 0 to 2 match get(0) to get(2); createTypedArray restores that same order on read.
        MapLegendValueWrapper[] tmpArray = new MapLegendValueWrapper[source.getValues().size()];
        for (int i = 0; i < tmpArray.length; i++) {
            tmpArray[i] = new MapLegendValueWrapper(source.getValues().get(i));
        }
        dest.writeTypedArray(tmpArray, flags);
    }

    /**
     * Make it parcelable
     */
    public static final Creator<MapLegendBlockWrapper> CREATOR = new Creator<MapLegendBlockWrapper>() {
        @Override
        public MapLegendBlockWrapper createFromParcel(Parcel in) {
            return new MapLegendBlockWrapper(in);
        }

        @Override
        public MapLegendBlockWrapper[] newArray(int size) {
            return new MapLegendBlockWrapper[size];
        }
    };
}
