/*
 * Flattens a StorySnippet into a Parcel and rebuilds it through the StorySnippet builder. Plain
 * strings are written directly. Each nested object, namely category, location, primary image,
 * meta, primary region, community info and i18n, goes through its own wrapper class. Labels travel
 * as an int array, and properties travel as a typed array of TagWrapper. readParcel consumes these
 * pieces in exactly the sequence writeParcel produces them, so the two methods must be changed
 * together.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class StorySnippetWrapper extends BaseParcelableWrapper<StorySnippet> {

    public static final Parcelable.Creator<StorySnippetWrapper> CREATOR = new Parcelable.Creator<StorySnippetWrapper>() {
        @Override
        public StorySnippetWrapper createFromParcel(Parcel source) {
            return new StorySnippetWrapper(source);
        }

        @Override
        public StorySnippetWrapper[] newArray(int size) {
            return new StorySnippetWrapper[size];
        }
    };

    public StorySnippetWrapper(StorySnippet valueToWrap) {
        super(valueToWrap);
    }

    private StorySnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    public StorySnippet readParcel(Parcel source) {
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        // Each nested value is read with its wrapper's class loader so the Parcel can instantiate
        // that wrapper; value() then yields the unwrapped object for the builder.
        CategoryWrapper categoryWrapper = source.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper apiLocationWrapper = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImageWrapper = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = source.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegionWrapper = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = source.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = source.readString();
        // The labels arrive as an int array, and ParcelableUtils turns them back into a Set of
        // Label, mirroring asIntArray in writeParcel.
        Set<Label> labels = ParcelableUtils.setFromIntArray(source.createIntArray(), Label.class);
        TagWrapper[] propertiesArray = source.createTypedArray(TagWrapper.CREATOR);

        return StorySnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(categoryWrapper.value())
                .point(apiLocationWrapper.value())
                .primaryImage(primaryImageWrapper.value())
                .meta(metaWrapper.value())
                .primaryRegion(primaryRegionWrapper.value())
                .communityInfo(communityInfoWrapper.value())
                .i18n(i18nWrapper.value())
                .teaserText(teaserText)
                .labels(labels)
                .properties(ParcelableUtils.asList(propertiesArray))
                .build();
    }

    @Override
    public void writeParcel(StorySnippet value, Parcel dest, int flags) {
        // Both values come from the generic key lookup and are cast to String, so a value of
        // another type under either key raises ClassCastException here.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeString(value.getTeaserText());
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));

        // Each Tag is wrapped in a TagWrapper so the list can go out through writeTypedArray and
        // be rebuilt with TagWrapper.CREATOR; the array length equals the number of properties.
        TagWrapper[] propertiesArray = new TagWrapper[value.getProperties().size()];
        for (int index = 0; index < propertiesArray.length; index++) {
            propertiesArray[index] = new TagWrapper(value.getProperties().get(index));
        }
        //noinspection unchecked
        dest.writeTypedArray(propertiesArray, flags);
    }

}
