/*
 * Converts a PoiSnippet to and from a Parcel in a fixed sequence. The sequence is three strings,
 * the shared sub-objects through their own wrappers, then the POI-specific data: notification
 * distance, properties as a typed Tag array, i18n, teaser text, open times and labels as an int
 * array. readParcel mirrors writeParcel step for step, then hands everything to the PoiSnippet
 * builder. The builder call order differs from the parcel order, which is fine because only the
 * read and write sequences must agree.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class PoiSnippetWrapper extends BaseParcelableWrapper<PoiSnippet> {

    public PoiSnippetWrapper(@NonNull PoiSnippet object) {
        super(object);
    }

    @NonNull
    @Override
    public PoiSnippet readParcel(@NonNull Parcel parcel) {
        // OoiSnippet
        String id = parcel.readString();
        // Reads must line up with writeParcel; every later value depends on these three strings
        // being consumed first.
        String localId = parcel.readString();
        String title = parcel.readString();

        // Sub-objects
        Category category = parcel.<CategoryWrapper>readParcelable(CategoryWrapper.class.getClassLoader()).value();
        // Each sub-object arrives as its wrapper and is unwrapped with value(); the class loader
        // lets readParcelable resolve the wrapper class recorded on write.
        ApiLocation point = parcel.<ApiLocationWrapper>readParcelable(ApiLocationWrapper.class.getClassLoader()).value();
        IdObject primaryImage = parcel.<IdObjectWrapper>readParcelable(IdObjectWrapper.class.getClassLoader()).value();
        Meta meta = parcel.<MetaWrapper>readParcelable(MetaWrapper.class.getClassLoader()).value();
        RelatedRegion primaryRegion = parcel.<RelatedRegionWrapper>readParcelable(RelatedRegionWrapper.class.getClassLoader()).value();
        // CommunityInfo is the last sub-object; the next value in the parcel is the raw double for
        // the notification distance.
        CommunityInfo communityInfo = parcel.<CommunityInfoWrapper>readParcelable(CommunityInfoWrapper.class.getClassLoader()).value();

        // PoiSnippet
        double notificationDistance = parcel.readDouble();
        // createTypedArray reads the length and then each element through TagWrapper.CREATOR,
        // matching writeTypedArray in writeParcel, and ParcelableUtils.asList turns the array into
        // the List of Tag.
        List<Tag> properties = ParcelableUtils.asList(parcel.createTypedArray(TagWrapper.CREATOR));
        I18n i18n = parcel.<I18nWrapper>readParcelable(I18nWrapper.class.getClassLoader()).value();
        String teaserText = parcel.readString();
        OpenTimes openTimes = parcel.<OpenTimesWrapper>readParcelable(OpenTimesWrapper.class.getClassLoader()).value();
        // Labels come back from the int array written by ParcelableUtils.asIntArray.
        Set<Label> labels = ParcelableUtils.setFromIntArray(parcel.createIntArray(), Label.class);

        // Builder order is free; for example, notificationDistance is set near the end here but
        // sits before the properties in the parcel.
        return PoiSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category)
                .point(point)
                .primaryImage(primaryImage)
                .meta(meta)
                .primaryRegion(primaryRegion)
                .communityInfo(communityInfo)
                .properties(properties)
                .i18n(i18n)
                .teaserText(teaserText)
                .openTimes(openTimes)
                .notificationDistance(notificationDistance)
                .labels(labels)
                .build();
    }

    @Override
    public void writeParcel(@NonNull PoiSnippet poiSnippet, @NonNull Parcel parcel, int flags) {
        // OoiSnippet
        String id = (String) poiSnippet.get("id");
        // Read by key and cast to String, matching the builder's set("localId", ...) on the read
        // side.
        String localId = (String) poiSnippet.get("localId");
        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeString(poiSnippet.getTitle());

        // Sub-objects
        parcel.writeParcelable(new CategoryWrapper(poiSnippet.getCategory()), flags);
        // Each sub-object is wrapped so its wrapper writes its own fields; writeParcelable stores
        // the wrapper class name for the read side.
        parcel.writeParcelable(new ApiLocationWrapper(poiSnippet.getPoint()), flags);
        parcel.writeParcelable(new IdObjectWrapper(poiSnippet.getPrimaryImage()), flags);
        parcel.writeParcelable(new MetaWrapper(poiSnippet.getMeta()), flags);
        parcel.writeParcelable(new RelatedRegionWrapper(poiSnippet.getPrimaryRegion()), flags);
        parcel.writeParcelable(new CommunityInfoWrapper(poiSnippet.getCommunityInfo()), flags);

        // PoiSnippet
        parcel.writeDouble(poiSnippet.getNotificationDistance());
        // The array is sized to the properties list, so a list of 3 tags gives a 3-element array
        // and an empty list writes a zero-length array.
        TagWrapper[] tagWrappers = new TagWrapper[poiSnippet.getProperties().size()];
        for (int i = 0; i < tagWrappers.length; i++) {
            tagWrappers[i] = new TagWrapper(poiSnippet.getProperties().get(i));
        }
        // writeTypedArray stores the length and each TagWrapper in turn, which createTypedArray
        // with TagWrapper.CREATOR reverses.
        parcel.writeTypedArray(tagWrappers, flags);
        parcel.writeParcelable(new I18nWrapper(poiSnippet.getI18n()), flags);
        parcel.writeString(poiSnippet.getTeaserText());
        parcel.writeParcelable(new OpenTimesWrapper(poiSnippet.getOpenTimes()), flags);
        // Labels go last, flattened to ints; readParcel ends by reading this same array.
        parcel.writeIntArray(ParcelableUtils.asIntArray(poiSnippet.getLabels()));
    }

    /**
     * Required public static CREATOR; it rebuilds the wrapper through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PoiSnippetWrapper> CREATOR = new Parcelable.Creator<PoiSnippetWrapper>() {
        @Override
        public PoiSnippetWrapper createFromParcel(@NonNull Parcel in) {
            return new PoiSnippetWrapper(in);
        }

        @Override
        public PoiSnippetWrapper[] newArray(int size) {
            return new PoiSnippetWrapper[size];
        }
    };

    /**
     * Private so that parcel-based construction only happens through CREATOR.
     */
    private PoiSnippetWrapper(@NonNull Parcel in) {
        super(in);
    }

}
