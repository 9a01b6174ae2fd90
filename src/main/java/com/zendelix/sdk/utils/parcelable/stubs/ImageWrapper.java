package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

/**
 * A {@link BaseParcelableWrapper} for the class
 * {@link com.zendelix.sdk.objects.ooi.verbose.Image Image}.
 *
 * @see BaseParcelableWrapper
 * @see com.zendelix.sdk.objects.ooi.verbose.Image Image
 */
public class ImageWrapper extends BaseParcelableWrapper<Image>
{

	private ImageWrapper( Parcel parcel ) {
		super( parcel );
	}

	/**
	 * Wraps the given value.
	 *
	 * @param value the object to store in this wrapper
	 */
	public ImageWrapper( Image value ) {
		super( value );
	}

	/**
	 * Reads a value from the given parcel.
	 *
	 * @param parcel A Parcel to be read.
	 * @return A new value for this wrapper.
	 */
	@Override
	public Image readParcel( Parcel parcel ) {

		// global properties
		final String id = parcel.readString();
		// The read order must match writeParcel field for field, because a Parcel holds no field
		// names; swapping any two reads misaligns every later value.
		final String localId = parcel.readString();
		final String title = parcel.readString();

		// object's own properties
		final Set<ImageSnippet.Relation> relations = ParcelableUtils.setFromIntArray( parcel.createIntArray(), ImageSnippet.Relation.class );
		// Each wrapper is read back with its own class loader so the nested Creator can be found;
		// the value inside may still be null even when the wrapper is present.
		final ApiLocationWrapper pointBundle = parcel.readParcelable( ApiLocationWrapper.class.getClassLoader() );
		final MetaWrapper metaBundle = parcel.readParcelable( MetaWrapper.class.getClassLoader() );
		final VideoInfoWrapper videoInfoBundle = parcel.readParcelable( VideoInfoWrapper.class.getClassLoader() );
		final AudioInfoWrapper audioInfoBundle = parcel.readParcelable( AudioInfoWrapper.class.getClassLoader() );
		final TextsWrapper textsBundle = parcel.readParcelable( TextsWrapper.class.getClassLoader() );
		// createTypedArray pairs with writeTypedArray below and rebuilds the coordinate list in
		// its written order.
		final List<CoordinatesItem> coordinates = ParcelableUtils.asList( parcel.createTypedArray( CoordinatesItemWrapper.CREATOR ) );
		final String downloadUrl = parcel.readString();

		// construct the object
		return Image.builder()
			.id( id )
			.set( "localId", localId )
			.title( title )
			.relations( relations )
			.point( pointBundle.value() )
			.meta( metaBundle.value() )
			.videoInfo( videoInfoBundle.value() )
			.audioInfo( audioInfoBundle.value() )
			.texts( textsBundle.value() )
			.coordinates( coordinates )
			.downloadUrl( downloadUrl )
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
	public void writeParcel( Image value, Parcel parcel, int flags ) {

		// global properties
		final String id = (String) value.get( "id" );
		// localId is fetched through the generic getter and written even when absent, so the
		// reader always finds a string slot, possibly null, at this position.
		final String localId = (String) value.get( "localId" );

		parcel.writeString( id );
		parcel.writeString( localId );
		parcel.writeString( value.getTitle() );

		// object's own properties
		parcel.writeIntArray( ParcelableUtils.asIntArray( value.getRelations() ) );
		parcel.writeParcelable( new ApiLocationWrapper( value.getPoint() ), flags );
		parcel.writeParcelable( new MetaWrapper( value.getMeta() ), flags );
		parcel.writeParcelable( new VideoInfoWrapper( value.getVideoInfo() ), flags );
		parcel.writeParcelable( new AudioInfoWrapper( value.getAudioInfo() ), flags );
		parcel.writeParcelable( new TextsWrapper( value.getTexts() ), flags );

		// getCoordinates() must not return null here, since its size is taken directly; an empty
		// list writes an empty typed array.
		final int coordinatesCount = value.getCoordinates().size();
		CoordinatesItemWrapper[] coordinatesWrappers = new CoordinatesItemWrapper[coordinatesCount];
		for (int i = 0; i < coordinatesCount; i++) {
			coordinatesWrappers[i] = new CoordinatesItemWrapper( value.getCoordinates().get( i ) );
		}
		parcel.writeTypedArray( coordinatesWrappers, flags );

		parcel.writeString( value.getDownloadUrl() );
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild the wrapper from a Parcel.
	 */
	public static final Creator<ImageWrapper> CREATOR = new Creator<ImageWrapper>() {
		@Override
		public ImageWrapper createFromParcel( Parcel in ) {
			return new ImageWrapper( in );
		}

		@Override
		public ImageWrapper[] newArray( int size ) {
			return new ImageWrapper[size];
		}
	};
}
