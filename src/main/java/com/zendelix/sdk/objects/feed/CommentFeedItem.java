/*
 * Models a feed entry about a comment: the comment itself, an optional parent comment and a
 * snippet of the commented object. Jackson picks this class when FeedItem's "type" property is
 * "commentFeedItem". It fills Builder through the annotated setters plus the inherited header and
 * display setters, then calls build(). build() accepts any combination of nulls, so isValid() is
 * how a caller learns whether the required parts arrived.
 */
package com.zendelix.sdk.objects.feed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;

/**
 * A feed item that references a comment on some content.
 */
@JsonDeserialize(builder = CommentFeedItem.Builder.class)
public class CommentFeedItem extends FeedItem {

    private final OoiSnippet mContent;

    private final Comment mComment;

    private final Comment mParentComment;

    private CommentFeedItem(Builder builder) {
        super(builder);
        mContent = Builder.extractContent(builder);
        mComment = Builder.extractComment(builder);
        mParentComment = Builder.extractParentComment(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Requires a non-null type from FeedItem plus content, comment and header. The parent comment
     * may be null, so an item whose JSON omits parentComment still passes.
     */
    @Override
    public boolean isValid() {
        return super.isValid()
                && mContent != null
                && mComment != null
                && getHeader() != null;
    }

    /**
     * The comment.
     */
    public Comment getComment() {
        return mComment;
    }

    /**
     * A snippet of the commented object.
     */
    public OoiSnippet getContent() {
        return mContent;
    }

    /**
     * The parent comment.
     */
    public Comment getParentComment() {
        return mParentComment;
    }

    public static final class Builder extends ChronicleEventBaseBuilder<Builder, CommentFeedItem> {

        private OoiSnippet mContent;
        private Comment mComment;
        private Comment mParentComment;

        /**
         * Presets the type to COMMENT_FEED_ITEM so an item built in code passes the type check
         * without calling type(). When Jackson deserializes, the "type" field is passed to type()
         * afterwards and overwrites this with the same constant.
         */
        public Builder() {
            super();
            type(Type.COMMENT_FEED_ITEM);
        }

        @JsonProperty("content")
        public Builder content(OoiSnippet content) {
            this.mContent = content;
            return self();
        }

        @JsonProperty("comment")
        public Builder comment(Comment comment) {
            this.mComment = comment;
            return self();
        }

        @JsonProperty("parentComment")
        public Builder parentComment(Comment parentComment) {
            this.mParentComment = parentComment;
            return self();
        }

        /**
         * Copy constructor used by newBuilder(). super(object) copies the type, header and display
         * fields, then this copies the three comment fields. Changing one setter and calling
         * build() therefore yields a new item that keeps every other field copied here.
         */
        public Builder(CommentFeedItem object) {
            super(object);
            this.mContent = CommentFeedItem.extractContent(object);
            this.mComment = CommentFeedItem.extractComment(object);
            this.mParentComment = CommentFeedItem.extractParentComment(object);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public CommentFeedItem build() {
            return new CommentFeedItem(this);
        }

        public static OoiSnippet extractContent(Builder builder) {
            return builder.mContent;
        }

        public static Comment extractComment(Builder builder) {
            return builder.mComment;
        }

        public static Comment extractParentComment(Builder builder) {
            return builder.mParentComment;
        }
    }

    public static OoiSnippet extractContent(CommentFeedItem object) {
        return object.mContent;
    }

    public static Comment extractComment(CommentFeedItem object) {
        return object.mComment;
    }

    public static Comment extractParentComment(CommentFeedItem object) {
        return object.mParentComment;
    }
}
