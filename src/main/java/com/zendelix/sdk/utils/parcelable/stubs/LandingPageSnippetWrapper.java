package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A {@link BaseParcelableWrapper} for the class
 * {@link LandingPageSnippet LandingPageSnippet}.
 *
 * @see BaseParcelableWrapper
 * @see LandingPageSnippet LandingPageSnippet
 */
class LandingPageSnippetWrapper extends BaseParcelableWrapper<LandingPageSnippet>
{

	private LandingPageSnippetWrapper( Parcel parcel ) {
		super( parcel );
	}

	/**
	 * Wraps the given value.
	 *
	 * @param value the object to store in this wrapper
	 */
	public LandingPageSnippetWrapper( LandingPageSnippet value ) {
		super( value );
	}

	/**
	 * Reads a value from the given parcel.
	 *
	 * @param parcel A Parcel to be read.
	 * @return A new value for this wrapper.
	 */
	@Override
	public LandingPageSnippet readParcel( Parcel parcel ) {

		// global properties
		final String id = parcel.readString();
		// The read order id, localId, title, image, meta, i18n, teaserText mirrors the write order
		// exactly; any change must be made on both sides.
		final String localId = parcel.readString();
		final String title = parcel.readString();

		// object's own properties
		final IdObjectWrapper primaryImageBundle = parcel.readParcelable( IdObjectWrapper.class.getClassLoader() );
		final MetaWrapper metaBundle = parcel.readParcelable( MetaWrapper.class.getClassLoader() );
		final I18nWrapper i18nBundle = parcel.readParcelable( I18nWrapper.class.getClassLoader() );
		final String teaserText = parcel.readString();

		// construct the object
		return LandingPageSnippet.builder()
			.id( id )
			.set( "localId", localId )
			.title( title )
			.primaryImage( primaryImageBundle.value() )
			.meta( metaBundle.value() )
			.i18n( i18nBundle.value() )
			.teaserText( teaserText )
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
	public void writeParcel( LandingPageSnippet value, Parcel parcel, int flags ) {

		// global properties
		final String id = (String) value.get( "id" );
		// localId is read from the generic property map rather than a getter, and is written even
		// when it is null.
		final String localId = (String) value.get( "localId" );

		parcel.writeString( id );
		parcel.writeString( localId );
		parcel.writeString( value.getTitle() );

		// object's own properties
		parcel.writeParcelable( new IdObjectWrapper( value.getPrimaryImage() ), flags );
		parcel.writeParcelable( new MetaWrapper( value.getMeta() ), flags );
		parcel.writeParcelable( new I18nWrapper( value.getI18n() ), flags );
		parcel.writeString( value.getTeaserText() );
	}

	/**
	 * Android uses this CREATOR to rebuild the wrapper when unparceling.
	 */
	public static final Creator<LandingPageSnippetWrapper> CREATOR = new Creator<LandingPageSnippetWrapper>() {
		@Override
		public LandingPageSnippetWrapper createFromParcel( Parcel in ) {
			return new LandingPageSnippetWrapper( in );
		}

		@Override
		public LandingPageSnippetWrapper[] newArray( int size ) {
			return new LandingPageSnippetWrapper[size];
		}
	};
}
