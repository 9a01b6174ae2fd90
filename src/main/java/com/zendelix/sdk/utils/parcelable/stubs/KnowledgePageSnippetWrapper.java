package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * A {@link BaseParcelableWrapper} for the class
 * {@link KnowledgePageSnippet KnowledgePageSnippet}.
 *
 * @see BaseParcelableWrapper
 * @see KnowledgePageSnippet KnowledgePageSnippet
 */
public class KnowledgePageSnippetWrapper extends BaseParcelableWrapper<KnowledgePageSnippet>
{

	private KnowledgePageSnippetWrapper( Parcel parcel ) {
		super( parcel );
	}

	/**
	 * Wraps the given value.
	 *
	 * @param value the object to store in this wrapper
	 */
	public KnowledgePageSnippetWrapper( KnowledgePageSnippet value ) {
		super( value );
	}

	/**
	 * Reads a value from the given parcel.
	 *
	 * @param parcel A Parcel to be read.
	 * @return A new value for this wrapper.
	 */
	@Override
	public KnowledgePageSnippet readParcel( Parcel parcel ) {

		// global properties
		final String id = parcel.readString();
		// These three global strings come first and must stay in the same order as the writes in
		// writeParcel.
		final String localId = parcel.readString();
		final String title = parcel.readString();

		// object's own properties
		final IdObjectWrapper primaryImageBundle = parcel.readParcelable( IdObjectWrapper.class.getClassLoader() );
		final MetaWrapper metaBundle = parcel.readParcelable( MetaWrapper.class.getClassLoader() );
		final I18nWrapper i18nBundle = parcel.readParcelable( I18nWrapper.class.getClassLoader() );
		final String name = parcel.readString();
		final String teaserTitle = parcel.readString();
		final String teaserText = parcel.readString();
		final IdObjectWrapper teaserImageBundle = parcel.readParcelable( IdObjectWrapper.class.getClassLoader() );
		// Labels are stored as an int array and rebuilt as a set, so their order and any
		// duplicates are not kept.
		final Set<Label> labels = ParcelableUtils.setFromIntArray( parcel.createIntArray(), Label.class );

		// construct the object
		return KnowledgePageSnippet.builder()
			.id( id )
			.set( "localId", localId )
			.title( title )
			.primaryImage( primaryImageBundle.value() )
			.meta( metaBundle.value() )
			.i18n( i18nBundle.value() )
			.name( name )
			.teaserTitle( teaserTitle )
			.teaserText( teaserText )
			.teaserImage( teaserImageBundle.value() )
			.labels( labels )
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
	public void writeParcel( KnowledgePageSnippet value, Parcel parcel, int flags ) {

		// global properties
		final String id = (String) value.get( "id" );
		final String localId = (String) value.get( "localId" );

		parcel.writeString( id );
		parcel.writeString( localId );
		parcel.writeString( value.getTitle() );

		// object's own properties
		parcel.writeParcelable( new IdObjectWrapper( value.getPrimaryImage() ), flags );
		parcel.writeParcelable( new MetaWrapper( value.getMeta() ), flags );
		parcel.writeParcelable( new I18nWrapper( value.getI18n() ), flags );
		parcel.writeString( value.getName() );
		parcel.writeString( value.getTeaserTitle() );
		parcel.writeString( value.getTeaserText() );
		parcel.writeParcelable( new IdObjectWrapper( value.getTeaserImage() ), flags );
		// The labels array is written last, matching its position as the final read.
		parcel.writeIntArray( ParcelableUtils.asIntArray( value.getLabels() ) );
	}

	/**
	 * The static CREATOR lets Android rebuild this wrapper from a Parcel.
	 */
	public static final Creator<KnowledgePageSnippetWrapper> CREATOR = new Creator<KnowledgePageSnippetWrapper>() {
		@Override
		public KnowledgePageSnippetWrapper createFromParcel( Parcel in ) {
			return new KnowledgePageSnippetWrapper( in );
		}

		@Override
		public KnowledgePageSnippetWrapper[] newArray( int size ) {
			return new KnowledgePageSnippetWrapper[size];
		}
	};
}
