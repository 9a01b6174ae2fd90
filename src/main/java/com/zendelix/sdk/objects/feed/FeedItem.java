/*
 * Base of the polymorphic feed item models. Jackson reads the "type" property, maps its name to
 * one of the listed subclasses and deserializes through that subclass's builder. Each subclass
 * builder extends ChronicleEventBaseBuilder, which collects type, header, display type and display
 * tag. The FeedItem constructor pulls those out through the static extract methods, and the
 * builder's copy constructor pulls them back out of an item for newBuilder(). Items are immutable
 * after construction.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.IdObject;

/**
 * A base class for feed items.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(name = "commentFeedItem", value = CommentFeedItem.class),
        @JsonSubTypes.Type(name = "snippetFeedItem", value = SnippetFeedItem.class),
        @JsonSubTypes.Type(name = "whoToFollowFeedItem", value = WhoToFollowFeedItem.class),
        @JsonSubTypes.Type(name = "forYouFeedItem", value = ForYouFeedItem.class),
        @JsonSubTypes.Type(name = "pushToFeedItem", value = PushToFeedItem.class),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true, property = "type", defaultImpl = NoClass.class)
public abstract class FeedItem extends IdObject {

    private final Type mType;

    private final FeedItemHeader mHeader;

    private final DisplayType mDisplayType;

    private final String mDisplayTag;

    public FeedItem(ChronicleEventBaseBuilder<?, ?> builder) {
        super(builder);
        mType = ChronicleEventBaseBuilder.extractType(builder);
        mHeader = ChronicleEventBaseBuilder.extractHeader(builder);
        mDisplayType = ChronicleEventBaseBuilder.extractDisplayType(builder);
        mDisplayTag = ChronicleEventBaseBuilder.extractDisplayTag(builder);
    }

    // Each subclass returns its own concrete builder, preloaded from this item.
    @Override
    public abstract ChronicleEventBaseBuilder<?, ?> newBuilder();

    // Checks only that a type is present. CommentFeedItem and ForYouFeedItem call this first and
    // then add their own required fields.
    @Override
    public boolean isValid() {
        return mType != null;
    }

    /**
     * A display tag.
     */
    public String getDisplayTag() {
        return mDisplayTag;
    }

    /**
     * A type of display.
     */
    public DisplayType getDisplayType() {
        return mDisplayType;
    }

    /**
     * A feed item header.
     */
    public FeedItemHeader getHeader() {
        return mHeader;
    }

    /**
     * A feed item type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * A type of a feed item.
     */
    public enum Type {
        @JsonProperty("commentFeedItem")
        COMMENT_FEED_ITEM("commentFeedItem"),

        @JsonProperty("snippetFeedItem")
        SNIPPET_FEED_ITEM("snippetFeedItem"),

        @JsonProperty("whoToFollowFeedItem")
        WHO_TO_FOLLOW_FEED_ITEM("whoToFollowFeedItem"),

        @JsonProperty("forYouFeedItem")
        FOR_YOU_FEED_ITEM("forYouFeedItem"),

        @JsonProperty("pushToFeedItem")
        PUSH_TO_FEED_ITEM("pushToFeedItem");

        public final String mRawValue;

        Type(String raw) {
            mRawValue = raw;
        }
    }

    // For each display variant, the JSON name and mRawValue are the same string; for example,
    // "promoted" maps to PROMOTED.
    public enum DisplayType {
        @JsonProperty("default")
        DEFAULT("default"),

        @JsonProperty("promoted")
        PROMOTED("promoted"),

        @JsonProperty("notification")
        NOTIFICATION("notification");

        public final String mRawValue;

        DisplayType(String mRawValue) {
            this.mRawValue = mRawValue;
        }
    }

    // Snippet layout names are mapped the same way; for example, "listImage" maps to LIST_IMAGE.
    public enum SnippetAppearance {
        @JsonProperty("flat")
        FLAT("flat"),

        @JsonProperty("flatText")
        FLAT_TEXT("flatText"),

        @JsonProperty("listImage")
        LIST_IMAGE("listImage"),

        @JsonProperty("listItem")
        LIST_ITEM("listItem"),

        @JsonProperty("snippet")
        SNIPPET("snippet"),

        @JsonProperty("text")
        TEXT("text");

        public final String mRawValue;

        SnippetAppearance(String mRawValue) {
            this.mRawValue = mRawValue;
        }
    }

    // Holds the builder state shared by every feed item. The self-typed T lets each setter return
    // the concrete subclass builder through self(), so a chain like
    // CommentFeedItem.builder().header(h).comment(c) keeps its type. V ties the builder to the
    // item type it builds.
    public abstract static class ChronicleEventBaseBuilder<T extends ChronicleEventBaseBuilder<T, V>, V extends FeedItem> extends BaseBuilder<T, V> {

        private Type mType;
        private FeedItemHeader mHeader;
        private DisplayType mDisplayType;
        private String mDisplayTag;

        public ChronicleEventBaseBuilder() {
        }

        @JsonProperty("type")
        public T type(Type type) {
            this.mType = type;
            return self();
        }

        @JsonProperty("header")
        public T header(FeedItemHeader header) {
            this.mHeader = header;
            return self();
        }

        @JsonProperty("displayType")
        public T displayType(DisplayType displayType) {
            this.mDisplayType = displayType;
            return self();
        }

        @JsonProperty("displayTag")
        public T displayTag(String displayTag) {
            this.mDisplayTag = displayTag;
            return self();
        }

        /**
         * Copy constructor path for newBuilder(). After super(object), the four feed fields are
         * read back through FeedItem's static extractors.
         */
        public ChronicleEventBaseBuilder(FeedItem object) {
            super(object);
            this.mType = FeedItem.extractType(object);
            this.mHeader = FeedItem.extractHeader(object);
            this.mDisplayType = FeedItem.extractDisplayType(object);
            this.mDisplayTag = FeedItem.extractDisplayTag(object);
        }

        /**
         * These static readers let the FeedItem constructor take the builder's fields. The raw
         * parameter type accepts any subclass builder.
         */
        public static Type extractType(ChronicleEventBaseBuilder builder) {
            return builder.mType;
        }

        public static FeedItemHeader extractHeader(ChronicleEventBaseBuilder builder) {
            return builder.mHeader;
        }

        public static DisplayType extractDisplayType(ChronicleEventBaseBuilder builder) {
            return builder.mDisplayType;
        }

        public static String extractDisplayTag(ChronicleEventBaseBuilder builder) {
            return builder.mDisplayTag;
        }
    }

    // Counterparts used by the builder copy constructor to read an existing item's fields.
    public static Type extractType(FeedItem object) {
        return object.mType;
    }

    public static FeedItemHeader extractHeader(FeedItem object) {
        return object.mHeader;
    }

    public static DisplayType extractDisplayType(FeedItem object) {
        return object.mDisplayType;
    }

    public static String extractDisplayTag(FeedItem object) {
        return object.mDisplayTag;
    }
}
