/*
 * Carries the text of a push notification for a feed item: title, description, an action time and
 * a push action string. Jackson fills Builder through the annotated setters and calls build(). The
 * private constructor copies the builder's fields via static extractors, and newBuilder() goes the
 * other way through the object's extractors. Only title and description are needed for isValid();
 * the time and action pass through as plain strings.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A feed item push notification object.
 */
@JsonDeserialize(builder = FeedPushNotification.Builder.class)
public class FeedPushNotification implements Validatable {

    private final String mTitle;

    private final String mActionTime;

    private final String mDescription;

    private final String mPushAction;

    /**
     * Private, so instances come only from Builder.build(), whether that is called by code or by
     * Jackson.
     */
    private FeedPushNotification(Builder builder) {
        mTitle = Builder.extractTitle(builder);
        mActionTime = Builder.extractActionTime(builder);
        mDescription = Builder.extractDescription(builder);
        mPushAction = Builder.extractPushAction(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Presence checks only: actionTime and pushAction may be null, and empty strings count as
     * present. For example, a notification with title "Hi", description "" and nothing else is
     * valid.
     */
    @Override
    public boolean isValid() {
        return mTitle != null
                && mDescription != null;
    }

    /**
     * Time of the action.
     */
    public String getActionTime() {
        return mActionTime;
    }

    /**
     * Feed push notification description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Push action.
     */
    public String getPushAction() {
        return mPushAction;
    }

    /**
     * Push notification title.
     */
    public String getTitle() {
        return mTitle;
    }

    public static final class Builder {

        private String mTitle;
        private String mActionTime;
        private String mDescription;
        private String mPushAction;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(). Because all four fields are copied, setting one
         * field on the result and building gives a notification that keeps the other three.
         */
        public Builder(FeedPushNotification object) {
            this.mTitle = FeedPushNotification.extractTitle(object);
            this.mActionTime = FeedPushNotification.extractActionTime(object);
            this.mDescription = FeedPushNotification.extractDescription(object);
            this.mPushAction = FeedPushNotification.extractPushAction(object);
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("actionTime")
        public Builder actionTime(String actionTime) {
            this.mActionTime = actionTime;
            return this;
        }

        @JsonProperty("description")
        public Builder description(String description) {
            this.mDescription = description;
            return this;
        }

        @JsonProperty("pushAction")
        public Builder pushAction(String pushAction) {
            this.mPushAction = pushAction;
            return this;
        }

        /**
         * Builds without checks; for example, a builder with only a title yields an object whose
         * isValid() returns false.
         */
        public FeedPushNotification build() {
            return new FeedPushNotification(this);
        }

        /**
         * Static readers for the private constructor; the readers on the outer class serve the
         * copy constructor.
         */
        public static String extractTitle(Builder builder) {
            return builder.mTitle;
        }

        public static String extractActionTime(Builder builder) {
            return builder.mActionTime;
        }

        public static String extractDescription(Builder builder) {
            return builder.mDescription;
        }

        public static String extractPushAction(Builder builder) {
            return builder.mPushAction;
        }
    }

    public static String extractTitle(FeedPushNotification object) {
        return object.mTitle;
    }

    public static String extractActionTime(FeedPushNotification object) {
        return object.mActionTime;
    }

    public static String extractDescription(FeedPushNotification object) {
        return object.mDescription;
    }

    public static String extractPushAction(FeedPushNotification object) {
        return object.mPushAction;
    }
}
