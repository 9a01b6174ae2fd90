/*
 * Parcels a Document as four strings (id, localId, title, url) followed by three nested wrappers
 * for point, meta and texts. readParcel consumes exactly what writeParcel emits, in the same
 * sequence, then assembles the Document through its builder. Adding a field means placing it at
 * the same position on both sides. CREATOR rebuilds a wrapper through the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class DocumentWrapper extends BaseParcelableWrapper<Document> {

    public static final Parcelable.Creator<DocumentWrapper> CREATOR = new Parcelable.Creator<DocumentWrapper>() {
        public DocumentWrapper createFromParcel(Parcel in) {
            return new DocumentWrapper(in);
        }

        public DocumentWrapper[] newArray(int size) {
            return new DocumentWrapper[size];
        }
    };

    public DocumentWrapper(Document value) {
        super(value);
    }

    @Override
    public Document readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        String url = in.readString();
        ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        // texts comes last, after meta, matching the final writeParcelable; each nested wrapper is
        // read with its own class loader and unwrapped with value().
        TextsWrapper texts = in.readParcelable(TextsWrapper.class.getClassLoader());
        return Document.builder()
                .id(id)
                .point(point.value())
                .set("localId", localId)
                .title(title)
                .meta(meta.value())
                .url(url)
                .texts(texts.value())
                .build();
    }

    @Override
    public void writeParcel(Document value, Parcel dest, int flags) {
        // id and localId come from the generic get by key, cast to String; localId returns via
        // set("localId", ...), so that key must match the one used here.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeString(value.getUrl());
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new TextsWrapper(value.getTexts()), flags);
    }

    private DocumentWrapper(Parcel in) {
        super(in);
    }

}
