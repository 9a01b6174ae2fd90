package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A {@link BaseParcelableWrapper} for the class
 * {@link License License}.
 *
 * @see BaseParcelableWrapper
 * @see License License
 */
class LicenseWrapper extends BaseParcelableWrapper<License>
{

	private LicenseWrapper( Parcel parcel ) {
		super( parcel );
	}

	/**
	 * Wraps the given value.
	 *
	 * @param value the object to store in this wrapper
	 */
	public LicenseWrapper( License value ) {
		super( value );
	}

	/**
	 * Reads a value from the given parcel.
	 *
	 * @param parcel A Parcel to be read.
	 * @return A new value for this wrapper.
	 */
	@Override
	public License readParcel( Parcel parcel ) {

		// global properties
		final String id = parcel.readString();
		// License has no title slot, so the layout is id, localId, shortTitle, url; the reads must
		// follow this exact order.
		final String localId = parcel.readString();

		// object's own properties
		final String shortTitle = parcel.readString();
		final String url = parcel.readString();

		// construct the object
		final License object = License.builder()
			.id( id )
			.set( "localId", localId )
			.shortTitle( shortTitle )
			.url( url )
			.build();

		return object;
	}

	/**
	 * Writes the given value to the parcel.
	 *
	 * @param value the value to write
	 * @param parcel the parcel holding the parceled data
	 * @param flags information about special directives for parceling.
	 */
	@Override
	public void writeParcel( License value, Parcel parcel, int flags ) {

		// global properties
		final String id = (String) value.get( "id" );
		final String localId = (String) value.get( "localId" );

		parcel.writeString( id );
		parcel.writeString( localId );

		// object's own properties
		parcel.writeString( value.getShort() );
		parcel.writeString( value.getUrl() );
	}

	/**
	 * CREATOR is the static factory Android needs to rebuild the wrapper from a Parcel.
	 */
	public static final Creator<LicenseWrapper> CREATOR = new Creator<LicenseWrapper>() {
		@Override
		public LicenseWrapper createFromParcel( Parcel in ) {
			return new LicenseWrapper( in );
		}

		@Override
		public LicenseWrapper[] newArray( int size ) {
			return new LicenseWrapper[size];
		}
	};
}
