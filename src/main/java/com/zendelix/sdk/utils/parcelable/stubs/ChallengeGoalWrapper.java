/*
 * Sends a ChallengeGoal through a Parcel as five optional numbers followed by a typed array of
 * OoiSnippetWrapper for the collecting POIs. Parcel primitives cannot be null, so a missing number
 * is written as -1, and any negative value read back becomes null. Both sides keep the same order:
 * distance, time, trackCount, elevationGain, poiCount, then the list.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ChallengeGoal;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ChallengeGoalWrapper extends BaseParcelableWrapper<ChallengeGoal> {

    /**
     * Android uses this CREATOR to rebuild the wrapper, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ChallengeGoalWrapper> CREATOR = new Parcelable.Creator<ChallengeGoalWrapper>() {
        @Override
        public ChallengeGoalWrapper createFromParcel(Parcel source) {
            return new ChallengeGoalWrapper(source);
        }

        @Override
        public ChallengeGoalWrapper[] newArray(int size) {
            return new ChallengeGoalWrapper[size];
        }
    };

    public ChallengeGoalWrapper(ChallengeGoal challengeGoal) {
        super(challengeGoal);
    }

    @Override
    public ChallengeGoal readParcel(Parcel in) {
        // Doubles and ints alternate here exactly as they are written. Reading one type as the
        // other would shift every later value.
        double distance = in.readDouble();
        double time = in.readDouble();
        int trackCount = in.readInt();
        double elevationGain = in.readDouble();
        int poiCount = in.readInt();
        // OoiSnippetWrapper.CREATOR is needed because writeTypedArray stores no class names.
        List collectingPois = ParcelableUtils.asList(in.createTypedArray(OoiSnippetWrapper.CREATOR));

        // Any negative value maps to null, not just -1, while zero survives as zero. For example,
        // a distance of 12.5 returns as 12.5, and a stored -3.0 would return as null.
        return ChallengeGoal.builder()
                .distance(distance >= 0 ? distance : null)
                .time(time >= 0 ? time : null)
                .trackCount(trackCount >= 0 ? trackCount : null)
                .elevationGain(elevationGain >= 0 ? elevationGain : null)
                .poiCount(poiCount >= 0 ? poiCount : null)
                .collectingPois(collectingPois)
                .build();
    }

    @Override
    public void writeParcel(ChallengeGoal value, Parcel parcel, int flags) {
        // -1 marks null on each numeric field. For example, a null trackCount goes out as int -1
        // and reads back as null.
        parcel.writeDouble(value.getDistance() != null ? value.getDistance() : -1);
        parcel.writeDouble(value.getTime() != null ? value.getTime() : -1);
        parcel.writeInt(value.getTrackCount() != null ? value.getTrackCount() : -1);
        parcel.writeDouble(value.getElevationGain() != null ? value.getElevationGain() : -1);
        parcel.writeInt(value.getPoiCount() != null ? value.getPoiCount() : -1);

        // getCollectingPois() must not be null, or size() throws. An empty list writes a
        // zero-length array.
        OoiSnippetWrapper[] collectingPois = new OoiSnippetWrapper[value.getCollectingPois().size()];
        for (int i = 0; i < collectingPois.length; i++) {
            collectingPois[i] = new OoiSnippetWrapper(value.getCollectingPois().get(i));
        }
        parcel.writeTypedArray(collectingPois, flags);
    }

    private ChallengeGoalWrapper(Parcel in) {
        super(in);
    }
}
