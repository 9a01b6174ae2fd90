/*
 * Moves a DocumentSnippet through a Parcel. id, localId, title and url go as strings, then the
 * point and meta go as nested parcelable wrappers. writeParcel emits these in that order and
 * readParcel consumes them identically before passing each value to DocumentSnippet.builder.
 * CREATOR rebuilds a wrapper through the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class DocumentSnippetWrapper extends BaseParcelableWrapper<DocumentSnippet> {

    public static final Parcelable.Creator<DocumentSnippetWrapper> CREATOR = new Parcelable.Creator<DocumentSnippetWrapper>() {
        public DocumentSnippetWrapper createFromParcel(Parcel in) {
            return new DocumentSnippetWrapper(in);
        }

        public DocumentSnippetWrapper[] newArray(int size) {
            return new DocumentSnippetWrapper[size];
        }
    };

    public DocumentSnippetWrapper(DocumentSnippet value) {
        super(value);
    }

    @Override
    public DocumentSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        String url = in.readString();
        // Nested wrappers are read with their own class loaders, mirroring the writeParcelable
        // calls, and unwrapped with value() when building.
        ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        return DocumentSnippet.builder()
                .id(id)
                .point(point.value())
                .set("localId", localId)
                .title(title)
                .meta(meta.value())
                .url(url)
                .build();
    }

    @Override
    public void writeParcel(DocumentSnippet value, Parcel dest, int flags) {
        // id and localId are looked up by key and cast to String rather than read through typed
        // getters; localId is restored through set("localId", ...), so both sides must use the
        // same key.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeString(value.getUrl());
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
    }

    private DocumentSnippetWrapper(Parcel in) {
        super(in);
    }

}
