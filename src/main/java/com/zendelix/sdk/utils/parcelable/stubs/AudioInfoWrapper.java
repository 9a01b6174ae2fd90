/*
 * Wraps an AudioInfo, whose encoding is a single audio file string, so it can be written to and
 * read from a Parcel. The class is package-private, so only code in this package can use it.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.AudioInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Internal class
 */
class AudioInfoWrapper extends BaseParcelableWrapper<AudioInfo> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The AudioInfo
     * @see AudioInfoWrapper
     */
    public AudioInfoWrapper(AudioInfo wrapped) {
        super(wrapped);
    }

    /**
     * Constructor used by the CREATOR
     *
     * @param source The Parcel
     * @see AudioInfoWrapper
     */
    private AudioInfoWrapper(Parcel source) {
        super(source);
    }

    @Override
    public AudioInfo readParcel(Parcel source) {
        // One string is the whole encoding; an audio file written as null reads back as null.
        String tmpAudioFile = source.readString();

        return AudioInfo.builder().audioFile(tmpAudioFile).build();
    }

    @Override
    public void writeParcel(AudioInfo source, Parcel dest, int flags) {
        dest.writeString(source.getAudioFile());
    }

    /**
     * Make it parcelable
     */
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public static final Creator<AudioInfoWrapper> CREATOR = new Creator<AudioInfoWrapper>() {
        @Override
        public AudioInfoWrapper createFromParcel(Parcel in) {
            return new AudioInfoWrapper(in);
        }

        @Override
        public AudioInfoWrapper[] newArray(int size) {
            return new AudioInfoWrapper[size];
        }
    };
}
