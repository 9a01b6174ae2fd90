/*
 * Converts a StageTourInfo to and from an Android Parcel by writing its fields in a fixed order
 * and reading them back in that same order. The partOf reference and each entry of the stage list
 * are carried inside IdObjectWrapper instances, so this class relies on that wrapper for the
 * nested objects. The stage number travels as a plain int between them.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

class StageTourInfoWrapper extends BaseParcelableWrapper<StageTourInfo> {

    /**
     * Android calls createFromParcel to rebuild a wrapper through the private Parcel constructor,
     * and newArray only to allocate an empty array of the requested size.
     */
    public static final Parcelable.Creator<StageTourInfoWrapper> CREATOR = new Parcelable.Creator<StageTourInfoWrapper>() {
        @Override
        public StageTourInfoWrapper createFromParcel(Parcel source) {
            return new StageTourInfoWrapper(source);
        }

        @Override
        public StageTourInfoWrapper[] newArray(int size) {
            return new StageTourInfoWrapper[size];
        }
    };

    public StageTourInfoWrapper(StageTourInfo valueToWrap) {
        super(valueToWrap);
    }

    private StageTourInfoWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    public StageTourInfo readParcel(Parcel source) {
        // Parcel data is read sequentially, so the order here must match writeParcel exactly:
        // partOf wrapper first, then the stage int, then the typed array of stage wrappers.
        IdObjectWrapper partOfWrapper = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        int stage = source.readInt();
        IdObjectWrapper[] allStagesWrapper = source.createTypedArray(IdObjectWrapper.CREATOR);
        return StageTourInfo.builder()
                .partOf(partOfWrapper.value())
                .stage(stage)
                .allStages(ParcelableUtils.asList(allStagesWrapper))
                .build();
    }

    @Override
    public void writeParcel(StageTourInfo value, Parcel dest, int flags) {
        dest.writeParcelable(new IdObjectWrapper(value.partOf()), flags);
        dest.writeInt(value.getStage());
        // Each stage is wrapped on its own because writeTypedArray needs Parcelable elements; an
        // empty stage list gives a zero-length array.
        IdObjectWrapper[] allStagesWrapper = new IdObjectWrapper[value.getAllStages().size()];
        for (int index = 0; index < allStagesWrapper.length; index++) {
            allStagesWrapper[index] = new IdObjectWrapper(value.getAllStages().get(index));
        }
        //noinspection unchecked
        dest.writeTypedArray(allStagesWrapper, flags);
    }

}
