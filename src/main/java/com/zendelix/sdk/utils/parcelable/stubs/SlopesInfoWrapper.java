/*
 * Converts a SlopesInfo to and from a Parcel as eleven consecutive ints: slope counts, total and
 * open lengths, snowmaking length, and total and open lengths for blue, red and black. writeParcel
 * and readParcel use the same order, and the snippet wrappers nest this wrapper inside their own
 * parcels.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.SlopesInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SlopesInfoWrapper extends BaseParcelableWrapper<SlopesInfo> {

	public SlopesInfoWrapper(SlopesInfo object) {
		super(object);
	}

	private SlopesInfoWrapper(final Parcel in) {
		super(in);
	}

	@Override
	public SlopesInfo readParcel(final Parcel in) {
		// Eleven ints are read in exactly the order writeParcel wrote them; since every value is
		// an int, a swapped pair would go unnoticed.
		final int total = in.readInt();
		final int open = in.readInt();
		final int lengthTotal = in.readInt();
		final int lengthOpen = in.readInt();
		final int snowmakingLengthTotal = in.readInt();
		final int blueLengthTotal = in.readInt();
		final int blueLengthOpen = in.readInt();
		final int redLengthTotal = in.readInt();
		final int redLengthOpen = in.readInt();
		final int blackLengthTotal = in.readInt();
		final int blackLengthOpen = in.readInt();
		return SlopesInfo.builder()
				.total(total)
				.open(open)
				.lengthTotal(lengthTotal)
				.lengthOpen(lengthOpen)
				.snowmakingLengthTotal(snowmakingLengthTotal)
				.blueLengthTotal(blueLengthTotal)
				.blueLengthOpen(blueLengthOpen)
				.redLengthTotal(redLengthTotal)
				.redLengthOpen(redLengthOpen)
				.blackLengthTotal(blackLengthTotal)
				.blackLengthOpen(blackLengthOpen)
				.build();
	}

	@Override
	public void writeParcel(final SlopesInfo object, final Parcel dest, final int flags) {
		// A getter returning a boxed null here would fail on unboxing before anything is written.
		dest.writeInt(object.getTotal());
		dest.writeInt(object.getOpen());
		dest.writeInt(object.getLengthTotal());
		dest.writeInt(object.getLengthOpen());
		dest.writeInt(object.getSnowmakingLengthTotal());
		dest.writeInt(object.getBlueLengthTotal());
		dest.writeInt(object.getBlueLengthOpen());
		dest.writeInt(object.getRedLengthTotal());
		dest.writeInt(object.getRedLengthOpen());
		dest.writeInt(object.getBlackLengthTotal());
		dest.writeInt(object.getBlackLengthOpen());
	}

	/**
	 * Returns 0 because the parcel holds plain ints and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * createFromParcel routes through the private Parcel constructor; newArray returns typed
	 * arrays of the requested size.
	 */
	public static final Parcelable.Creator<SlopesInfoWrapper> CREATOR = new Parcelable.Creator<SlopesInfoWrapper>() {
		@Override
		public SlopesInfoWrapper createFromParcel(final Parcel source) {
			return new SlopesInfoWrapper(source);
		}

		@Override
		public SlopesInfoWrapper[] newArray(final int size) {
			return new SlopesInfoWrapper[size];
		}
	};

}
