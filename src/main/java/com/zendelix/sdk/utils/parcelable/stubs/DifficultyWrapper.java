/*
 * Moves a Difficulty through a Parcel as five strings (id, localId, type, title, value) followed
 * by one int, normalized. writeParcel and readParcel keep that exact order, and CREATOR rebuilds a
 * wrapper from a parcel through the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class DifficultyWrapper extends BaseParcelableWrapper<Difficulty> {

    public static final Parcelable.Creator<DifficultyWrapper> CREATOR = new Parcelable.Creator<DifficultyWrapper>() {
        public DifficultyWrapper createFromParcel(Parcel in) {
            return new DifficultyWrapper(in);
        }

        public DifficultyWrapper[] newArray(int size) {
            return new DifficultyWrapper[size];
        }
    };

    public DifficultyWrapper(Difficulty value) {
        super(value);
    }

    @Override
    public Difficulty readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String type = in.readString();
        String title = in.readString();
        String value = in.readString();
        // normalized is the only int and comes last; reading it at any other position would
        // consume string data as an int and misalign every following field.
        int normalized = in.readInt();
        return Difficulty.builder()
                .id(id)
                .set("localId", localId)
                .type(type)
                .title(title)
                .value(value)
                .normalized(normalized)
                .build();
    }

    @Override
    public void writeParcel(Difficulty value, Parcel dest, int flags) {
        // id and localId are fetched by key through get and cast to String; localId goes back in
        // through set("localId", ...), so the key must match the one used here.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getType());
        dest.writeString(value.getTitle());
        dest.writeString(value.getValue());
        dest.writeInt(value.getNormalized());
    }

    private DifficultyWrapper(Parcel in) {
        super(in);
    }

}
