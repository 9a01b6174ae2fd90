/*
 * Flattens an OfferSnippet into a Parcel and back: writeParcel emits ids, title, duration, nested
 * objects, offer end, price info, offerer and booking URL in a fixed sequence, and readParcel
 * reads that sequence into OfferSnippet's builder. Nested values travel inside this package's
 * wrappers, the offerer through OffererWrapper, which stores its id, local id and name.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class OfferSnippetWrapper extends BaseParcelableWrapper<OfferSnippet> {

    /**
     * CREATOR builds wrappers through the private Parcel constructor; newArray only allocates an
     * empty array of the requested size.
     */
    public static final Parcelable.Creator<OfferSnippetWrapper> CREATOR = new Parcelable.Creator<OfferSnippetWrapper>() {
        public OfferSnippetWrapper createFromParcel(Parcel in) {
            return new OfferSnippetWrapper(in);
        }

        public OfferSnippetWrapper[] newArray(int size) {
            return new OfferSnippetWrapper[size];
        }
    };

    public OfferSnippetWrapper(OfferSnippet ooi) {
        super(ooi);
    }

    private OfferSnippetWrapper(Parcel source) {
        super(source);
    }

    /**
     * Each read mirrors a write in writeParcel at the same position; the double duration sits
     * between title and category, so reading it as any other type would misalign every later
     * field.
     */
    @Override
    public OfferSnippet readParcel(Parcel source) {
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        double duration = source.readDouble();
        CategoryWrapper categoryWrapper = source.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper pointWrapper = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImageWrapper = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = source.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegionWrapper = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = source.readParcelable(I18nWrapper.class.getClassLoader());
        // offerEnd and bookingUrl are kept as plain strings without parsing.
        String offerEnd = source.readString();
        PriceInfoWrapper priceInfoWrapper = source.readParcelable(PriceInfoWrapper.class.getClassLoader());
        OffererWrapper offererWrapper = source.readParcelable(OffererWrapper.class.getClassLoader());
        String bookingUrl = source.readString();

        // localId goes in through the generic set because it is written from the generic get in
        // writeParcel.
        OfferSnippet.OfferBaseBuilder<?, ?> builder = OfferSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .duration(duration)
                .category(categoryWrapper.value())
                .point(pointWrapper.value())
                .primaryImage(primaryImageWrapper.value())
                .meta(metaWrapper.value())
                .primaryRegion(primaryRegionWrapper.value())
                .communityInfo(communityInfoWrapper.value())
                .i18n(i18nWrapper.value())
                .offerEnd(offerEnd)
                .priceInfo(priceInfoWrapper.value())
                .offerer(offererWrapper.value())
                .bookingUrl(bookingUrl);

        return builder.build();
    }

    @Override
    public void writeParcel(OfferSnippet ooi, Parcel dest, int flags) {
        // The casts require id and localId to be stored as String or null; any other type throws
        // ClassCastException.
        String id = (String) ooi.get("id");
        String localId = (String) ooi.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(ooi.getTitle());
        dest.writeDouble(ooi.getDuration());
        // Each nested object gets a new wrapper, so readParcelable on the other side always yields
        // a wrapper and value() can be called without a null check.
        dest.writeParcelable(new CategoryWrapper(ooi.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(ooi.getPoint()), flags);
        dest.writeParcelable(new IdObjectWrapper(ooi.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(ooi.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(ooi.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(ooi.getCommunityInfo()), flags);
        dest.writeParcelable(new I18nWrapper(ooi.getI18n()), flags);
        dest.writeString(ooi.getOfferEnd());
        // Price info and offerer follow the offer end string; keep this order aligned with
        // readParcel.
        dest.writeParcelable(new PriceInfoWrapper(ooi.getPriceInfo()), flags);
        dest.writeParcelable(new OffererWrapper(ooi.getOfferer()), flags);
        dest.writeString(ooi.getBookingUrl());
    }

}
