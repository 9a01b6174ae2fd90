/*
 * Converts a SkiRunSnippet to and from a Parcel through a Parcelable wrapper. writeParcel emits
 * thirteen values in a fixed order: three strings, seven nested wrapper parcelables and three
 * ints. readParcel reads them back in that order and passes them to SkiRunSnippet's builder. Both
 * sides must change together, because the parcel holds only positions, not names.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SkiRunSnippetWrapper extends BaseParcelableWrapper<SkiRunSnippet> {

	public SkiRunSnippetWrapper(SkiRunSnippet object) {
		super(object);
	}

	/**
	 * Reachable only through CREATOR, which hands the parcel to the base class.
	 */
	private SkiRunSnippetWrapper(final Parcel in) {
		super(in);
	}

	@Override
	public SkiRunSnippet readParcel(final Parcel in) {
		// The reads mirror writeParcel exactly: id, localId and title first, then the seven
		// wrappers, then the three ints.
		final String id = in.readString();
		final String localId = in.readString();
		final String title = in.readString();
		// Each nested object comes back as its wrapper, resolved with that wrapper's class loader,
		// and value() unwraps it.
		final Category category = in.<CategoryWrapper>readParcelable(CategoryWrapper.class.getClassLoader()).value();
		final ApiLocation point = in.<ApiLocationWrapper>readParcelable(ApiLocationWrapper.class.getClassLoader()).value();
		final IdObject primaryImage = in.<IdObjectWrapper>readParcelable(IdObjectWrapper.class.getClassLoader()).value();
		final Meta meta = in.<MetaWrapper>readParcelable(MetaWrapper.class.getClassLoader()).value();
		final RelatedRegion primaryRegion = in.<RelatedRegionWrapper>readParcelable(RelatedRegionWrapper.class.getClassLoader()).value();
		final CommunityInfo communityInfo = in.<CommunityInfoWrapper>readParcelable(CommunityInfoWrapper.class.getClassLoader()).value();
		final I18n i18n = in.<I18nWrapper>readParcelable(I18nWrapper.class.getClassLoader()).value();
		final OpenState openState = OpenState.values()[in.readInt()];
		// Difficulty uses the same ordinal scheme as the open state: written value 1 becomes
		// DifficultyLabel.values()[1]. Any index at or past the constant count throws
		// ArrayIndexOutOfBoundsException.
		final DifficultyLabel difficulty = DifficultyLabel.values()[in.readInt()];
		final int length = in.readInt();
		// localId goes in under the "localId" key, matching the key writeParcel reads.
		return SkiRunSnippet.builder()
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
				.openState(openState)
				.difficulty(difficulty)
				.length(length)
				.build();
	}

	@Override
	public void writeParcel(final SkiRunSnippet object, final Parcel dest, final int flags) {
		// id and localId are read by key rather than through getters, so they pair with the
		// builder's id() and set("localId").
		final String id = object.<String>get("id");
		final String localId = object.<String>get("localId");

		dest.writeString(id);
		dest.writeString(localId);
		dest.writeString(object.getTitle());
		dest.writeParcelable(new CategoryWrapper(object.getCategory()), flags);
		dest.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
		dest.writeParcelable(new IdObjectWrapper(object.getPrimaryImage()), flags);
		dest.writeParcelable(new MetaWrapper(object.getMeta()), flags);
		dest.writeParcelable(new RelatedRegionWrapper(object.getPrimaryRegion()), flags);
		dest.writeParcelable(new CommunityInfoWrapper(object.getCommunityInfo()), flags);
		dest.writeParcelable(new I18nWrapper(object.getI18n()), flags);
		dest.writeInt(object.getOpenState().ordinal());
		// getOpenState() and getDifficulty() must both return non-null constants, since ordinal()
		// is called on each.
		dest.writeInt(object.getDifficulty().ordinal());
		dest.writeInt(object.getLength());
	}

	/**
	 * Rebuilds wrappers through the private Parcel constructor; newArray returns an empty typed
	 * array of the given size.
	 */
	public static final Parcelable.Creator<SkiRunSnippetWrapper> CREATOR = new Parcelable.Creator<SkiRunSnippetWrapper>() {
		@Override
		public SkiRunSnippetWrapper createFromParcel(final Parcel source) {
			return new SkiRunSnippetWrapper(source);
		}

		@Override
		public SkiRunSnippetWrapper[] newArray(final int size) {
			return new SkiRunSnippetWrapper[size];
		}
	};

}
