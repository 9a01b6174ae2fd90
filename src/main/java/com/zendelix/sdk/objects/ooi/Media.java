/*
 * Groups the audio and video MediaValue lists of an item. Jackson fills them from the "audio" and
 * "video" keys through the nested Builder, and newBuilder() copies an instance back into a
 * Builder. Neither list is copied or null-checked at any step. A missing key leaves its getter
 * returning null, and a built Media shares its list objects with the builder and with any copies.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(builder = Media.Builder.class)
public class Media {

    private final List<MediaValue> mAudio;
    private final List<MediaValue> mVideo;

    private Media(Builder builder) {
        mAudio = Builder.extractAudio(builder);
        mVideo = Builder.extractVideo(builder);
    }

    /**
     * Audio entries
     */
    public List<MediaValue> getAudio() {
        return mAudio;
    }

    /**
     * Video entries
     */
    public List<MediaValue> getVideo() {
        return mVideo;
    }

    /**
     * An "extract" method with package protection.
     */
    static List extractAudio(Media object) {
        return object.mAudio;
    }

    /**
     * An "extract" method with package protection.
     */
    static List extractVideo(Media object) {
        return object.mVideo;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private List<MediaValue> mAudio;
        private List<MediaValue> mVideo;

        public Builder() {}

        /**
         * Takes the same list references from the source. A change to a list object through one
         * Media shows in the other, while calling audio() or video() on this builder only replaces
         * the reference.
         */
        public Builder(Media object) {
            mAudio = Media.extractAudio(object);
            mVideo = Media.extractVideo(object);
        }

        @JsonProperty("audio")
        public Builder audio(List<MediaValue> audio) {
            mAudio = audio;
            return this;
        }

        @JsonProperty("video")
        public Builder video(List<MediaValue> video) {
            mVideo = video;
            return this;
        }

        public Media build() {
            return new Media(this);
        }

        /**
         * An "extract" method with package protection.
         */
        static List extractAudio(Builder object) {
            return object.mAudio;
        }

        /**
         * An "extract" method with package protection.
         */
        static List extractVideo(Builder object) {
            return object.mVideo;
        }
    }
}
