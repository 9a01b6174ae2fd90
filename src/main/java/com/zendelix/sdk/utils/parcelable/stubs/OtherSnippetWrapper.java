/*
 * Parcels an OoiSnippet by serializing it to a JSON string with Jackson rather than field by
 * field. It writes with the shared mapper and reads with the shared validating mapper. An empty
 * string marks a failed write, and readParcel turns that into null.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.io.IOException;

class OtherSnippetWrapper extends BaseParcelableWrapper<OoiSnippet> {

    public OtherSnippetWrapper(@NonNull OoiSnippet object) {
        super(object);
    }

    @Nullable
    @Override
    public OoiSnippet readParcel(@NonNull Parcel parcel) {
        // The whole snippet is one string; an empty one is what writeParcel leaves when
        // serialization fails.
        String json = parcel.readString();
        if (!json.isEmpty()) {
            try {
                // Parses with the validating mapper, so a JSON string that fails its checks or
                // parsing lands in the catch and yields null.
                return ObjectMappers.getSharedValidatingMapper().readValue(json, OoiSnippet.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void writeParcel(@NonNull OoiSnippet snippet, @NonNull Parcel parcel, int flags) {
        // Starts empty so a JsonProcessingException still writes a string, which readParcel then
        // maps to null.
        String json = "";
        try {
            json = ObjectMappers.getSharedMapper().writeValueAsString(snippet);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        parcel.writeString(json);
    }

    public static final Parcelable.Creator<OtherSnippetWrapper> CREATOR = new Parcelable.Creator<OtherSnippetWrapper>() {
        @Override
        public OtherSnippetWrapper createFromParcel(@NonNull Parcel in) {
            return new OtherSnippetWrapper(in);
        }

        @Override
        public OtherSnippetWrapper[] newArray(int size) {
            return new OtherSnippetWrapper[size];
        }
    };

    private OtherSnippetWrapper(@NonNull Parcel in) {
        super(in);
    }

}
