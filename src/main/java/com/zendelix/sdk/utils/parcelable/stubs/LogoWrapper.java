/*
 * Moves a Logo across a Parcel as three strings in a fixed order: id, localId, then title.
 * writeParcel puts them and readParcel takes them back in that same order. localId travels through
 * the Logo's generic get and set under the key "localId".
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Logo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * {@link Parcelable} for {@link Logo}: id, localId and title.
 */
class LogoWrapper extends BaseParcelableWrapper<Logo> {

    public LogoWrapper(Logo value) {
        super(value);
    }

    private LogoWrapper(Parcel in) {
        super(in);
    }

    @Override
    public Logo readParcel(Parcel in) {
        // The two ids are read into locals first, but the title is read inside the builder chain,
        // so it must stay the third read.
        String id = in.readString();
        String localId = in.readString();
        return Logo.builder()
                .id(id)
                .set("localId", localId)
                .title(in.readString())
                .build();
    }

    @Override
    public void writeParcel(Logo value, Parcel dest, int flags) {
        dest.writeString((String) value.get("id"));
        dest.writeString((String) value.get("localId"));
        dest.writeString(value.getTitle());
    }

    public static final Parcelable.Creator<LogoWrapper> CREATOR = new Parcelable.Creator<LogoWrapper>() {
        @Override
        public LogoWrapper createFromParcel(Parcel in) {
            return new LogoWrapper(in);
        }

        @Override
        public LogoWrapper[] newArray(int size) {
            return new LogoWrapper[size];
        }
    };
}
