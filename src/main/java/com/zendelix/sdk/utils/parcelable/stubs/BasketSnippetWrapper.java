/*
 * Serializes a BasketSnippet through a Parcel and back. Strings are written directly and nested
 * objects as their own wrappers. The item list goes as a typed array of IdObjectWrapper, and the
 * starred flag as one byte. readParcel must mirror writeParcel's exact sequence: id, localId,
 * title, the five nested wrappers, items, teaserText, backgroundColor, then the flag.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class BasketSnippetWrapper extends BaseParcelableWrapper<BasketSnippet> {

    /**
     * Android uses this CREATOR to rebuild the wrapper, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<BasketSnippetWrapper> CREATOR = new Parcelable.Creator<BasketSnippetWrapper>() {
        @Override
        public BasketSnippetWrapper createFromParcel(Parcel source) {
            return new BasketSnippetWrapper(source);
        }

        @Override
        public BasketSnippetWrapper[] newArray(int size) {
            return new BasketSnippetWrapper[size];
        }
    };

    public BasketSnippetWrapper(BasketSnippet basketSnippet) {
        super(basketSnippet);
    }

    @Override
    public BasketSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        // createTypedArray needs the element CREATOR because writeTypedArray stores no class
        // names. ParcelableUtils.asList turns the resulting array into the List<IdObject> the
        // builder takes.
        List<IdObject> items = ParcelableUtils.asList(in.createTypedArray(IdObjectWrapper.CREATOR));
        String teaserText = in.readString();
        String backgroundColor = in.readString();
        // Any nonzero byte reads as true, although writeParcel only ever writes 1 or 0.
        boolean starredByLoggedInUser = in.readByte() != 0;

        // The builder calls may run in any order, because every value has already been read in
        // parcel order.
        return BasketSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .primaryImage(primaryImage.value())
                .communityInfo(communityInfo.value())
                .meta(meta.value())
                .i18n(i18n.value())
                .items(items)
                .teaserText(teaserText)
                .starredByLoggedInUser(starredByLoggedInUser)
                .backgroundColor(backgroundColor)
                .build();
    }

    @Override
    public void writeParcel(BasketSnippet value, Parcel parcel, int flags) {
        String id = value.get("id");
        String localId = value.get("localId");

        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeString(value.getTitle());
        parcel.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        parcel.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        parcel.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        parcel.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        parcel.writeParcelable(new I18nWrapper(value.getI18n()), flags);

        // Items are wrapped one by one into an array of the list's size, so an empty list writes a
        // zero-length array. getItems() must not be null, or size() throws.
        IdObjectWrapper[] items = new IdObjectWrapper[value.getItems().size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new IdObjectWrapper(value.getItems().get(i));
        }
        // writeTypedArray writes the length and then each element without its class, which is why
        // readParcel uses IdObjectWrapper.CREATOR.
        parcel.writeTypedArray(items, flags);

        parcel.writeString(value.getTeaserText());
        parcel.writeString(value.getBackgroundColor());
        // true goes out as 1 and false as 0.
        parcel.writeByte((byte) (value.starredByLoggedInUser() ? 1 : 0));
    }

    private BasketSnippetWrapper(Parcel in) {
        super(in);
    }
}
