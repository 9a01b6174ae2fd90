/*
 * Converts a ProductSnippet to and from a Parcel. It writes three strings, then each sub-object
 * through its own wrapper, ending with i18n, price info and brand. readParcel consumes the values
 * in exactly the writeParcel order and passes them to the ProductSnippet builder. Unlike the POI
 * and organization wrappers, no labels, teaser text or other primitive fields are written, so only
 * the values listed here survive a round trip.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.Brand;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.ProductSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class ProductSnippetWrapper extends BaseParcelableWrapper<ProductSnippet> {

    public ProductSnippetWrapper(@NonNull ProductSnippet object) {
        super(object);
    }

    @NonNull
    @Override
    public ProductSnippet readParcel(@NonNull Parcel parcel) {
        // OoiSnippet
        String id = parcel.readString();
        // The read order must match writeParcel exactly, since Parcel values carry no names.
        String localId = parcel.readString();
        String title = parcel.readString();

        // Sub-objects
        Category category = parcel.<CategoryWrapper>readParcelable(CategoryWrapper.class.getClassLoader()).value();
        // Each sub-object comes back as its wrapper and value() unwraps it; the class loader lets
        // readParcelable resolve the wrapper class written by writeParcelable.
        ApiLocation point = parcel.<ApiLocationWrapper>readParcelable(ApiLocationWrapper.class.getClassLoader()).value();
        IdObject primaryImage = parcel.<IdObjectWrapper>readParcelable(IdObjectWrapper.class.getClassLoader()).value();
        Meta meta = parcel.<MetaWrapper>readParcelable(MetaWrapper.class.getClassLoader()).value();
        RelatedRegion primaryRegion = parcel.<RelatedRegionWrapper>readParcelable(RelatedRegionWrapper.class.getClassLoader()).value();
        // CommunityInfo ends the shared sub-objects; i18n follows, then the product-specific price
        // info and brand.
        CommunityInfo communityInfo = parcel.<CommunityInfoWrapper>readParcelable(CommunityInfoWrapper.class.getClassLoader()).value();

        // Snippet
        I18n i18n = parcel.<I18nWrapper>readParcelable(I18nWrapper.class.getClassLoader()).value();

        // ProductSnippet
        PriceInfo priceInfo = parcel.<PriceInfoWrapper>readParcelable(PriceInfoWrapper.class.getClassLoader()).value();
        // Brand is the final value in the parcel; nothing is read after it.
        Brand brand = parcel.<BrandWrapper>readParcelable(BrandWrapper.class.getClassLoader()).value();

        // localId goes through the generic set(key, value) call, matching the keyed get("localId")
        // in writeParcel.
        return ProductSnippet.builder()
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
                .priceInfo(priceInfo)
                .brand(brand)
                .build();
    }

    @Override
    public void writeParcel(@NonNull ProductSnippet poiSnippet, @NonNull Parcel parcel, int flags) {
        // OoiSnippet
        String id = (String) poiSnippet.get("id");
        // id and localId are read by key and cast, so a non-String value under either key throws
        // ClassCastException.
        String localId = (String) poiSnippet.get("localId");
        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeString(poiSnippet.getTitle());

        // Sub-objects
        parcel.writeParcelable(new CategoryWrapper(poiSnippet.getCategory()), flags);
        // Each wrapper writes its own fields, and writeParcelable records the wrapper class for
        // the read side.
        parcel.writeParcelable(new ApiLocationWrapper(poiSnippet.getPoint()), flags);
        parcel.writeParcelable(new IdObjectWrapper(poiSnippet.getPrimaryImage()), flags);
        parcel.writeParcelable(new MetaWrapper(poiSnippet.getMeta()), flags);
        parcel.writeParcelable(new RelatedRegionWrapper(poiSnippet.getPrimaryRegion()), flags);
        parcel.writeParcelable(new CommunityInfoWrapper(poiSnippet.getCommunityInfo()), flags);

        // Snippet
        parcel.writeParcelable(new I18nWrapper(poiSnippet.getI18n()), flags);

        // ProductSnippet
        parcel.writeParcelable(new PriceInfoWrapper(poiSnippet.getPriceInfo()), flags);
        // Brand is written last, in the same position readParcel expects it.
        parcel.writeParcelable(new BrandWrapper(poiSnippet.getBrand()), flags);
    }

    /**
     * Required public static CREATOR that rebuilds the wrapper through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ProductSnippetWrapper> CREATOR = new Parcelable.Creator<ProductSnippetWrapper>() {
        @Override
        public ProductSnippetWrapper createFromParcel(@NonNull Parcel in) {
            return new ProductSnippetWrapper(in);
        }

        @Override
        public ProductSnippetWrapper[] newArray(int size) {
            return new ProductSnippetWrapper[size];
        }
    };

    /**
     * Only used by CREATOR; it passes the incoming parcel to the base class.
     */
    private ProductSnippetWrapper(@NonNull Parcel in) {
        super(in);
    }

}
