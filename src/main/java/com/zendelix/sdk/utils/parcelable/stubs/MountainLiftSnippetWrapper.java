/*
 * Flattens a MountainLiftSnippet into an Android Parcel and rebuilds it from one. writeParcel
 * emits ids, title, nested objects, open state, length, altitudes and labels in a fixed sequence,
 * and readParcel reads that sequence into the snippet builder. Each nested object travels inside
 * its own wrapper from this package.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class MountainLiftSnippetWrapper extends BaseParcelableWrapper<MountainLiftSnippet> {

    /**
     * Android recreates the wrapper through CREATOR and the private Parcel constructor.
     */
    public static final Parcelable.Creator<MountainLiftSnippetWrapper> CREATOR = new Parcelable.Creator<MountainLiftSnippetWrapper>() {
        public MountainLiftSnippetWrapper createFromParcel(Parcel in) {
            return new MountainLiftSnippetWrapper(in);
        }

        public MountainLiftSnippetWrapper[] newArray(int size) {
            return new MountainLiftSnippetWrapper[size];
        }
    };

    public MountainLiftSnippetWrapper(MountainLiftSnippet ooi) {
        super(ooi);
    }

    private MountainLiftSnippetWrapper(Parcel source) {
        super(source);
    }

    /**
     * Reads fields in the same order writeParcel writes them; moving, adding or dropping one read
     * without the matching write shifts every later value and corrupts the result.
     */
    @Override
    public MountainLiftSnippet readParcel(Parcel source) {
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        CategoryWrapper categoryWrapper = source.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper pointWrapper = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
        BoundingBoxWrapper bboxWrapper = source.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        IdObjectWrapper primaryImageWrapper = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = source.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegionWrapper = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = source.readParcelable(I18nWrapper.class.getClassLoader());
        // The open state travels as its enum ordinal, so reordering OpenState constants changes
        // what existing parcels decode to, and an index outside values() throws
        // ArrayIndexOutOfBoundsException.
        OpenState openState = OpenState.values()[source.readInt()];
        int length = source.readInt();
        int altitudeBottom = source.readInt();
        int altitudeTop = source.readInt();
        // Labels arrive as an int array and are turned back into a Set of Label by
        // ParcelableUtils, the inverse of asIntArray in writeParcel.
        Set<Label> labels = ParcelableUtils.setFromIntArray(source.createIntArray(), Label.class);

        // localId goes in through the generic set, mirroring the generic get used when writing.
        MountainLiftSnippet.MountainLiftBaseBuilder<?, ?> builder = MountainLiftSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(categoryWrapper.value())
                .point(pointWrapper.value())
                .bbox(bboxWrapper.value())
                .primaryImage(primaryImageWrapper.value())
                .meta(metaWrapper.value())
                .primaryRegion(primaryRegionWrapper.value())
                .communityInfo(communityInfoWrapper.value())
                .i18n(i18nWrapper.value())
                .openState(openState)
                .length(length)
                // MAX_VALUE / MIN_VALUE mark a missing altitude
                .altitudeBottom(altitudeBottom == Integer.MAX_VALUE ? null : altitudeBottom)
                .altitudeTop(altitudeTop == Integer.MIN_VALUE ? null : altitudeTop)
                .labels(labels);

        return builder.build();
    }

    @Override
    public void writeParcel(MountainLiftSnippet ooi, Parcel dest, int flags) {
        // The casts need id and localId stored as String or null, otherwise they throw
        // ClassCastException.
        String id = (String) ooi.get("id");
        String localId = (String) ooi.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(ooi.getTitle());
        // Every nested object is wrapped in a fresh wrapper before writing, so the matching
        // readParcelable never returns null and readParcel can call value() directly.
        dest.writeParcelable(new CategoryWrapper(ooi.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(ooi.getPoint()), flags);
        dest.writeParcelable(new BoundingBoxWrapper(ooi.getBbox()), flags);
        dest.writeParcelable(new IdObjectWrapper(ooi.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(ooi.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(ooi.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(ooi.getCommunityInfo()), flags);
        dest.writeParcelable(new I18nWrapper(ooi.getI18n()), flags);
        dest.writeInt(ooi.getOpenState().ordinal());
        dest.writeInt(ooi.getLength());
        // A null bottom is written as Integer.MAX_VALUE and a null top as Integer.MIN_VALUE;
        // readParcel maps exactly those values back to null, while a bottom of 1200 round-trips as
        // 1200.
        dest.writeInt(ooi.getAltitudeBottom() != null ? ooi.getAltitudeBottom() : Integer.MAX_VALUE);
        dest.writeInt(ooi.getAltitudeTop() != null ? ooi.getAltitudeTop() : Integer.MIN_VALUE);
        dest.writeIntArray(ParcelableUtils.asIntArray(ooi.getLabels()));
    }

}
