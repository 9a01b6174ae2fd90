/*
 * Moves a WhoToFollowFeedItem through a Parcel by storing only its content id list, as a typed
 * array of IdObjectWrapper, and rebuilds the item from that list through the builder.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.feed.WhoToFollowFeedItem;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.sdk.utils.parcelable.stubs.IdObjectWrapper;

import java.util.List;

class WhoToFollowFeedItemWrapper extends BaseParcelableWrapper<WhoToFollowFeedItem> {

    public WhoToFollowFeedItemWrapper(WhoToFollowFeedItem value) {
        super(value);
    }

    public WhoToFollowFeedItemWrapper(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<WhoToFollowFeedItemWrapper> CREATOR = new Parcelable.Creator<WhoToFollowFeedItemWrapper>() {
        @Override
        public WhoToFollowFeedItemWrapper createFromParcel(Parcel parcel) {
            return new WhoToFollowFeedItemWrapper(parcel);
        }

        @Override
        public WhoToFollowFeedItemWrapper[] newArray(int i) {
            return new WhoToFollowFeedItemWrapper[i];
        }
    };

    @Override
    public WhoToFollowFeedItem readParcel(Parcel parcel) {

        // createTypedArray reads the length written by writeTypedArray and builds each element
        // with IdObjectWrapper.CREATOR. ParcelableUtils.asList then turns the array into the List
        // the builder takes.
        List<IdObject> contentIds = ParcelableUtils.asList(
                parcel.createTypedArray(IdObjectWrapper.CREATOR));

        return WhoToFollowFeedItem.builder().contentIds(contentIds).build();
    }

    @Override
    public void writeParcel(WhoToFollowFeedItem whoToFollowFeedItem, Parcel parcel, int flags) {
        // Each IdObject gets its own wrapper so writeTypedArray can parcel them in list order; for
        // example, three ids yield a three-slot array, written as its length followed by three
        // entries.
        IdObjectWrapper[] wrappers = new IdObjectWrapper[whoToFollowFeedItem.getContentIds().size()];
        for (int i = 0; i < wrappers.length; i++) {
            wrappers[i] = new IdObjectWrapper(whoToFollowFeedItem.getContentIds().get(i));
        }
        parcel.writeTypedArray(wrappers, flags);
    }
}
