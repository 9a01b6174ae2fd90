/*
 * Converts an OrganizationSnippet to and from an Android Parcel so it can cross Parcelable
 * boundaries. writeParcel writes the fields in a fixed sequence, and readParcel reads them back in
 * exactly that sequence before rebuilding the snippet through its builder. Nested values
 * (category, images, meta, i18n, stats) are delegated to their own wrapper classes. Labels are
 * flattened to an int array and the two follow flags to single bytes. CREATOR lets the platform
 * recreate a wrapper from a parcel through the private Parcel constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

public class OrganizationSnippetWrapper extends BaseParcelableWrapper<OrganizationSnippet> {

    public OrganizationSnippetWrapper(@NonNull OrganizationSnippet object) {
        super(object);
    }

    @NonNull
    @Override
    public OrganizationSnippet readParcel(@NonNull Parcel parcel) {
        // Parcel reads are positional, so every read here must match writeParcel one for one in
        // order and type; swapping two lines silently shifts every later field.
        String id = parcel.readString();
        String localId = parcel.readString();
        String title = parcel.readString();
        // Each nested value comes back as its wrapper, and value() unwraps it; the class loader is
        // passed so readParcelable can resolve the wrapper class name stored by writeParcelable.
        Category category = parcel.<CategoryWrapper>readParcelable(CategoryWrapper.class.getClassLoader()).value();
        IdObject primaryImage = parcel.<IdObjectWrapper>readParcelable(IdObjectWrapper.class.getClassLoader()).value();
        Meta meta = parcel.<MetaWrapper>readParcelable(MetaWrapper.class.getClassLoader()).value();
        I18n i18n = parcel.<I18nWrapper>readParcelable(I18nWrapper.class.getClassLoader()).value();
        IdObject backgroundImage = parcel.<IdObjectWrapper>readParcelable(IdObjectWrapper.class.getClassLoader()).value();
        String teaserText = parcel.readString();
        Stats stats = parcel.<StatsWrapper>readParcelable(StatsWrapper.class.getClassLoader()).value();
        // Labels arrive as the int array produced by ParcelableUtils.asIntArray and are turned
        // back into a Set of Label by the matching ParcelableUtils helper.
        Set<Label> labels = ParcelableUtils.setFromIntArray(parcel.createIntArray(), Label.class);
        // Booleans travel as bytes, so any nonzero byte reads as true; writeParcel only ever
        // writes 1 or 0.
        boolean followedByLoggedInUser = parcel.readByte() != 0;
        boolean followsLoggedInUser = parcel.readByte() != 0;

        // localId goes in through the generic set(key, value) call rather than a typed builder
        // method, mirroring how writeParcel reads it with get("localId").
        return OrganizationSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category)
                .primaryImage(primaryImage)
                .meta(meta)
                .i18n(i18n)
                .backgroundImage(backgroundImage)
                .teaserText(teaserText)
                .stats(stats)
                .labels(labels)
                .followedByLoggedInUser(followedByLoggedInUser)
                .followsLoggedInUser(followsLoggedInUser)
                .build();
    }

    @Override
    public void writeParcel(@NonNull OrganizationSnippet snippet, @NonNull Parcel parcel, int flags) {
        // id and localId are fetched by key and cast, so a non-String value under either key
        // throws ClassCastException here.
        String id = (String) snippet.get("id");
        String localId = (String) snippet.get("localId");
        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeString(snippet.getTitle());
        // Every nested object is wrapped so its own writeParcel handles its fields, and
        // writeParcelable records the wrapper class for readParcelable to resolve on the way back.
        parcel.writeParcelable(new CategoryWrapper(snippet.getCategory()), flags);
        parcel.writeParcelable(new IdObjectWrapper(snippet.getPrimaryImage()), flags);
        parcel.writeParcelable(new MetaWrapper(snippet.getMeta()), flags);
        parcel.writeParcelable(new I18nWrapper(snippet.getI18n()), flags);
        parcel.writeParcelable(new IdObjectWrapper(snippet.getBackgroundImage()), flags);
        parcel.writeString(snippet.getTeaserText());
        parcel.writeParcelable(new StatsWrapper(snippet.getStats()), flags);
        parcel.writeIntArray(ParcelableUtils.asIntArray(snippet.getLabels()));
        // Written as 1 or 0 so readParcel's nonzero test restores the flag; the two flags must
        // stay in this order.
        parcel.writeByte((byte) (snippet.followedByLoggedInUser() ? 1 : 0));
        parcel.writeByte((byte) (snippet.followsLoggedInUser() ? 1 : 0));
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects, so
     * renaming or removing it breaks unparcelling.
     */
    public static final Parcelable.Creator<OrganizationSnippetWrapper> CREATOR = new Parcelable.Creator<OrganizationSnippetWrapper>() {
        @Override
        public OrganizationSnippetWrapper createFromParcel(Parcel in) {
            return new OrganizationSnippetWrapper(in);
        }

        @Override
        public OrganizationSnippetWrapper[] newArray(int size) {
            return new OrganizationSnippetWrapper[size];
        }
    };

    /**
     * Only reachable through CREATOR; it hands the parcel to the base class instead of taking a
     * ready object.
     */
    private OrganizationSnippetWrapper(@NonNull Parcel in) {
        super(in);
    }

}
