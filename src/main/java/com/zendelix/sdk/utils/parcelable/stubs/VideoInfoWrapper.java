/*
 * Moves a VideoInfo through an Android Parcel as its three string fields and rebuilds it with
 * VideoInfo.builder(), writing and reading them in one shared order.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class VideoInfoWrapper extends BaseParcelableWrapper<VideoInfo> {

    public static final Parcelable.Creator<VideoInfoWrapper> CREATOR = new Parcelable.Creator<VideoInfoWrapper>() {
        @Override
        public VideoInfoWrapper createFromParcel(Parcel in) {
            return new VideoInfoWrapper(in);
        }

        @Override
        public VideoInfoWrapper[] newArray(int size) {
            return new VideoInfoWrapper[size];
        }
    };

    public VideoInfoWrapper(VideoInfo original) {
        super(original);
    }

    private VideoInfoWrapper(Parcel in) {
        super(in);
    }

    @Override
    public VideoInfo readParcel(Parcel in) {
        // The order must match writeParcel exactly; because every field is a string, a mismatch
        // raises no error and just stores each value under the wrong field, for example the
        // duration ending up in externalVideoUrl.
        String youtubeId = in.readString();
        String duration = in.readString();
        String externalVideoUrl = in.readString();

        return VideoInfo.builder()
                .youtubeId(youtubeId)
                .duration(duration)
                .externalVideoUrl(externalVideoUrl)
                .build();
    }

    @Override
    public void writeParcel(VideoInfo subject, Parcel dest, int flags) {
        dest.writeString(subject.getYoutubeId());
        dest.writeString(subject.getDuration());
        dest.writeString(subject.getExternalVideoUrl());
    }
}
