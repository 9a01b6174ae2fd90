/*
 * Converts a Category into a Parcel and back. id, localId and title go as strings, then the icon
 * as a nested IconWrapper, then strokeColor. readParcel and writeParcel must agree on this
 * five-value order. id and localId pass through the generic get and set by key rather than typed
 * accessors.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class CategoryWrapper extends BaseParcelableWrapper<Category> {

    /**
     * Android uses this CREATOR to rebuild the wrapper, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CategoryWrapper> CREATOR = new Parcelable.Creator<CategoryWrapper>() {
        @Override
        public CategoryWrapper createFromParcel(Parcel source) {
            return new CategoryWrapper(source);
        }

        @Override
        public CategoryWrapper[] newArray(int size) {
            return new CategoryWrapper[size];
        }
    };

    public CategoryWrapper(Category category) {
        super(category);
    }

    @Override
    public Category readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        // The icon sits between title and strokeColor in the stream, and its value() is unwrapped
        // for the builder.
        IconWrapper icon = in.readParcelable(IconWrapper.class.getClassLoader());
        String strokeColor = in.readString();

        return Category.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .icon(icon.value())
                .strokeColor(strokeColor)
                .build();
    }

    @Override
    public void writeParcel(Category value, Parcel parcel, int flags) {
        // id and localId are fetched by key, matching id() and set("localId", ...) on the read
        // side.
        String id = value.get("id");
        String localId = value.get("localId");

        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeString(value.getTitle());
        // A fresh IconWrapper is written in every case, so readParcel always finds an object to
        // unwrap.
        parcel.writeParcelable(new IconWrapper(value.getIcon()), flags);
        parcel.writeString(value.getStrokeColor());
    }

    private CategoryWrapper(Parcel in) {
        super(in);
    }
}
