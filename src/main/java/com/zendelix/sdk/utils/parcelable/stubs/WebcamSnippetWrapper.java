/*
 * Carries a WebcamSnippet across an Android Parcel: writeParcel flattens it into strings, nested
 * objects each wrapped in their own wrapper class, and a typed array of tags, and readParcel
 * consumes the same sequence and rebuilds the object with WebcamSnippet.builder(). The parcel
 * holds no field names, so both methods must keep one order: id, localId, title, category, point,
 * primary image, meta, details, primary region, community info, tags, i18n, teaser text. CREATOR
 * is the entry Android uses to recreate a wrapper, handing the parcel to the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Details;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class WebcamSnippetWrapper extends BaseParcelableWrapper<WebcamSnippet> {

    /**
     * Required by Android's Parcelable contract; readParcelable and createTypedArray rely on such
     * a field to rebuild instances.
     */
    public static final Parcelable.Creator<WebcamSnippetWrapper> CREATOR = new Parcelable.Creator<WebcamSnippetWrapper>() {
        @Override
        public WebcamSnippetWrapper createFromParcel(Parcel in) {
            return new WebcamSnippetWrapper(in);
        }

        @Override
        public WebcamSnippetWrapper[] newArray(int size) {
            return new WebcamSnippetWrapper[size];
        }
    };

    public WebcamSnippetWrapper(WebcamSnippet original) {
        super(original);
    }

    private WebcamSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    public WebcamSnippet readParcel(Parcel in) {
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
        Details details = ((DetailsWrapper) in.readParcelable(DetailsWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        RelatedRegion primaryRegion = ((RelatedRegionWrapper) in.readParcelable(RelatedRegionWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        CommunityInfo communityInfo = ((CommunityInfoWrapper) in.readParcelable(CommunityInfoWrapper.class.getClassLoader())).value();
        // Tags are read as a length-prefixed typed array built by TagWrapper.CREATOR and converted
        // to a List by ParcelableUtils; an empty tag list round-trips as a zero-length array.
        List<Tag> properties = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));
        @SuppressWarnings("ConstantConditions")
        I18n i18n = ((I18nWrapper) in.readParcelable(I18nWrapper.class.getClassLoader())).value();
        String teaserText = in.readString();

        // localId goes through the generic set by key, matching the get("localId") in writeParcel.
        return WebcamSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category)
                .point(point)
                .primaryImage(primaryImage)
                .meta(meta)
                .details(details)
                .primaryRegion(primaryRegion)
                .communityInfo(communityInfo)
                .properties(properties)
                .i18n(i18n)
                .teaserText(teaserText)
                .build();
    }

    @Override
    public void writeParcel(WebcamSnippet subject, Parcel dest, int flags) {
        // id and localId are fetched by key through the generic get rather than typed getters.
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
        dest.writeParcelable(new DetailsWrapper(subject.getDetails()), flags);
        //noinspection unchecked
        dest.writeParcelable(new RelatedRegionWrapper(subject.getPrimaryRegion()), flags);
        //noinspection unchecked
        dest.writeParcelable(new CommunityInfoWrapper(subject.getCommunityInfo()), flags);
        // getProperties() must not be null here since size() is called on it; each Tag is wrapped
        // so writeTypedArray can flatten it, e.g. three tags give a length of 3 followed by three
        // wrapper payloads.
        TagWrapper[] properties = new TagWrapper[subject.getProperties().size()];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new TagWrapper(subject.getProperties().get(i));
        }
        dest.writeTypedArray(properties, flags);
        //noinspection unchecked
        dest.writeParcelable(new I18nWrapper(subject.getI18n()), flags);
        dest.writeString(subject.getTeaserText());
    }
}
