/*
 * Carries a Danger across a parcel. writeParcel emits the fields in a fixed order and readParcel
 * consumes them in that same order into Danger.builder, so the two must change together. Enums
 * travel as ordinals, which ties the parcel to the declaration order of Daytime and Exposition.
 * Danger levels that fail isValid are written as absent and come back unset.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.DangerLevels;
import com.zendelix.sdk.objects.ooi.Daytime;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * {@link Parcelable} for {@link Danger}: daytime ordinal (-1 for none), expositions, then the danger levels behind a presence byte.
 */
class DangerWrapper extends BaseParcelableWrapper<Danger> {

    public DangerWrapper(Danger value) {
        super(value);
    }

    /**
     * Only CREATOR calls this, since it is private.
     */
    private DangerWrapper(Parcel in) {
        super(in);
    }

    @Override
    public Danger readParcel(Parcel in) {
        // -1 marks a missing daytime; e.g. 1 reads back as Daytime.values()[1].
        int daytime = in.readInt();
        Danger.Builder builder = Danger.builder()
                .daytime(daytime >= 0 ? Daytime.values()[daytime] : null)
                .exposition(ParcelableUtils.setFromIntArray(in.createIntArray(), Exposition.class));
        // A nonzero byte means top, bottom and an elevation wrapper follow, in that order.
        if (in.readByte() != 0) {
            int top = in.readInt();
            int bottom = in.readInt();
            AvalancheReportElevationWrapper elevation = in.readParcelable(DangerWrapper.class.getClassLoader());
            builder.dangerLevels(DangerLevels.builder().top(top).bottom(bottom).elevation(elevation.value()).build());
        }
        return builder.build();
    }

    @Override
    public void writeParcel(Danger value, Parcel dest, int flags) {
        dest.writeInt(value.getDaytime() != null ? value.getDaytime().ordinal() : -1);
        // A null exposition set becomes a null array, which createIntArray reads back as null and
        // setFromIntArray keeps as null.
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getExposition()));
        DangerLevels levels = value.getDangerLevels();
        if (levels != null && levels.isValid()) {
            dest.writeByte((byte) 1);
            dest.writeInt(levels.getTop());
            dest.writeInt(levels.getBottom());
            dest.writeParcelable(new AvalancheReportElevationWrapper(levels.getElevation()), flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static final Parcelable.Creator<DangerWrapper> CREATOR = new Parcelable.Creator<DangerWrapper>() {
        @Override
        public DangerWrapper createFromParcel(Parcel in) {
            return new DangerWrapper(in);
        }

        @Override
        public DangerWrapper[] newArray(int size) {
            return new DangerWrapper[size];
        }
    };
}
