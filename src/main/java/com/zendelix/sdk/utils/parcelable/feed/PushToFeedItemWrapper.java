/*
 * Carries a PushToFeedItem across an Android Parcel as a fixed sequence: the snippet appearance
 * ordinal, the display tag, then the push notification and the content snippet, each inside its
 * own parcelable wrapper. writeParcel produces that sequence, and readParcel consumes it in the
 * same order and rebuilds the item through its builder. CREATOR is what the Parcelable contract
 * uses to recreate the wrapper from a Parcel.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.feed.FeedItem;
import com.zendelix.sdk.objects.feed.PushToFeedItem;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.OoiSnippetWrapper;

class PushToFeedItemWrapper extends BaseParcelableWrapper<PushToFeedItem> {

    public PushToFeedItemWrapper(PushToFeedItem value) {
        super(value);
    }

    public PushToFeedItemWrapper(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PushToFeedItemWrapper> CREATOR = new Parcelable.Creator<PushToFeedItemWrapper>() {
        @Override
        public PushToFeedItemWrapper createFromParcel(Parcel parcel) {
            return new PushToFeedItemWrapper(parcel);
        }

        @Override
        public PushToFeedItemWrapper[] newArray(int i) {
            return new PushToFeedItemWrapper[i];
        }
    };

    @Override
    public PushToFeedItem readParcel(Parcel parcel) {
        // Reads must mirror writeParcel's order exactly, because a Parcel stores values without
        // names. -1 means no appearance, and any other value indexes SnippetAppearance.values();
        // for example, a stored 2 restores the third declared constant.
        int snippetAppearanceOrdinal = parcel.readInt();
        FeedItem.SnippetAppearance snippetAppearance = (snippetAppearanceOrdinal < 0)
                ? null : FeedItem.SnippetAppearance.values()[snippetAppearanceOrdinal];

        String displayTag = parcel.readString();

        FeedPushNotificationWrapper feedPushNotificationWrapper = parcel.readParcelable(FeedPushNotificationWrapper.class.getClassLoader());
        OoiSnippetWrapper pushToSnippetWrapper = parcel.readParcelable(OoiSnippetWrapper.class.getClassLoader());

        // The type is not parceled; every rebuild sets it to PUSH_TO_FEED_ITEM.
        return PushToFeedItem.builder()
                .type(FeedItem.Type.PUSH_TO_FEED_ITEM)
                .displayTag(displayTag)
                .content(pushToSnippetWrapper.value())
                .snippetAppearance(snippetAppearance)
                .feedPushNotification(feedPushNotificationWrapper.value())
                .build();
    }

    @Override
    public void writeParcel(PushToFeedItem pushToFeedItem, Parcel parcel, int flags) {
        int snippetAppearanceOrdinal = (pushToFeedItem.getSnippetAppearance() != null)
                ? pushToFeedItem.getSnippetAppearance().ordinal() : -1;
        parcel.writeInt(snippetAppearanceOrdinal);
        parcel.writeString(pushToFeedItem.getDisplayTag());

        // The notification is written before the content, the same order readParcel uses to read
        // them back.
        parcel.writeParcelable(new FeedPushNotificationWrapper(pushToFeedItem.getFeedPushNotification()), flags);
        parcel.writeParcelable(new OoiSnippetWrapper(pushToFeedItem.getContent()), flags);
    }
}
