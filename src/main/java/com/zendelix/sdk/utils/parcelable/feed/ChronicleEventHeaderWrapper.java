/*
 * Parcels a FeedItemHeader as its action title, then its action time, then its actor, which is
 * handed to ChronicleActorWrapper. CommentFeedItemWrapper nests this class for its header.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;

import com.zendelix.sdk.objects.feed.ChronicleActor;
import com.zendelix.sdk.objects.feed.FeedItemHeader;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ChronicleEventHeaderWrapper extends BaseParcelableWrapper<FeedItemHeader> {

	public static final Creator<ChronicleEventHeaderWrapper> CREATOR = new Creator<ChronicleEventHeaderWrapper>() {
		@Override
		public ChronicleEventHeaderWrapper createFromParcel(Parcel in) {
			return new ChronicleEventHeaderWrapper(in);
		}

		@Override
		public ChronicleEventHeaderWrapper[] newArray(int size) {
			return new ChronicleEventHeaderWrapper[size];
		}
	};

	public ChronicleEventHeaderWrapper(FeedItemHeader header) {
		super(header);
	}

	private ChronicleEventHeaderWrapper(Parcel in) {
		super(in);
	}

	@Override
	public FeedItemHeader readParcel(Parcel in) {
		String actionTitle = in.readString();
		String actionTime = in.readString();
		// writeParcel always writes an actor wrapper, even when there is no actor. So
		// readParcelable returns a wrapper here, and its value() is null when the header had no
		// actor.
		ChronicleActor chronicleActor = ((ChronicleActorWrapper) in.readParcelable(ChronicleActorWrapper.class.getClassLoader())).value();

		return FeedItemHeader.builder()
				.actionTitle(actionTitle).actionTime(actionTime).chronicleActor(chronicleActor)
				.build();
	}

	@Override
	public void writeParcel(FeedItemHeader obj, Parcel dest, int objFlags) {
		dest.writeString(obj.getActionTitle());
		dest.writeString(obj.getActionTime());
		// A null actor still gets a wrapper. BaseParcelableWrapper writes only a 0 marker for it
		// and skips the actor fields, which keeps the layout fixed.
		dest.writeParcelable(new ChronicleActorWrapper(obj.getChronicleActor()), objFlags);
	}

}
