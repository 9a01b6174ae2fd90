/*
 * Parcels a FacilitySnippet and reconstructs it. It uses the same leading layout as the event
 * snippet wrapper: id, localId and title, then wrapped category, location, image, meta, region,
 * community info and i18n. Facility-specific fields follow: three strings, a flag stored as a
 * byte, the notification distance as a double and the label set as an int array. readParcel and
 * writeParcel must keep this sequence in lockstep.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * Only meant to be used internally.
 *
 * @exclude
 */
class FacilitySnippetWrapper extends BaseParcelableWrapper<FacilitySnippet> {

    public static final Parcelable.Creator<FacilitySnippetWrapper> CREATOR = new Parcelable.Creator<FacilitySnippetWrapper>() {
        @Override
        public FacilitySnippetWrapper createFromParcel(Parcel parcel) {
            return new FacilitySnippetWrapper(parcel);
        }

        @Override
        public FacilitySnippetWrapper[] newArray(int size) {
            return new FacilitySnippetWrapper[size];
        }
    };

    public FacilitySnippetWrapper(FacilitySnippet value) {
        super(value);
    }

    private FacilitySnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    /**
     * Reads run in exactly the order writeParcel writes them. For example, skipping the byte read
     * for hasOpenTasks would make readDouble consume the flag's slot, and the notification
     * distance and labels after it would be misread.
     */
    @Override
    public FacilitySnippet readParcel(Parcel parcel) {
        String id = parcel.readString();
        String localId = parcel.readString();
        String title = parcel.readString();
        CategoryWrapper categoryWrapper = parcel.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper apiLocationWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper idObjectWrapper = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper relatedRegionWrapper = parcel.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = parcel.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = parcel.readParcelable(I18nWrapper.class.getClassLoader());
        String dayOfInspection = parcel.readString();
        String locationNumber = parcel.readString();
        String locationLabel = parcel.readString();
        // The flag is written as byte 1 or 0, and any non-zero byte reads back as true.
        boolean hasOpenTasks = parcel.readByte() != 0;
        double notificationDistance = parcel.readDouble();
        // The labels arrive as the int array that ParcelableUtils.asIntArray produced in
        // writeParcel. setFromIntArray needs Label.class to map them back, so the two helpers must
        // use the same encoding of Label values.
        Set<Label> labels = ParcelableUtils.setFromIntArray(parcel.createIntArray(), Label.class);
        // localId is restored through the generic set(key, value), matching the get("localId")
        // used on write.
        return FacilitySnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(categoryWrapper.value())
                .point(apiLocationWrapper.value())
                .primaryImage(idObjectWrapper.value())
                .meta(metaWrapper.value())
                .primaryRegion(relatedRegionWrapper.value())
                .communityInfo(communityInfoWrapper.value())
                .i18n(i18nWrapper.value())
                .dayOfInspection(dayOfInspection)
                .locationNumber(locationNumber)
                .locationLabel(locationLabel)
                .hasOpenTasks(hasOpenTasks)
                .notificationDistance(notificationDistance)
                .labels(labels)
                .build();
    }

    @Override
    public void writeParcel(FacilitySnippet value, Parcel parcel, int flags) {
        // id and localId are read through the generic get(key) and cast to String, so a non-String
        // value under either key throws ClassCastException.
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
        I18nWrapper i18nWrapper = new I18nWrapper(value.getI18n());
        parcel.writeParcelable(i18nWrapper, flags);
        parcel.writeString(value.getDayOfInspection());
        parcel.writeString(value.getLocationNumber());
        parcel.writeString(value.getLocationLabel());
        parcel.writeByte((byte) (value.hasOpenTasks() ? 1 : 0));
        parcel.writeDouble(value.getNotificationDistance());
        // The label set is flattened to an int array, and an empty set gives an empty array.
        // readParcel turns the array back into a Set via setFromIntArray.
        int[] labels = ParcelableUtils.asIntArray(value.getLabels());
        parcel.writeIntArray(labels);
    }

}
