/*
 * Parcels a CommentFeedItem as four nested wrappers in this order: header, content snippet,
 * comment, parent comment. The item's type is not written; readParcel sets it to
 * COMMENT_FEED_ITEM. That matches the only case in which FeedItemWrapper hands a parcel to this
 * class.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;

import com.zendelix.sdk.objects.feed.CommentFeedItem;
import com.zendelix.sdk.objects.feed.FeedItem;
import com.zendelix.sdk.objects.feed.FeedItemHeader;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.CommentWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.OoiSnippetWrapper;

class CommentFeedItemWrapper extends BaseParcelableWrapper<CommentFeedItem> {

	public static final Creator<CommentFeedItemWrapper> CREATOR = new Creator<CommentFeedItemWrapper>() {
		@Override
		public CommentFeedItemWrapper createFromParcel(Parcel in) {
			return new CommentFeedItemWrapper(in);
		}

		@Override
		public CommentFeedItemWrapper[] newArray(int size) {
			return new CommentFeedItemWrapper[size];
		}
	};

	public CommentFeedItemWrapper(CommentFeedItem value) {
		super(value);
	}

	private CommentFeedItemWrapper(Parcel in) {
		super(in);
	}

	@Override
	public CommentFeedItem readParcel(Parcel in) {
		FeedItemHeader header = ((ChronicleEventHeaderWrapper) in.readParcelable(ChronicleEventHeaderWrapper.class.getClassLoader())).value();
		OoiSnippet content = ((OoiSnippetWrapper) in.readParcelable(OoiSnippetWrapper.class.getClassLoader())).value();
		// The comment and the parent comment both use CommentWrapper, so only their position tells
		// them apart. Swapping these two reads, or the matching writes, would silently exchange
		// the two comments.
		Comment comment = ((CommentWrapper) in.readParcelable(CommentWrapper.class.getClassLoader())).value();
		Comment parentComment = ((CommentWrapper) in.readParcelable(CommentWrapper.class.getClassLoader())).value();

		return CommentFeedItem.builder()
				.type(FeedItem.Type.COMMENT_FEED_ITEM)
				.header(header).content(content).comment(comment).parentComment(parentComment)
				.build();
	}

	@Override
	public void writeParcel(CommentFeedItem obj, Parcel dest, int objFlags) {
		dest.writeParcelable(new ChronicleEventHeaderWrapper(obj.getHeader()), objFlags);
		dest.writeParcelable(new OoiSnippetWrapper(obj.getContent()), objFlags);
		dest.writeParcelable(new CommentWrapper(obj.getComment()), objFlags);
		// A missing parent comment still gets a wrapper holding null. Its marker byte is 0, and on
		// reading the wrapper's value() returns null.
		dest.writeParcelable(new CommentWrapper(obj.getParentComment()), objFlags);
	}

}
