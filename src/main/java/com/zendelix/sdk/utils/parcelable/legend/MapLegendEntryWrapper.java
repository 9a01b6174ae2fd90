/*
 * Serializes a MapLegendEntry to a Parcel and back: help key, icon and title go first as strings,
 * then the blocks as a typed array whose elements are encoded by MapLegendBlockWrapper. An entry's
 * parcel therefore nests blocks, which in turn nest a tooltip and a list of values. readParcel
 * must consume fields in the order writeParcel produced them.
 */
package com.zendelix.sdk.utils.parcelable.legend;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.MapLegendBlock;
import com.zendelix.sdk.objects.ooi.MapLegendEntry;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * Internal class
 */
public class MapLegendEntryWrapper extends BaseParcelableWrapper<MapLegendEntry> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The MapLegendEntry
     * @see MapLegendEntryWrapper
     */
    public MapLegendEntryWrapper(MapLegendEntry wrapped) {
        super(wrapped);
    }

    /**
     * Constructor for subclasses
     *
     * @param source The Parcel
     * @see MapLegendEntryWrapper
     */
    public MapLegendEntryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public MapLegendEntry readParcel(Parcel source) {
        // Strings are read in write order: help key, icon, then title.
        String tmpHelpKey = source.readString();
        String tmpIcon = source.readString();
        String tmpTitle = source.readString();
        // MapLegendBlockWrapper.CREATOR rebuilds each block from its own stretch of the parcel;
        // the count comes from the array length written by writeTypedArray.
        List<MapLegendBlock> tmpBlocks = ParcelableUtils.asList(source.createTypedArray(MapLegendBlockWrapper.CREATOR));

        return MapLegendEntry.builder()
                .helpKey(tmpHelpKey)
                .icon(tmpIcon)
                .title(tmpTitle)
                .blocks(tmpBlocks)
                .build();
    }

    @Override
    public void writeParcel(MapLegendEntry source, Parcel dest, int flags) {
        dest.writeString(source.getHelpKey());
        dest.writeString(source.getIcon());
        dest.writeString(source.getTitle());

        // Blocks are wrapped one by one in list order; an empty block list yields a zero-length
        // array.
        MapLegendBlockWrapper[] tmpArray = new MapLegendBlockWrapper[source.getBlocks().size()];
        for (int i = 0; i < tmpArray.length; i++) {
            tmpArray[i] = new MapLegendBlockWrapper(source.getBlocks().get(i));
        }
        dest.writeTypedArray(tmpArray, flags);
    }

    /**
     * Make it parcelable
     */
    public static final Creator<MapLegendEntryWrapper> CREATOR = new Creator<MapLegendEntryWrapper>() {
        @Override
        public MapLegendEntryWrapper createFromParcel(Parcel in) {
            return new MapLegendEntryWrapper(in);
        }

        @Override
        public MapLegendEntryWrapper[] newArray(int size) {
            return new MapLegendEntryWrapper[size];
        }
    };
}
