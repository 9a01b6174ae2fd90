/*
 * Flattens a SnippetFeedItem into a Parcel as a header wrapper, a content wrapper, the snippet
 * appearance ordinal and a promoted-by organization wrapper, then rebuilds it from that same
 * sequence. Nested objects go through their own wrappers, ChronicleEventHeaderWrapper,
 * OoiSnippetWrapper and OrganizationSnippetWrapper, so each one's layout is defined in its own
 * class. The rebuilt item's type is fixed to SNIPPET_FEED_ITEM rather than read from the Parcel.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.feed.FeedItem;
import com.zendelix.sdk.objects.feed.SnippetFeedItem;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.OoiSnippetWrapper;
import com.zendelix.sdk.utils.parcelable.stubs.OrganizationSnippetWrapper;

class SnippetFeedItemWrapper extends BaseParcelableWrapper<SnippetFeedItem> {
    public SnippetFeedItemWrapper(SnippetFeedItem value) {
        super(value);
    }

    /**
     * The constructor is private, so an instance can be built from a Parcel only through CREATOR.
     */
    private SnippetFeedItemWrapper(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SnippetFeedItemWrapper> CREATOR = new Parcelable.Creator<SnippetFeedItemWrapper>() {
        @Override
        public SnippetFeedItemWrapper createFromParcel(Parcel in) {
            return new SnippetFeedItemWrapper(in);
        }

        @Override
        public SnippetFeedItemWrapper[] newArray(int size) {
            return new SnippetFeedItemWrapper[size];
        }
    };

    @Override
    public SnippetFeedItem readParcel(Parcel parcel) {
        // Reads follow writeParcel's order one for one; unlike PushToFeedItemWrapper, the ordinal
        // sits third here, after the two nested wrappers.
        ChronicleEventHeaderWrapper headerWrapper = parcel.readParcelable(ChronicleEventHeaderWrapper.class.getClassLoader());
        OoiSnippetWrapper contentWrapper = parcel.readParcelable(OoiSnippetWrapper.class.getClassLoader());
        int snippetAppearanceOrdinal = parcel.readInt();
        FeedItem.SnippetAppearance snippetAppearance = (snippetAppearanceOrdinal < 0)
                ? null : FeedItem.SnippetAppearance.values()[snippetAppearanceOrdinal];
        OrganizationSnippetWrapper promotedByWrapper = parcel.readParcelable(OrganizationSnippetWrapper.class.getClassLoader());

        return SnippetFeedItem.builder()
                .type(FeedItem.Type.SNIPPET_FEED_ITEM)
                .header(headerWrapper.value())
                .content(contentWrapper.value())
                .snippetAppearance(snippetAppearance)
                .promotedBy(promotedByWrapper.value())
                .build();
    }

    @Override
    public void writeParcel(SnippetFeedItem snippetFeedItem, Parcel parcel, int flags) {
        parcel.writeParcelable(new ChronicleEventHeaderWrapper(snippetFeedItem.getHeader()), flags);
        parcel.writeParcelable(new OoiSnippetWrapper(snippetFeedItem.getContent()), flags);
        // A null appearance is written as -1 so readParcel can map it back to null; for example,
        // an appearance with ordinal 1 is stored as 1 and restored as values()[1].
        int snippetAppearanceOrdinal = (snippetFeedItem.getSnippetAppearance() != null)
                ? snippetFeedItem.getSnippetAppearance().ordinal() : -1;
        parcel.writeInt(snippetAppearanceOrdinal);
        parcel.writeParcelable(new OrganizationSnippetWrapper(snippetFeedItem.getPromotedBy()), flags);
    }
}
