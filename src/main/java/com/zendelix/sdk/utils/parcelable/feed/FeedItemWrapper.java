/*
 * Parcels any FeedItem by writing its type ordinal followed by the matching subtype wrapper.
 * readParcel switches on that ordinal to choose which wrapper to read. The switch is the only link
 * between the general FeedItem and the five subtype wrappers, so every case in writeParcel needs a
 * matching case in readParcel.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;

import com.zendelix.sdk.objects.feed.CommentFeedItem;
import com.zendelix.sdk.objects.feed.FeedItem;
import com.zendelix.sdk.objects.feed.ForYouFeedItem;
import com.zendelix.sdk.objects.feed.PushToFeedItem;
import com.zendelix.sdk.objects.feed.SnippetFeedItem;
import com.zendelix.sdk.objects.feed.WhoToFollowFeedItem;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class FeedItemWrapper extends BaseParcelableWrapper<FeedItem> {

	public static final Creator<FeedItemWrapper> CREATOR = new Creator<FeedItemWrapper>() {
		@Override
		public FeedItemWrapper createFromParcel(Parcel in) {
			return new FeedItemWrapper(in);
		}

		@Override
		public FeedItemWrapper[] newArray(int size) {
			return new FeedItemWrapper[size];
		}
	};

	public FeedItemWrapper(FeedItem item) {
		super(item);
	}

	private FeedItemWrapper(Parcel in) {
		super(in);
	}

	@Override
	public FeedItem readParcel(Parcel in) {
		// This is the ordinal writeParcel wrote, so FeedItem.Type must have the same declaration
		// order on both sides. For example, ordinal 0 becomes whichever constant is declared
		// first.
		FeedItem.Type type = FeedItem.Type.values()[in.readInt()];
		switch (type) {
			case COMMENT_FEED_ITEM:
				return ((CommentFeedItemWrapper) in.readParcelable(CommentFeedItemWrapper.class.getClassLoader())).value();
			case SNIPPET_FEED_ITEM:
				return ((SnippetFeedItemWrapper) in.readParcelable(SnippetFeedItemWrapper.class.getClassLoader())).value();
			case WHO_TO_FOLLOW_FEED_ITEM:
				return ((WhoToFollowFeedItemWrapper) in.readParcelable(WhoToFollowFeedItemWrapper.class.getClassLoader())).value();
			case FOR_YOU_FEED_ITEM:
				return ((ForYouFeedItemWrapper) in.readParcelable(ForYouFeedItemWrapper.class.getClassLoader())).value();
			case PUSH_TO_FEED_ITEM:
				return ((PushToFeedItemWrapper) in.readParcelable(PushToFeedItemWrapper.class.getClassLoader())).value();
		}
		// Reached only for a type with no case. writeParcel's default branch writes nothing after
		// the ordinal, so returning null without reading further keeps the parcel position in
		// step.
		return null;
	}

	@Override
	public void writeParcel(FeedItem obj, Parcel dest, int objFlags) {
		dest.writeInt(obj.getType().ordinal());
		// Each cast relies on the item's runtime class matching getType(). For example, a
		// COMMENT_FEED_ITEM that is not a CommentFeedItem throws ClassCastException.
		switch (obj.getType()) {
			case COMMENT_FEED_ITEM:
				dest.writeParcelable(new CommentFeedItemWrapper((CommentFeedItem) obj), objFlags);
				break;
			case SNIPPET_FEED_ITEM:
				dest.writeParcelable(new SnippetFeedItemWrapper((SnippetFeedItem) obj), objFlags);
				break;
			case WHO_TO_FOLLOW_FEED_ITEM:
				dest.writeParcelable(new WhoToFollowFeedItemWrapper((WhoToFollowFeedItem) obj), objFlags);
				break;
			case FOR_YOU_FEED_ITEM:
				dest.writeParcelable(new ForYouFeedItemWrapper((ForYouFeedItem) obj), objFlags);
				break;
			case PUSH_TO_FEED_ITEM:
				dest.writeParcelable(new PushToFeedItemWrapper((PushToFeedItem) obj), objFlags);
				break;
			default:
				break;
		}
	}

}
