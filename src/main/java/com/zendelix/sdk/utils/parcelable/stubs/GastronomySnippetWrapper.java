/*
 * Round-trips a GastronomySnippet through an Android Parcel. It starts with the same id, localId,
 * title and wrapped category, location, image, meta, region and community info as the other
 * snippet wrappers. After those it writes the notification distance, the tag properties as a
 * TagWrapper array, i18n, teaser text, wrapped open times and the labels as an int array. The
 * CREATOR passes parcels to the private constructor, and readParcel must read values in the same
 * order writeParcel wrote them.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

/**
 * Only meant to be used internally.
 *
 * @exclude
 */
class GastronomySnippetWrapper extends BaseParcelableWrapper<GastronomySnippet> {

    public static final Parcelable.Creator<GastronomySnippetWrapper> CREATOR = new Parcelable.Creator<GastronomySnippetWrapper>() {
        @Override
        public GastronomySnippetWrapper createFromParcel(Parcel parcel) {
            return new GastronomySnippetWrapper(parcel);
        }

        @Override
        public GastronomySnippetWrapper[] newArray(int size) {
            return new GastronomySnippetWrapper[size];
        }
    };

    public GastronomySnippetWrapper(GastronomySnippet value) {
        super(value);
    }

    private GastronomySnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    /**
     * Unlike FacilitySnippetWrapper, this class puts the notification distance before i18n,
     * directly after community info. Copying the field order from that class would misread every
     * value from this point on.
     */
    @Override
    public GastronomySnippet readParcel(Parcel parcel) {
        String id = parcel.readString();
        String localId = parcel.readString();
        String title = parcel.readString();
        CategoryWrapper categoryWrapper = parcel.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper apiLocationWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper idObjectWrapper = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper relatedRegionWrapper = parcel.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = parcel.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        double notificationDistance = parcel.readDouble();
        // This was written as a TagWrapper typed array built from the properties list, so
        // TagWrapper.CREATOR must be used to read it; ParcelableUtils.asList then gives the
        // List<Tag> passed to properties().
        TagWrapper[] offers = parcel.createTypedArray(TagWrapper.CREATOR);
        List<Tag> properties = ParcelableUtils.asList(offers);
        I18nWrapper i18nWrapper = parcel.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = parcel.readString();
        OpenTimesWrapper openTimesWrapper = parcel.readParcelable(OpenTimesWrapper.class.getClassLoader());
        // The int array from ParcelableUtils.asIntArray is mapped back to a Set<Label> using the
        // Label class, so both helpers must agree on how a label becomes an int.
        Set<Label> labels = ParcelableUtils.setFromIntArray(parcel.createIntArray(), Label.class);
        // The builder calls may be reordered freely; only the parcel reads above depend on
        // position.
        return GastronomySnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(categoryWrapper.value())
                .point(apiLocationWrapper.value())
                .primaryImage(idObjectWrapper.value())
                .meta(metaWrapper.value())
                .primaryRegion(relatedRegionWrapper.value())
                .communityInfo(communityInfoWrapper.value())
                .properties(properties)
                .i18n(i18nWrapper.value())
                .teaserText(teaserText)
                .openTimes(openTimesWrapper.value())
                .notificationDistance(notificationDistance)
                .labels(labels)
                .build();
    }

    @Override
    public void writeParcel(GastronomySnippet value, Parcel parcel, int flags) {
        // id and localId come from the generic get(key) and are cast to String, so a value of
        // another type under either key throws ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeString(value.getTitle());
        CategoryWrapper categoryWrapper = new CategoryWrapper(value.getCategory());
        parcel.writeParcelable(categoryWrapper, flags);
        ApiLocationWrapper apiLocationWrapper = new ApiLocationWrapper(value.getPoint());
        parcel.writeParcelable(apiLocationWrapper, flags);
        IdObjectWrapper idObjectWrapper = new IdObjectWrapper(value.getPrimaryImage());
        parcel.writeParcelable(idObjectWrapper, flags);
        MetaWrapper metaWrapper = new MetaWrapper(value.getMeta());
        parcel.writeParcelable(metaWrapper, flags);
        RelatedRegionWrapper relatedRegionWrapper = new RelatedRegionWrapper(value.getPrimaryRegion());
        parcel.writeParcelable(relatedRegionWrapper, flags);
        CommunityInfoWrapper communityInfoWrapper = new CommunityInfoWrapper(value.getCommunityInfo());
        parcel.writeParcelable(communityInfoWrapper, flags);
        parcel.writeDouble(value.getNotificationDistance());
        // Each property is wrapped one-to-one, so a list of n tags becomes an n-element TagWrapper
        // array. An empty list gives an empty array, not null.
        TagWrapper[] tagWrappers = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < tagWrappers.length; i++) {
            tagWrappers[i] = new TagWrapper(value.getProperties().get(i));
        }
        parcel.writeTypedArray(tagWrappers, flags);
        I18nWrapper i18nWrapper = new I18nWrapper(value.getI18n());
        parcel.writeParcelable(i18nWrapper, flags);
        parcel.writeString(value.getTeaserText());
        // Open times are nested as their own wrapper Parcelable, and readParcel recreates it with
        // OpenTimesWrapper's class loader.
        OpenTimesWrapper openTimesWrapper = new OpenTimesWrapper(value.getOpenTimes());
        parcel.writeParcelable(openTimesWrapper, flags);
        int[] labels = ParcelableUtils.asIntArray(value.getLabels());
        parcel.writeIntArray(labels);
    }

}
