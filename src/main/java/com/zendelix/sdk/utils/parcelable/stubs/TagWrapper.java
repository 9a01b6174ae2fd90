/*
 * Writes a Tag as three strings (name, title and icon URL) and reads them back in the same order
 * into a new Tag from its builder. StorySnippetWrapper uses this class to carry snippet properties
 * as a typed array.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TagWrapper extends BaseParcelableWrapper<Tag> {

    public static final Parcelable.Creator<TagWrapper> CREATOR = new Parcelable.Creator<TagWrapper>() {
        @Override
        public TagWrapper createFromParcel(Parcel source) {
            return new TagWrapper(source);
        }

        @Override
        public TagWrapper[] newArray(int size) {
            return new TagWrapper[size];
        }
    };

    public TagWrapper(Tag valueToWrap) {
        super(valueToWrap);
    }

    private TagWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    public Tag readParcel(Parcel source) {
        // The strings are read in the order writeParcel writes them. A null field survives the
        // round trip, since writeString accepts null and readString returns null for it.
        String name = source.readString();
        String title = source.readString();
        String iconUrl = source.readString();

        return Tag.builder()
                .name(name)
                .title(title)
                .iconUrl(iconUrl)
                .build();
    }

    @Override
    public void writeParcel(Tag value, Parcel dest, int flags) {
        dest.writeString(value.getName());
        dest.writeString(value.getTitle());
        dest.writeString(value.getIconUrl());
    }

}
