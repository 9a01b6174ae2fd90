/*
 * Parcels a FeedPushNotification as four strings: title, action time, description, then push
 * action.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;

import com.zendelix.sdk.objects.feed.FeedPushNotification;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class FeedPushNotificationWrapper extends BaseParcelableWrapper<FeedPushNotification> {

	public static final Creator<FeedPushNotificationWrapper> CREATOR = new Creator<FeedPushNotificationWrapper>() {
		@Override
		public FeedPushNotificationWrapper createFromParcel(Parcel in) {
			return new FeedPushNotificationWrapper(in);
		}

		@Override
		public FeedPushNotificationWrapper[] newArray(int size) {
			return new FeedPushNotificationWrapper[size];
		}
	};

	public FeedPushNotificationWrapper(FeedPushNotification notification) {
		super(notification);
	}

	public FeedPushNotificationWrapper(Parcel in) {
		super(in);
	}

	@Override
	public FeedPushNotification readParcel(Parcel in) {
		String title = in.readString();
		String actionTime = in.readString();
		String description = in.readString();
		// All four fields are strings, so reading them in a different order from writeParcel would
		// raise no error and would put values into the wrong fields. readString returns null
		// wherever writeString was given null, so missing fields stay null.
		String pushAction = in.readString();

		return FeedPushNotification.builder()
				.title(title).actionTime(actionTime).description(description).pushAction(pushAction)
				.build();
	}

	@Override
	public void writeParcel(FeedPushNotification obj, Parcel dest, int objFlags) {
		dest.writeString(obj.getTitle());
		dest.writeString(obj.getActionTime());
		dest.writeString(obj.getDescription());
		dest.writeString(obj.getPushAction());
	}

}
