package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Impairment;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * A {@link BaseParcelableWrapper} for the class
 * {@link Impairment Impairment}.
 *
 * @see BaseParcelableWrapper
 * @see Impairment Impairment
 */
public class ImpairmentWrapper extends BaseParcelableWrapper<Impairment>
{

	private ImpairmentWrapper( Parcel parcel ) {
		super( parcel );
	}

	/**
	 * Wraps the given value.
	 *
	 * @param value the object to store in this wrapper
	 */
	public ImpairmentWrapper( Impairment value ) {
		super( value );
	}

	/**
	 * Reads a value from the given parcel.
	 *
	 * @param parcel A Parcel to be read.
	 * @return A new value for this wrapper.
	 */
	@Override
	public Impairment readParcel( Parcel parcel ) {

		// object's own properties
		final String reportUrl = parcel.readString();
		// Fields are read in exactly the order writeParcel writes them: reportUrl, text,
		// classification, then properties.
		final String text = parcel.readString();
		// The classification wrapper may be null on read, and the builder below falls back to a
		// null classification in that case.
		final TagWrapper classificationBundle = parcel.readParcelable( TagWrapper.class.getClassLoader() );
		final List<Tag> properties = ParcelableUtils.asList( parcel.createTypedArray( TagWrapper.CREATOR ) );

		// construct the object
		return Impairment.builder()
			.reportUrl( reportUrl )
			.text( text )
			.classification( classificationBundle != null ? classificationBundle.value() : null )
			.properties( properties )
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
	public void writeParcel( Impairment value, Parcel parcel, int flags ) {

		// object's own properties
		parcel.writeString( value.getReportUrl() );
		parcel.writeString( value.getText() );
		parcel.writeParcelable( new TagWrapper( value.getClassification() ), flags );

		// getProperties() is dereferenced without a check, so it must be non-null; an empty list
		// yields an empty typed array.
		final int propertiesCount = value.getProperties().size();
		TagWrapper[] propertiesWrappers = new TagWrapper[propertiesCount];
		for (int i = 0; i < propertiesCount; i++) {
			propertiesWrappers[i] = new TagWrapper( value.getProperties().get( i ) );
		}
		// Written as a typed array so that createTypedArray with TagWrapper.CREATOR can restore
		// the tags in order.
		parcel.writeTypedArray( propertiesWrappers, flags );
	}

	/**
	 * Required by Parcelable; the framework reads this static field reflectively.
	 */
	public static final Creator<ImpairmentWrapper> CREATOR = new Creator<ImpairmentWrapper>() {
		@Override
		public ImpairmentWrapper createFromParcel( Parcel in ) {
			return new ImpairmentWrapper( in );
		}

		@Override
		public ImpairmentWrapper[] newArray( int size ) {
			return new ImpairmentWrapper[size];
		}
	};
}
