/*
 * Immutable tag with a name, a title and an optional icon URL, built by Jackson or by code through
 * Builder. Its fields and setters sit in the self-typed TagBaseBuilder, so a subclass such as
 * TagGroup reuses the name, title and iconUrl setters while each chained call still returns the
 * subclass's own builder. The public constructor accepts any such builder, so subclasses can hand
 * their builder to super().
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@SuppressWarnings("NullableProblems")
@JsonDeserialize(builder = Tag.Builder.class)
public class Tag implements Validatable {

    @NonNull
    private final String mName;

    @NonNull
    private final String mTitle;

    @Nullable
    private final String mIconUrl;

    /**
     * Public so that subclass constructors can pass their own TagBaseBuilder subtype up. The
     * values are copied without any check.
     */
    public Tag(TagBaseBuilder<?, ? extends Tag> builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mIconUrl = builder.mIconUrl;
    }

    @NonNull
    public static TagBaseBuilder<?, ? extends Tag> builder() {
        return new Builder();
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public String getIconUrl() {
        return mIconUrl;
    }


    /**
     * The icon URL is optional, so a tag with a name and a title is valid even when it has no
     * icon.
     */
    @Override
    public boolean isValid() {
        return mTitle != null && mName != null;
    }

    /**
     * Declared with the base builder type, so subclasses can override it with a narrower builder,
     * as TagGroup does.
     */
    public TagBaseBuilder<?, ? extends Tag> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends TagBaseBuilder<Builder, Tag> {

        public Builder() {
            super();
        }

        public Builder(Tag tag) {
            super(tag);
        }

        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public Tag build() {
            return new Tag(this);
        }

    }

    /**
     * T is the concrete builder, returned by self() so that name(...).title(...) keeps the
     * subclass type. V is the type that build() produces.
     */
    public static abstract class TagBaseBuilder<T extends TagBaseBuilder<T, V>, V> {

        @Nullable
        private String mName;

        @Nullable
        private String mTitle;

        @Nullable
        private String mIconUrl;


        public TagBaseBuilder() {}

        /**
         * Takes any Tag, so a subclass copy constructor fills the shared fields here and then
         * copies its own.
         */
        public TagBaseBuilder(Tag tag) {
            mName = tag.getName();
            mTitle = tag.getTitle();
            mIconUrl = tag.getIconUrl();
        }

        @NonNull
        @JsonProperty("name")
        public T name(@Nullable String name) {
            mName = name;
            return self();
        }

        @NonNull
        @JsonProperty("title")
        public T title(@Nullable String title) {
            mTitle = title;
            return self();
        }

        @NonNull
        @JsonProperty("iconUrl")
        public T iconUrl(@Nullable String iconUrl) {
            mIconUrl = iconUrl;
            return self();
        }

        @NonNull
        public abstract V build();

        @NonNull
        public abstract T self();

    }

}
