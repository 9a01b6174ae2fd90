/*
 * Flattens a CustomPageSnippet into a Parcel and rebuilds it. The sequence is id, localId and
 * title, then the primary image, meta and i18n as nested parcelable wrappers, then the teaser
 * text. writeParcel and readParcel walk this sequence in the same order, and that order is the
 * only thing tying a written field to its read slot, so inserting or moving a field on one side
 * shifts every later read. CREATOR goes through the private parcel constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class CustomPageSnippetWrapper extends BaseParcelableWrapper<CustomPageSnippet> {

    public static final Parcelable.Creator<CustomPageSnippetWrapper> CREATOR = new Parcelable.Creator<CustomPageSnippetWrapper>() {
        public CustomPageSnippetWrapper createFromParcel(Parcel in) {
            return new CustomPageSnippetWrapper(in);
        }

        public CustomPageSnippetWrapper[] newArray(int size) {
            return new CustomPageSnippetWrapper[size];
        }
    };

    public CustomPageSnippetWrapper(CustomPageSnippet value) {
        super(value);
    }

    @Override
    public CustomPageSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        // Each nested wrapper is read with its own class's loader, matching the writeParcelable
        // calls, and value() then unwraps the snippet part for the builder.
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = in.readString();
        return CustomPageSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .i18n(i18n.value())
                .teaserText(teaserText)
                .build();
    }

    @Override
    public void writeParcel(CustomPageSnippet value, Parcel dest, int flags) {
        // id and localId are fetched by key through get and cast to String; localId is restored
        // with set("localId", ...) on the builder, so the key string must stay identical on both
        // sides.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeString(value.getTeaserText());
    }

    private CustomPageSnippetWrapper(Parcel in) {
        super(in);
    }

}
