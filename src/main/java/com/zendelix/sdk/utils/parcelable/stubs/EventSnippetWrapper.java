/*
 * Serializes an EventSnippet into an Android Parcel and rebuilds it field by field, in one fixed
 * sequence that writeParcel and readParcel share. Plain strings and the event state go in
 * directly. Nested objects (category, location, image, meta, region, community info, i18n,
 * registration info, organizer and price info) each go through their own wrapper Parcelable. The
 * tag and next-date lists travel as typed arrays of wrappers. The CREATOR routes incoming parcels
 * to the private constructor, which hands them to the base wrapper.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.EventState;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * Only meant to be used internally.
 *
 * @exclude
 */
class EventSnippetWrapper extends BaseParcelableWrapper<EventSnippet> {

    public static final Parcelable.Creator<EventSnippetWrapper> CREATOR = new Parcelable.Creator<EventSnippetWrapper>() {
        @Override
        public EventSnippetWrapper createFromParcel(Parcel parcel) {
            return new EventSnippetWrapper(parcel);
        }

        @Override
        public EventSnippetWrapper[] newArray(int size) {
            return new EventSnippetWrapper[size];
        }
    };

    public EventSnippetWrapper(EventSnippet value) {
        super(value);
    }

    private EventSnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    /**
     * Each read here matches the write in writeParcel at the same position, so a new field must be
     * inserted at the same spot in both methods; any mismatch shifts every later read. The builder
     * calls below can come in any order, because only the parcel reads depend on position.
     */
    @Override
    public EventSnippet readParcel(Parcel parcel) {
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
        // The array was written with writeTypedArray from TagWrapper elements, so
        // TagWrapper.CREATOR must be used to read it; ParcelableUtils.asList then gives the
        // List<Tag> passed to properties().
        TagWrapper[] offers = parcel.createTypedArray(TagWrapper.CREATOR);
        List<Tag> properties = ParcelableUtils.asList(offers);
        RegistrationInfoWrapper registrationInfoWrapper = parcel.readParcelable(RegistrationInfoWrapper.class.getClassLoader());
        // The state travels as its ordinal, so an ordinal of 2 written by writeParcel comes back
        // as EventState.values()[2]. Reordering or inserting constants in EventState changes what
        // an already parcelled number means, and a number outside the range throws
        // ArrayIndexOutOfBoundsException.
        EventState eventState = EventState.values()[parcel.readInt()];
        OrganizerWrapper organizerWrapper = parcel.readParcelable(OrganizerWrapper.class.getClassLoader());
        NextDateWrapper[] nextDateWrappers = parcel.createTypedArray(NextDateWrapper.CREATOR);
        List<NextDate> nextDates = ParcelableUtils.asList(nextDateWrappers);
        String homepage = parcel.readString();
        PriceInfoWrapper priceInfoWrapper = parcel.readParcelable(PriceInfoWrapper.class.getClassLoader());
        // localId goes through the builder's generic set(key, value), matching how writeParcel
        // fetches it with get("localId").
        return EventSnippet.builder()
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
                .registrationInfo(registrationInfoWrapper.value())
                .eventState(eventState)
                .organizer(organizerWrapper.value())
                .properties(properties)
                .nextDates(nextDates)
                .homepage(homepage)
                .priceInfo(priceInfoWrapper.value())
                .build();
    }

    @Override
    public void writeParcel(EventSnippet value, Parcel parcel, int flags) {
        // id and localId are fetched through the generic get(key) and cast to String, so a
        // non-String value stored under either key throws ClassCastException here.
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
        // The properties list is copied into a TagWrapper array of the same length, so three tags
        // give a three-element array. An empty list gives a zero-length array, which
        // createTypedArray reads back as an empty array.
        TagWrapper[] tagWrappers = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < tagWrappers.length; i++) {
            tagWrappers[i] = new TagWrapper(value.getProperties().get(i));
        }
        parcel.writeTypedArray(tagWrappers, flags);
        RegistrationInfoWrapper registrationInfoWrapper = new RegistrationInfoWrapper(value.getRegistrationInfo());
        parcel.writeParcelable(registrationInfoWrapper, flags);
        int eventState = value.getEventState().ordinal();
        parcel.writeInt(eventState);
        OrganizerWrapper organizerWrapper = new OrganizerWrapper(value.getOrganizer());
        parcel.writeParcelable(organizerWrapper, flags);
        // Next dates follow the same pattern, wrapped one-to-one in NextDateWrapper so readParcel
        // can rebuild them with NextDateWrapper.CREATOR.
        NextDateWrapper[] nextDateWrappers = new NextDateWrapper[value.getNextDates().size()];
        for (int i = 0; i < nextDateWrappers.length; i++) {
            nextDateWrappers[i] = new NextDateWrapper(value.getNextDates().get(i));
        }
        parcel.writeTypedArray(nextDateWrappers, flags);
        parcel.writeString(value.getHomepage());
        PriceInfoWrapper priceInfoWrapper = new PriceInfoWrapper(value.getPriceInfo());
        parcel.writeParcelable(priceInfoWrapper, flags);
    }

}
