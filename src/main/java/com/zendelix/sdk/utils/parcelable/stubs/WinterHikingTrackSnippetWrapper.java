/*
 * Carries a WinterHikingTrackSnippet across an Android Parcel, writing its strings and nested
 * objects (each through its own wrapper class), then its open state and length as ints, and
 * rebuilding it with the builder on read. writeParcel and readParcel share one fixed order: id,
 * localId, title, category, point, primary image, meta, primary region, community info, i18n, open
 * state, length. Nothing in the parcel names the fields, so any change to one method's sequence
 * must be copied into the other. Android recreates wrappers through CREATOR, which passes the
 * parcel to the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class WinterHikingTrackSnippetWrapper extends BaseParcelableWrapper<WinterHikingTrackSnippet> {

    public static final Parcelable.Creator<WinterHikingTrackSnippetWrapper> CREATOR = new Parcelable.Creator<WinterHikingTrackSnippetWrapper>() {
        @Override
        public WinterHikingTrackSnippetWrapper createFromParcel(Parcel in) {
            return new WinterHikingTrackSnippetWrapper(in);
        }

        @Override
        public WinterHikingTrackSnippetWrapper[] newArray(int size) {
            return new WinterHikingTrackSnippetWrapper[size];
        }
    };

    public WinterHikingTrackSnippetWrapper(WinterHikingTrackSnippet original) {
        super(original);
    }

    private WinterHikingTrackSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    public WinterHikingTrackSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        @SuppressWarnings("ConstantConditions")
        Category category = ((CategoryWrapper) in.readParcelable(CategoryWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        ApiLocation point = ((ApiLocationWrapper) in.readParcelable(ApiLocationWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        IdObject primaryImage = ((IdObjectWrapper) in.readParcelable(IdObjectWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        Meta meta = ((MetaWrapper) in.readParcelable(MetaWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        RelatedRegion primaryRegion = ((RelatedRegionWrapper) in.readParcelable(RelatedRegionWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        CommunityInfo communityInfo = ((CommunityInfoWrapper) in.readParcelable(CommunityInfoWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        I18n i18n = ((I18nWrapper) in.readParcelable(I18nWrapper.class.getClassLoader())).value();
        // The enum travels as its ordinal: a state written as ordinal 2 reads back as
        // OpenState.values()[2], so reordering or inserting constants changes what stored numbers
        // mean, and an index outside the values array throws ArrayIndexOutOfBoundsException.
        OpenState openState = OpenState.values()[in.readInt()];
        int length = in.readInt();

        // localId is restored via the generic set by key, mirroring get("localId") when writing.
        return WinterHikingTrackSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category)
                .point(point)
                .primaryImage(primaryImage)
                .meta(meta)
                .primaryRegion(primaryRegion)
                .communityInfo(communityInfo)
                .i18n(i18n)
                .openState(openState)
                .length(length)
                .build();
    }

    @Override
    public void writeParcel(WinterHikingTrackSnippet subject, Parcel dest, int flags) {
        // id and localId are read by key through the generic get.
        String id = subject.get("id");
        String localId = subject.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(subject.getTitle());
        //noinspection unchecked
        dest.writeParcelable(new CategoryWrapper(subject.getCategory()), flags);
        //noinspection unchecked
        dest.writeParcelable(new ApiLocationWrapper(subject.getPoint()), flags);
        //noinspection unchecked
        dest.writeParcelable(new IdObjectWrapper(subject.getPrimaryImage()), flags);
        //noinspection unchecked
        dest.writeParcelable(new MetaWrapper(subject.getMeta()), flags);
        //noinspection unchecked
        dest.writeParcelable(new RelatedRegionWrapper(subject.getPrimaryRegion()), flags);
        //noinspection unchecked
        dest.writeParcelable(new CommunityInfoWrapper(subject.getCommunityInfo()), flags);
        //noinspection unchecked
        dest.writeParcelable(new I18nWrapper(subject.getI18n()), flags);
        // getOpenState() must be non-null here because ordinal() is called on it.
        dest.writeInt(subject.getOpenState().ordinal());
        dest.writeInt(subject.getLength());
    }
}
