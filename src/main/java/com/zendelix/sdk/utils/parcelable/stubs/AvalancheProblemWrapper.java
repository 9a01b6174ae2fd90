/*
 * Serializes an AvalancheProblem to a Parcel and back. The daytime is stored as an enum ordinal
 * and the expositions as an int array. The primary image and elevation are written as nested
 * wrappers, followed by five plain strings. readParcel consumes these in the same order, and the
 * class is package-private, with CREATOR as the only path to the private Parcel constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.avalanche.AvalancheProblem;
import com.zendelix.sdk.objects.avalanche.AvalancheReportElevation;
import com.zendelix.sdk.objects.ooi.Daytime;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * Internal class
 */
class AvalancheProblemWrapper extends BaseParcelableWrapper<AvalancheProblem> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The AvalancheProblem
     * @see AvalancheProblemWrapper
     */
    public AvalancheProblemWrapper(AvalancheProblem wrapped) {
        super(wrapped);
    }

    /**
     * Constructor used by the CREATOR
     *
     * @param source The Parcel
     * @see AvalancheProblemWrapper
     */
    private AvalancheProblemWrapper(Parcel source) {
        super(source);
    }

    @Override
    public AvalancheProblem readParcel(Parcel source) {
        // The daytime is stored as an ordinal, with -1 marking a missing daytime; reordering
        // Daytime constants changes decoding.
        int tmpDaytimeOrdinal = source.readInt();
        // Example: a daytime written as ordinal 1 reads back as Daytime.values()[1], and -1 reads
        // back as null.
        Daytime tmpDaytime = tmpDaytimeOrdinal < 0 ? null : Daytime.values()[tmpDaytimeOrdinal];
        // Expositions come back from an int array and are rebuilt into a Set of Exposition by
        // ParcelableUtils.setFromIntArray.
        Set<Exposition> tmpExposition = ParcelableUtils.setFromIntArray(source.createIntArray(), Exposition.class);
        String tmpTitle = source.readString();
        // Primary image and elevation are read as nested wrappers and unwrapped with value(); each
        // wrapper class's loader lets Android find the class.
        IdObject tmpPrimaryImage = ((IdObjectWrapper) source.readParcelable(IdObjectWrapper.class.getClassLoader())).value();
        AvalancheReportElevation tmpElevation = ((AvalancheReportElevationWrapper) source.readParcelable(AvalancheReportElevationWrapper.class.getClassLoader())).value();
        // The last five fields are plain strings read in write order, problemType through comment.
        String tmpProblemType = source.readString();
        String tmpAvalancheSize = source.readString();
        String tmpAvalancheFrequency = source.readString();
        String tmpSnowpackStability = source.readString();
        String tmpComment = source.readString();

        return AvalancheProblem.builder().daytime(tmpDaytime).exposition(tmpExposition).title(tmpTitle).primaryImage(tmpPrimaryImage).elevation(tmpElevation).problemType(tmpProblemType).avalancheSize(tmpAvalancheSize).avalancheFrequency(tmpAvalancheFrequency)
                .snowpackStability(tmpSnowpackStability).comment(tmpComment).build();
    }

    @Override
    public void writeParcel(AvalancheProblem source, Parcel dest, int flags) {
        // The daytime int must stay first, since readParcel reads it before anything else.
        dest.writeInt(source.getDaytime() == null ? -1 : source.getDaytime().ordinal());
        // The exposition set is turned into an int array by ParcelableUtils.asIntArray, the form
        // setFromIntArray expects on read.
        dest.writeIntArray(ParcelableUtils.asIntArray(source.getExposition()));
        dest.writeString(source.getTitle());
        // Nested objects are wrapped freshly for writing; IdObjectWrapper also serves
        // AccessibilityReportSnippetWrapper for its primary image.
        dest.writeParcelable(new IdObjectWrapper(source.getPrimaryImage()), flags);
        dest.writeParcelable(new AvalancheReportElevationWrapper(source.getElevation()), flags);
        dest.writeString(source.getProblemType());
        dest.writeString(source.getAvalancheSize());
        dest.writeString(source.getAvalancheFrequency());
        dest.writeString(source.getSnowpackStability());
        dest.writeString(source.getComment());
    }

    /**
     * Make it parcelable
     */
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public static final Creator<AvalancheProblemWrapper> CREATOR = new Creator<AvalancheProblemWrapper>() {
        @Override
        public AvalancheProblemWrapper createFromParcel(Parcel in) {
            // CREATOR is the only caller of the private Parcel constructor, so it is how Android
            // creates instances when unmarshalling.
            return new AvalancheProblemWrapper(in);
        }

        @Override
        public AvalancheProblemWrapper[] newArray(int size) {
            return new AvalancheProblemWrapper[size];
        }
    };
}
