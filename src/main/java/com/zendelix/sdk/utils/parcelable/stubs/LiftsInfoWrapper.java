package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A {@link BaseParcelableWrapper} for the class
 * {@link LiftsInfo LiftsInfo}.
 *
 * @see BaseParcelableWrapper
 * @see LiftsInfo LiftsInfo
 */
class LiftsInfoWrapper extends BaseParcelableWrapper<LiftsInfo>
{

	private LiftsInfoWrapper( Parcel parcel ) {
		super( parcel );
	}

	/**
	 * Returns 0 because no file descriptors are written, only plain ints.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Wraps the given value.
	 *
	 * @param value the object to store in this wrapper
	 */
	public LiftsInfoWrapper( LiftsInfo value ) {
		super( value );
	}

	/**
	 * Reads a value from the given parcel.
	 *
	 * @param parcel A Parcel to be read.
	 * @return A new value for this wrapper.
	 */
	@Override
	public LiftsInfo readParcel( Parcel parcel ) {

		// object's own properties
		final int total = parcel.readInt();
		final int open = parcel.readInt();
		final int railwayTotal = parcel.readInt();
		final int cabinTotal = parcel.readInt();
		final int gondolaTotal = parcel.readInt();
		final int chairTotal = parcel.readInt();
		final int dragTotal = parcel.readInt();
		final int conveyorBeltTotal = parcel.readInt();
		final int railwayOpen = parcel.readInt();
		final int cabinOpen = parcel.readInt();
		final int gondolaOpen = parcel.readInt();
		final int chairOpen = parcel.readInt();
		final int dragOpen = parcel.readInt();
		final int conveyorBeltOpen = parcel.readInt();

		// construct the object
		return LiftsInfo.builder()
			.total( total )
			.open( open )
			.railwayTotal( railwayTotal )
			.cabinTotal( cabinTotal )
			.gondolaTotal( gondolaTotal )
			.chairTotal( chairTotal )
			.dragTotal( dragTotal )
			.conveyorBeltTotal( conveyorBeltTotal )
			.railwayOpen( railwayOpen )
			.cabinOpen( cabinOpen )
			.gondolaOpen( gondolaOpen )
			.chairOpen( chairOpen )
			.dragOpen( dragOpen )
			.conveyorBeltOpen( conveyorBeltOpen )
			.build();
	}

	/**
	 * Writes the given value to the parcel.
	 *
	 * @param value the value to write
	 * @param parcel the parcel holding the parceled data
	 * @param flags information about special directives for parceling.
	 */
	@Override
	public void writeParcel( LiftsInfo value, Parcel parcel, int flags ) {

		// object's own properties
		parcel.writeInt( value.getTotal() );
		parcel.writeInt( value.getOpen() );
		parcel.writeInt( value.getRailwayTotal() );
		parcel.writeInt( value.getCabinTotal() );
		parcel.writeInt( value.getGondolaTotal() );
		parcel.writeInt( value.getChairTotal() );
		parcel.writeInt( value.getDragTotal() );
		parcel.writeInt( value.getConveyorBeltTotal() );
		// The per-type open counts follow all the per-type totals instead of being interleaved
		// with them; the reader relies on this grouping.
		parcel.writeInt( value.getRailwayOpen() );
		parcel.writeInt( value.getCabinOpen() );
		parcel.writeInt( value.getGondolaOpen() );
		parcel.writeInt( value.getChairOpen() );
		parcel.writeInt( value.getDragOpen() );
		parcel.writeInt( value.getConveyorBeltOpen() );
	}

	/**
	 * CREATOR is required for Android to rebuild LiftsInfoWrapper from a Parcel.
	 */
	public static final Creator<LiftsInfoWrapper> CREATOR = new Creator<LiftsInfoWrapper>() {
		@Override
		public LiftsInfoWrapper createFromParcel( Parcel in ) {
			return new LiftsInfoWrapper( in );
		}

		@Override
		public LiftsInfoWrapper[] newArray( int size ) {
			return new LiftsInfoWrapper[size];
		}
	};
}
