/*
 * Collects nine named strings, one per social network, into an immutable value with no validation:
 * each field may be null and build() never rejects input. Jackson reads JSON through Builder,
 * mapping each key to its setter. newBuilder() lets a caller change one network and build a new
 * profile while the original keeps its values.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = WebProfile.Builder.class)
public class WebProfile {

    private final String mFacebook;
    private final String mInstagram;
    private final String mLinkedIn;
    private final String mPinterest;
    private final String mThreads;
    private final String mTikTok;
    private final String mTwitter;
    private final String mXing;
    private final String mYoutube;

    /**
     * Assignment order differs from declaration order but has no effect, since each field is set
     * exactly once from the builder.
     */
    private WebProfile(Builder builder) {
        mYoutube = builder.mYoutube;
        mTwitter = builder.mTwitter;
        mLinkedIn = builder.mLinkedIn;
        mInstagram = builder.mInstagram;
        mFacebook = builder.mFacebook;
        mXing = builder.mXing;
        mPinterest = builder.mPinterest;
        mTikTok = builder.mTikTok;
        mThreads = builder.mThreads;
    }

    public String getFacebook() {
        return mFacebook;
    }

    public String getInstagram() {
        return mInstagram;
    }

    public String getLinkedIn() {
        return mLinkedIn;
    }

    public String getPinterest() {
        return mPinterest;
    }

    public String getThreads() {
        return mThreads;
    }

    /**
     * Spelled getTiktok while the field is mTikTok; the JSON key the builder reads is "tiktok".
     */
    public String getTiktok() {
        return mTikTok;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public String getXing() {
        return mXing;
    }

    public String getYoutube() {
        return mYoutube;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mFacebook;
        private String mInstagram;
        private String mLinkedIn;
        private String mPinterest;
        private String mThreads;
        private String mTikTok;
        private String mTwitter;
        private String mXing;
        private String mYoutube;

        public Builder() {}

        /**
         * Seeds all nine fields from the original; a new field must be copied here and in the
         * private constructor, or newBuilder().build() would drop it.
         */
        public Builder(WebProfile original) {
            mYoutube = original.mYoutube;
            mTwitter = original.mTwitter;
            mLinkedIn = original.mLinkedIn;
            mInstagram = original.mInstagram;
            mFacebook = original.mFacebook;
            mXing = original.mXing;
            mPinterest = original.mPinterest;
            mTikTok = original.mTikTok;
            mThreads = original.mThreads;
        }

        /**
         * Setters overwrite without checks, so the last call wins and passing null clears a
         * network. Example: builder().facebook("a").facebook(null).build().getFacebook() returns
         * null.
         */
        @JsonProperty("facebook")
        public Builder facebook(String facebook) {
            mFacebook = facebook;
            return this;
        }

        @JsonProperty("instagram")
        public Builder instagram(String instagram) {
            mInstagram = instagram;
            return this;
        }

        @JsonProperty("linkedIn")
        public Builder linkedIn(String linkedIn) {
            mLinkedIn = linkedIn;
            return this;
        }

        @JsonProperty("pinterest")
        public Builder pinterest(String pinterest) {
            mPinterest = pinterest;
            return this;
        }

        @JsonProperty("threads")
        public Builder threads(String threads) {
            mThreads = threads;
            return this;
        }

        @JsonProperty("tiktok")
        public Builder tiktok(String tiktok) {
            mTikTok = tiktok;
            return this;
        }

        @JsonProperty("twitter")
        public Builder twitter(String twitter) {
            mTwitter = twitter;
            return this;
        }

        @JsonProperty("xing")
        public Builder xing(String xing) {
            mXing = xing;
            return this;
        }

        @JsonProperty("youtube")
        public Builder youtube(String youtube) {
            mYoutube = youtube;
            return this;
        }

        public WebProfile build() {
            return new WebProfile(this);
        }

    }

}
