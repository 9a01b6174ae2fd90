/*
 * Parcels a ForYouFeedItem as its button text, its item count, its image as an IdObjectWrapper,
 * and then its content ids as a typed array of IdObjectWrappers. readParcel reads them back in
 * that same order.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.feed.ForYouFeedItem;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.sdk.utils.parcelable.stubs.IdObjectWrapper;

import java.util.List;

class ForYouFeedItemWrapper extends BaseParcelableWrapper<ForYouFeedItem> {

	public static final Creator<ForYouFeedItemWrapper> CREATOR = new Creator<ForYouFeedItemWrapper>() {
		@Override
		public ForYouFeedItemWrapper createFromParcel(Parcel in) {
			return new ForYouFeedItemWrapper(in);
		}

		@Override
		public ForYouFeedItemWrapper[] newArray(int size) {
			return new ForYouFeedItemWrapper[size];
		}
	};

	public ForYouFeedItemWrapper(ForYouFeedItem item) {
		super(item);
	}

	public ForYouFeedItemWrapper(Parcel in) {
		super(in);
	}

	@Override
	public ForYouFeedItem readParcel(Parcel in) {
		String buttonText = in.readString();
		int itemCount = in.readInt();
		IdObject image = ((IdObjectWrapper) in.readParcelable(IdObjectWrapper.class.getClassLoader())).value();
		// createTypedArray reads the length that writeTypedArray wrote and builds each element
		// through IdObjectWrapper.CREATOR. asList then turns that array into the List<IdObject>
		// passed to the builder.
		List<IdObject> contentIds = ParcelableUtils.asList(in.createTypedArray(IdObjectWrapper.CREATOR));

		return ForYouFeedItem.builder()
				.buttonText(buttonText).itemCount(itemCount).image(image).contentIds(contentIds)
				.build();
	}

	@Override
	public void writeParcel(ForYouFeedItem obj, Parcel dest, int objFlags) {
		// When called from BaseParcelableWrapper.writeToParcel, value() is the same object as obj,
		// because that method passes in its stored value.
		dest.writeString(value().getButtonText());
		dest.writeInt(value().getItemCount());
		dest.writeParcelable(new IdObjectWrapper(obj.getImage()), objFlags);
		// Each content id gets its own wrapper so that writeTypedArray can write it. For example,
		// three ids give an array of length 3, and readParcel recreates three elements.
		IdObjectWrapper[] contentArray = new IdObjectWrapper[obj.getContentIds().size()];
		for (int i = 0; i < contentArray.length; i++) {
			contentArray[i] = new IdObjectWrapper(obj.getContentIds().get(i));
		}
		dest.writeTypedArray(contentArray, objFlags);
	}

}
