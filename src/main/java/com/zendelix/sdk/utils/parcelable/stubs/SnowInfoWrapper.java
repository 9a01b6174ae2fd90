/*
 * Converts a SnowInfo to and from a Parcel as seven values: a string, four ints, then two strings.
 * readParcel reads them in that order and rebuilds the object with SnowInfo's builder, and the ski
 * resort snippet wrapper nests this wrapper.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SnowInfoWrapper extends BaseParcelableWrapper<SnowInfo> {

	public SnowInfoWrapper(SnowInfo object) {
		super(object);
	}

	private SnowInfoWrapper(final Parcel in) {
		super(in);
	}

	@Override
	public SnowInfo readParcel(final Parcel in) {
		// Reads must mirror writeParcel exactly: the string, then the four snowfall ints, then
		// both quality strings.
		final String lastSnowfall = in.readString();
		final int snowfallTop = in.readInt();
		final int snowfallTotalTop = in.readInt();
		final int snowfallBase = in.readInt();
		final int snowfallTotalBase = in.readInt();
		final String snowQualityTop = in.readString();
		final String snowQualityBase = in.readString();
		return SnowInfo.builder()
				.lastSnowfall(lastSnowfall)
				.snowfallTop(snowfallTop)
				.snowfallTotalTop(snowfallTotalTop)
				.snowfallBase(snowfallBase)
				.snowfallTotalBase(snowfallTotalBase)
				.snowQualityTop(snowQualityTop)
				.snowQualityBase(snowQualityBase)
				.build();
	}

	@Override
	public void writeParcel(final SnowInfo object, final Parcel dest, final int flags) {
		// Each string is written with writeString, and the four ints sit between the strings in
		// the same order readParcel expects.
		dest.writeString(object.getLastSnowfall());
		dest.writeInt(object.getSnowfallTop());
		dest.writeInt(object.getSnowfallTotalTop());
		dest.writeInt(object.getSnowfallBase());
		dest.writeInt(object.getSnowfallTotalBase());
		dest.writeString(object.getSnowQualityTop());
		dest.writeString(object.getSnowQualityBase());
	}

	/**
	 * Returns 0 because only strings and ints are written, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Rebuilds wrappers through the private Parcel constructor and supplies arrays of the
	 * requested size.
	 */
	public static final Parcelable.Creator<SnowInfoWrapper> CREATOR = new Parcelable.Creator<SnowInfoWrapper>() {
		@Override
		public SnowInfoWrapper createFromParcel(final Parcel source) {
			return new SnowInfoWrapper(source);
		}

		@Override
		public SnowInfoWrapper[] newArray(final int size) {
			return new SnowInfoWrapper[size];
		}
	};

}
