/*
 * Converts a SkiResortSnippet to and from an Android Parcel by wrapping it in a Parcelable.
 * writeParcel emits eighteen values in a fixed order: three strings, seven nested wrapper
 * parcelables, four ints, three more wrappers and a final string. readParcel consumes them in that
 * same order and passes them to the snippet builder. Nested objects go through their own wrappers
 * in this package, and CREATOR is how the platform turns a parcel back into a wrapper.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.SlopesInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SkiResortSnippetWrapper extends BaseParcelableWrapper<SkiResortSnippet> {

	public SkiResortSnippetWrapper(SkiResortSnippet object) {
		super(object);
	}

	/**
	 * Private, so rebuilding from a parcel only happens through CREATOR, which hands the parcel
	 * straight to the base class.
	 */
	private SkiResortSnippetWrapper(final Parcel in) {
		super(in);
	}

	@Override
	public SkiResortSnippet readParcel(final Parcel in) {
		// A Parcel carries no field names, so each read must match writeParcel in position and
		// type; swapping the first two readString calls would quietly exchange id and localId.
		final String id = in.readString();
		final String localId = in.readString();
		final String title = in.readString();
		// The wrapper's own class loader is passed so the class name that writeParcelable recorded
		// can be resolved, and value() unwraps the snippet field.
		final Category category = in.<CategoryWrapper>readParcelable(CategoryWrapper.class.getClassLoader()).value();
		final ApiLocation point = in.<ApiLocationWrapper>readParcelable(ApiLocationWrapper.class.getClassLoader()).value();
		final IdObject primaryImage = in.<IdObjectWrapper>readParcelable(IdObjectWrapper.class.getClassLoader()).value();
		final Meta meta = in.<MetaWrapper>readParcelable(MetaWrapper.class.getClassLoader()).value();
		final RelatedRegion primaryRegion = in.<RelatedRegionWrapper>readParcelable(RelatedRegionWrapper.class.getClassLoader()).value();
		final CommunityInfo communityInfo = in.<CommunityInfoWrapper>readParcelable(CommunityInfoWrapper.class.getClassLoader()).value();
		final I18n i18n = in.<I18nWrapper>readParcelable(I18nWrapper.class.getClassLoader()).value();
		// The enum travels as its ordinal. A constant at index 2 is written as 2 and restored as
		// OpenState.values()[2], so reordering constants changes how existing parcels decode, and
		// an out-of-range int throws ArrayIndexOutOfBoundsException.
		final OpenState openState = OpenState.values()[in.readInt()];
		final int openPercent = in.readInt();
		final int altitudeBase = in.readInt();
		final int altitudeTop = in.readInt();
		final SnowInfo snowInfo = in.<SnowInfoWrapper>readParcelable(SnowInfoWrapper.class.getClassLoader()).value();
		final LiftsInfo liftsInfo = in.<LiftsInfoWrapper>readParcelable(LiftsInfoWrapper.class.getClassLoader()).value();
		final SlopesInfo slopesInfo = in.<SlopesInfoWrapper>readParcelable(SlopesInfoWrapper.class.getClassLoader()).value();
		final String transmissionTime = in.readString();
		// localId is set under the string key "localId", the same key writeParcel reads it with.
		return SkiResortSnippet.builder()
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
				.openPercent(openPercent)
				.altitudeBase(altitudeBase)
				.altitudeTop(altitudeTop)
				.snowInfo(snowInfo)
				.liftsInfo(liftsInfo)
				.slopesInfo(slopesInfo)
				.transmissionTime(transmissionTime)
				.build();
	}

	@Override
	public void writeParcel(final SkiResortSnippet object, final Parcel dest, final int flags) {
		// id and localId are fetched by key through the generic get instead of typed getters.
		final String id = object.<String>get("id");
		final String localId = object.<String>get("localId");

		dest.writeString(id);
		dest.writeString(localId);
		dest.writeString(object.getTitle());
		// Each nested value gets a fresh wrapper and is written with the caller's flags.
		dest.writeParcelable(new CategoryWrapper(object.getCategory()), flags);
		dest.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
		dest.writeParcelable(new IdObjectWrapper(object.getPrimaryImage()), flags);
		dest.writeParcelable(new MetaWrapper(object.getMeta()), flags);
		dest.writeParcelable(new RelatedRegionWrapper(object.getPrimaryRegion()), flags);
		dest.writeParcelable(new CommunityInfoWrapper(object.getCommunityInfo()), flags);
		dest.writeParcelable(new I18nWrapper(object.getI18n()), flags);
		// Because ordinal() is called here, getOpenState() must return a non-null constant.
		dest.writeInt(object.getOpenState().ordinal());
		dest.writeInt(object.getOpenPercent());
		dest.writeInt(object.getAltitudeBase());
		dest.writeInt(object.getAltitudeTop());
		dest.writeParcelable(new SnowInfoWrapper(object.getSnowInfo()), flags);
		dest.writeParcelable(new LiftsInfoWrapper(object.getLiftsInfo()), flags);
		dest.writeParcelable(new SlopesInfoWrapper(object.getSlopesInfo()), flags);
		// Last of the eighteen values; a new field must be added at the same position in both
		// methods.
		dest.writeString(object.getTransmissionTime());
	}

	/**
	 * createFromParcel goes through the private Parcel constructor, and newArray supplies typed
	 * arrays of the requested size.
	 */
	public static final Parcelable.Creator<SkiResortSnippetWrapper> CREATOR = new Parcelable.Creator<SkiResortSnippetWrapper>() {
		@Override
		public SkiResortSnippetWrapper createFromParcel(final Parcel source) {
			return new SkiResortSnippetWrapper(source);
		}

		@Override
		public SkiResortSnippetWrapper[] newArray(final int size) {
			return new SkiResortSnippetWrapper[size];
		}
	};

}
