/*
 * Carries a UserSnippet across an Android Parcel by flattening it into a fixed sequence of values
 * and rebuilding it through UserSnippet.builder(). writeParcel writes strings, nested objects
 * wrapped in their own wrapper classes, enum sets as int arrays and booleans as bytes, and
 * readParcel consumes exactly that sequence in the same order. Parcels carry no field names, so
 * the two methods must stay in lockstep: inserting, removing or reordering a step in one without
 * the other shifts every later read onto the wrong data. Android recreates instances through
 * CREATOR, which hands the parcel to the private constructor and on to BaseParcelableWrapper.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.ProfilePrivacyState;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class UserSnippetWrapper extends BaseParcelableWrapper<UserSnippet> {

    /**
     * Android's Parcelable contract looks up this public static field by name to rebuild wrappers
     * and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<UserSnippetWrapper> CREATOR = new Parcelable.Creator<UserSnippetWrapper>() {
        @Override
        public UserSnippetWrapper createFromParcel(Parcel in) {
            return new UserSnippetWrapper(in);
        }

        @Override
        public UserSnippetWrapper[] newArray(int size) {
            return new UserSnippetWrapper[size];
        }
    };

    public UserSnippetWrapper(UserSnippet original) {
        super(original);
    }

    /**
     * Only CREATOR calls this, so building a wrapper from a parcel stays on the Android
     * unmarshalling path.
     */
    private UserSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    public UserSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        // The cast assumes the next item is a CategoryWrapper, and writeParcel always writes a
        // fresh wrapper at this position, so a parcel it produced gives value() a wrapper to call
        // on; the same holds for each nested read below.
        @SuppressWarnings("ConstantConditions")
        Category category = ((CategoryWrapper) in.readParcelable(CategoryWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        IdObject primaryImage = ((IdObjectWrapper) in.readParcelable(IdObjectWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        Meta meta = ((MetaWrapper) in.readParcelable(MetaWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        RelatedRegion primaryRegion = ((RelatedRegionWrapper) in.readParcelable(RelatedRegionWrapper.class.getClassLoader())).value();
        @SuppressWarnings("ConstantConditions")
        I18n i18n = ((I18nWrapper) in.readParcelable(I18nWrapper.class.getClassLoader())).value();
        String teaserText = in.readString();
        // Labels arrive as an int array and are turned back into a Set<Label> by ParcelableUtils,
        // the counterpart of asIntArray in writeParcel; the privacy-state set on the next line
        // uses the same scheme.
        Set<Label> label = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
        Set<ProfilePrivacyState> profilePrivacyState = ParcelableUtils.setFromIntArray(in.createIntArray(), ProfilePrivacyState.class);
        @SuppressWarnings("ConstantConditions")
        Stats stats = ((StatsWrapper) in.readParcelable(StatsWrapper.class.getClassLoader())).value();
        // Each boolean occupies one byte: writeParcel stores 1 or 0, and any nonzero byte reads as
        // true.
        boolean followedByLoggedInUser = (in.readByte() != 0);
        boolean followsLoggedInUser = (in.readByte() != 0);

        // localId is restored through the generic set by key, mirroring the get("localId") used
        // when writing.
        return UserSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category)
                .primaryImage(primaryImage)
                .meta(meta)
                .primaryRegion(primaryRegion)
                .i18n(i18n)
                .teaserText(teaserText)
                .labels(label)
                .profilePrivacyState(profilePrivacyState)
                .stats(stats)
                .followedByLoggedInUser(followedByLoggedInUser)
                .followsLoggedInUser(followsLoggedInUser)
                .build();
    }

    @Override
    public void writeParcel(UserSnippet subject, Parcel dest, int flags) {
        String id = subject.get("id");
        String localId = subject.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(subject.getTitle());
        //noinspection unchecked
        dest.writeParcelable(new CategoryWrapper(subject.getCategory()), flags);
        //noinspection unchecked
        dest.writeParcelable(new IdObjectWrapper(subject.getPrimaryImage()), flags);
        //noinspection unchecked
        dest.writeParcelable(new MetaWrapper(subject.getMeta()), flags);
        //noinspection unchecked
        dest.writeParcelable(new RelatedRegionWrapper(subject.getPrimaryRegion()), flags);
        //noinspection unchecked
        dest.writeParcelable(new I18nWrapper(subject.getI18n()), flags);
        dest.writeString(subject.getTeaserText());
        //noinspection unchecked
        dest.writeIntArray(ParcelableUtils.asIntArray(subject.getLabels()));
        //noinspection unchecked
        dest.writeIntArray(ParcelableUtils.asIntArray(subject.getProfilePrivacyState()));
        //noinspection unchecked
        dest.writeParcelable(new StatsWrapper(subject.getStats()), flags);
        dest.writeByte((byte) (subject.followedByLoggedInUser() ? 1 : 0));
        dest.writeByte((byte) (subject.followsLoggedInUser() ? 1 : 0));
    }
}
