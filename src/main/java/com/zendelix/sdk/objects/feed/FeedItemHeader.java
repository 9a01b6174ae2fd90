/*
 * Holds the header shown on a feed item: action title and time, the actor who acted, the actor's
 * organization and an icon. Jackson builds it via Builder, whose setters are bound to the JSON
 * keys, and FeedItem stores the result. CommentFeedItem.isValid() requires this header to be
 * present. isValid() here requires title, time and actor, while organization and icon are
 * optional.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * A feed item header.
 */
@JsonDeserialize(builder = FeedItemHeader.Builder.class)
public class FeedItemHeader implements Validatable {

    private final String mActionTitle;

    /**
     * Kept as the raw string from the data; nothing here parses it or checks its format.
     */
    private final String mActionTime;

    private final ChronicleActor mChronicleActor;

    private final OrganizationSnippet mChronicleOrganization;

    private final IconFontIcon mIcon;

    /**
     * Reads every field through the Builder's static extractors. build() is the usual caller, and
     * the header is immutable afterwards.
     */
    public FeedItemHeader(Builder builder) {
        mActionTitle = Builder.extractActionTitle(builder);
        mActionTime = Builder.extractActionTime(builder);
        mChronicleActor = Builder.extractChronicleActor(builder);
        mChronicleOrganization = Builder.extractChronicleOrganization(builder);
        mIcon = Builder.extractIcon(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Checks presence only and does not call isValid() on the actor. An empty title string still
     * passes, and organization and icon may be null.
     */
    @Override
    public boolean isValid() {
        return mActionTime != null
                && mActionTitle != null
                && mChronicleActor != null;
    }

    /**
     * Time of the action.
     */
    public String getActionTime() {
        return mActionTime;
    }

    /**
     * Feed item title.
     */
    public String getActionTitle() {
        return mActionTitle;
    }

    /**
     * The actor of a feed item.
     */
    public ChronicleActor getChronicleActor() {
        return mChronicleActor;
    }

    /**
     * The actor's organization.
     */
    @JsonProperty("chronicleOrganisation")
    public OrganizationSnippet getChronicleOrganization() {
        return mChronicleOrganization;
    }

    /**
     * Feed item icon.
     */
    public IconFontIcon getIcon() {
        return mIcon;
    }

    public static final class Builder {

        private String mActionTitle;
        private String mActionTime;
        private ChronicleActor mChronicleActor;
        private OrganizationSnippet mChronicleOrganization;
        private IconFontIcon mIcon;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(). It reads all five fields back through the static
         * extractors, so a changed copy keeps the rest.
         */
        public Builder(FeedItemHeader object) {
            this.mActionTitle = FeedItemHeader.extractActionTitle(object);
            this.mActionTime = FeedItemHeader.extractActionTime(object);
            this.mChronicleActor = FeedItemHeader.extractChronicleActor(object);
            this.mChronicleOrganization = FeedItemHeader.extractChronicleOrganization(object);
            this.mIcon = FeedItemHeader.extractIcon(object);
        }

        @JsonProperty("actionTitle")
        public Builder actionTitle(String actionTitle) {
            this.mActionTitle = actionTitle;
            return this;
        }

        @JsonProperty("actionTime")
        public Builder actionTime(String actionTime) {
            this.mActionTime = actionTime;
            return this;
        }

        @JsonProperty("chronicleActor")
        public Builder chronicleActor(ChronicleActor chronicleActor) {
            this.mChronicleActor = chronicleActor;
            return this;
        }

        /**
         * Bound to the "chronicleOrganisation" key, which must stay in step with the key on the
         * getter above.
         */
        @JsonProperty("chronicleOrganisation")
        public Builder chronicleOrganization(OrganizationSnippet chronicleOrganization) {
            this.mChronicleOrganization = chronicleOrganization;
            return this;
        }

        @JsonProperty("icon")
        public Builder icon(IconFontIcon icon) {
            this.mIcon = icon;
            return this;
        }

        /**
         * Performs no validation; call isValid() on the result to check the required fields.
         */
        public FeedItemHeader build() {
            return new FeedItemHeader(this);
        }

        /**
         * Static readers used by the FeedItemHeader constructor; the matching readers on
         * FeedItemHeader serve the copy constructor.
         */
        public static String extractActionTitle(Builder builder) {
            return builder.mActionTitle;
        }

        public static String extractActionTime(Builder builder) {
            return builder.mActionTime;
        }

        public static ChronicleActor extractChronicleActor(Builder builder) {
            return builder.mChronicleActor;
        }

        public static OrganizationSnippet extractChronicleOrganization(Builder builder) {
            return builder.mChronicleOrganization;
        }

        public static IconFontIcon extractIcon(Builder builder) {
            return builder.mIcon;
        }
    }

    public static String extractActionTitle(FeedItemHeader object) {
        return object.mActionTitle;
    }

    public static String extractActionTime(FeedItemHeader object) {
        return object.mActionTime;
    }

    public static ChronicleActor extractChronicleActor(FeedItemHeader object) {
        return object.mChronicleActor;
    }

    public static OrganizationSnippet extractChronicleOrganization(FeedItemHeader object) {
        return object.mChronicleOrganization;
    }

    public static IconFontIcon extractIcon(FeedItemHeader object) {
        return object.mIcon;
    }
}
