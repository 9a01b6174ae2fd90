/*
 * Writes a TrackSnippet to an Android Parcel and reads it back through the TrackSnippet builder.
 * After the id, localId and title strings, each remaining field goes through its own nested
 * wrapper written with writeParcelable, ending with the times. readParcel reads the same sequence
 * with each wrapper's class loader and unwraps each value into the builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TrackSnippetWrapper extends BaseParcelableWrapper<TrackSnippet> {

    public TrackSnippetWrapper(TrackSnippet api) {
        super(api);
    }

    @Override
    public void writeParcel(TrackSnippet value, Parcel dest, int flags) {
        // The id and localId are taken by key and written first; on read, id goes to the builder's
        // id setter and localId is restored through set("localId", ...).
        String id = value.get("id");
        String localId = value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        // The order of these nested wrappers is the contract with readParcel, and both lists must
        // stay aligned, because Parcel stores no field names and a mismatch would hand a wrapper
        // of one class to a variable of another type.
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);

        dest.writeParcelable(new MetricsWrapper(value.getMetrics()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);

        // Times comes last, so any field added after it must also be read after the TimesWrapper
        // in readParcel.
        dest.writeParcelable(new TimesWrapper(value.getTimes()), flags);
    }

    @Override
    public TrackSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        BoundingBoxWrapper bbox = in.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());

        MetricsWrapper metrics = in.readParcelable(MetricsWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());

        TimesWrapper times = in.readParcelable(TimesWrapper.class.getClassLoader());

        // The builder receives each nested object through value(); every readParcelable above
        // yields a wrapper instance, because writeParcel always writes one.
        return TrackSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .point(point.value())
                .bbox(bbox.value())
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .primaryRegion(primaryRegion.value())
                .communityInfo(communityInfo.value())
                .metrics(metrics.value())
                .i18n(i18n.value())
                .times(times.value())
                .build();
    }

    /**
     * Android finds this CREATOR by name to rebuild wrappers from a parcel and to allocate typed
     * arrays of them.
     */
    public static final Creator<TrackSnippetWrapper> CREATOR = new Creator<TrackSnippetWrapper>() {
        @Override
        public TrackSnippetWrapper createFromParcel(Parcel source) {
            return new TrackSnippetWrapper(source);
        }

        @Override
        public TrackSnippetWrapper[] newArray(int size) {
            return new TrackSnippetWrapper[size];
        }
    };

    private TrackSnippetWrapper(Parcel in) {
        super(in);
    }
}
