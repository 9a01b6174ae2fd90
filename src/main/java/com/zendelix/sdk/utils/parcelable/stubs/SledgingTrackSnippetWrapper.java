/*
 * Converts a SledgingTrackSnippet to and from a Parcel through a Parcelable wrapper. writeParcel
 * emits twelve values in a fixed order: three strings, seven nested wrapper parcelables, then the
 * open state's ordinal and the length. readParcel reads them in the same order and passes them to
 * the snippet builder. Any field added must go at the same position in both methods.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SledgingTrackSnippetWrapper extends BaseParcelableWrapper<SledgingTrackSnippet> {

	public SledgingTrackSnippetWrapper(SledgingTrackSnippet object) {
		super(object);
	}

	/**
	 * Private, so a parcel only becomes a wrapper through CREATOR.
	 */
	private SledgingTrackSnippetWrapper(final Parcel in) {
		super(in);
	}

	@Override
	public SledgingTrackSnippet readParcel(final Parcel in) {
		// Read order and types must match writeParcel one for one, because a Parcel is read by
		// position.
		final String id = in.readString();
		final String localId = in.readString();
		final String title = in.readString();
		// Each nested object is unwrapped from its own wrapper, using that wrapper's class loader
		// to resolve the class name written into the parcel.
		final Category category = in.<CategoryWrapper>readParcelable(CategoryWrapper.class.getClassLoader()).value();
		final ApiLocation point = in.<ApiLocationWrapper>readParcelable(ApiLocationWrapper.class.getClassLoader()).value();
		final IdObject primaryImage = in.<IdObjectWrapper>readParcelable(IdObjectWrapper.class.getClassLoader()).value();
		final Meta meta = in.<MetaWrapper>readParcelable(MetaWrapper.class.getClassLoader()).value();
		final RelatedRegion primaryRegion = in.<RelatedRegionWrapper>readParcelable(RelatedRegionWrapper.class.getClassLoader()).value();
		final CommunityInfo communityInfo = in.<CommunityInfoWrapper>readParcelable(CommunityInfoWrapper.class.getClassLoader()).value();
		final I18n i18n = in.<I18nWrapper>readParcelable(I18nWrapper.class.getClassLoader()).value();
		// A written ordinal of 0 restores OpenState.values()[0]. Reordering the constants remaps
		// stored parcels, and an index out of range throws ArrayIndexOutOfBoundsException.
		final OpenState openState = OpenState.values()[in.readInt()];
		final int length = in.readInt();
		// id uses the typed setter, while localId goes in under the "localId" key that writeParcel
		// also uses.
		return SledgingTrackSnippet.builder()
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
				.length(length)
				.build();
	}

	@Override
	public void writeParcel(final SledgingTrackSnippet object, final Parcel dest, final int flags) {
		// Both identifiers are fetched by key through the generic get, matching how readParcel
		// sets them.
		final String id = object.<String>get("id");
		final String localId = object.<String>get("localId");

		dest.writeString(id);
		dest.writeString(localId);
		dest.writeString(object.getTitle());
		// Every nested value is wrapped fresh and written with the caller's flags, in the order
		// readParcel expects.
		dest.writeParcelable(new CategoryWrapper(object.getCategory()), flags);
		dest.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
		dest.writeParcelable(new IdObjectWrapper(object.getPrimaryImage()), flags);
		dest.writeParcelable(new MetaWrapper(object.getMeta()), flags);
		dest.writeParcelable(new RelatedRegionWrapper(object.getPrimaryRegion()), flags);
		dest.writeParcelable(new CommunityInfoWrapper(object.getCommunityInfo()), flags);
		dest.writeParcelable(new I18nWrapper(object.getI18n()), flags);
		// ordinal() is called here, so the open state must be non-null.
		dest.writeInt(object.getOpenState().ordinal());
		dest.writeInt(object.getLength());
	}

	/**
	 * Called to rebuild wrappers: createFromParcel uses the private Parcel constructor, and
	 * newArray sizes typed arrays.
	 */
	public static final Parcelable.Creator<SledgingTrackSnippetWrapper> CREATOR = new Parcelable.Creator<SledgingTrackSnippetWrapper>() {
		@Override
		public SledgingTrackSnippetWrapper createFromParcel(final Parcel source) {
			return new SledgingTrackSnippetWrapper(source);
		}

		@Override
		public SledgingTrackSnippetWrapper[] newArray(final int size) {
			return new SledgingTrackSnippetWrapper[size];
		}
	};

}
