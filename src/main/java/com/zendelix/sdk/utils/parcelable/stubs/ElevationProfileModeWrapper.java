/*
 * Parcels an ElevationProfileMode as four strings (name, helpKey, icon, title) followed by one
 * byte for disabled. writeParcel and readParcel keep this order, and CREATOR rebuilds a wrapper
 * through the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ElevationProfileMode;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ElevationProfileModeWrapper extends BaseParcelableWrapper<ElevationProfileMode> {

    public static final Parcelable.Creator<ElevationProfileModeWrapper> CREATOR = new Parcelable.Creator<ElevationProfileModeWrapper>() {
        public ElevationProfileModeWrapper createFromParcel(Parcel in) {
            return new ElevationProfileModeWrapper(in);
        }

        public ElevationProfileModeWrapper[] newArray(int size) {
            return new ElevationProfileModeWrapper[size];
        }
    };

    public ElevationProfileModeWrapper(ElevationProfileMode value) {
        super(value);
    }

    @Override
    public ElevationProfileMode readParcel(Parcel in) {
        // The name string is turned back into the enum with Name.valueOf, which throws when the
        // string is null or matches no constant name.
        ElevationProfileMode.Name name = ElevationProfileMode.Name.valueOf(in.readString());
        String helpKey = in.readString();
        String icon = in.readString();
        String title = in.readString();
        boolean disabled = in.readByte() != 0;
        return ElevationProfileMode.builder()
                .name(name)
                .helpKey(helpKey)
                .icon(icon)
                .title(title)
                .disabled(disabled)
                .build();
    }

    @Override
    public void writeParcel(ElevationProfileMode value, Parcel dest, int flags) {
        dest.writeString(value.getName().mRawValue);
        dest.writeString(value.getHelpKey());
        dest.writeString(value.getIcon());
        dest.writeString(value.getTitle());
        // The boolean is stored as a byte, 1 for true and 0 for false; reading treats any non-zero
        // byte as true.
        dest.writeByte((byte)(value.isDisabled() ? 1 : 0));
    }

    private ElevationProfileModeWrapper(Parcel in) {
        super(in);
    }

}
