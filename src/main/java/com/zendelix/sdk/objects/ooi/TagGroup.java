/*
 * Tag that also holds a list of child tags, which is enough to represent nested groups. Its
 * Builder extends TagBaseBuilder with itself as the self type, so name, title and iconUrl chain
 * straight into tags(...). Both construction and newBuilder() pass the list through
 * CollectionUtils.safeCopy.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Represents a group or hierarchy of {@link Tag}s.
 */
@SuppressWarnings("NullableProblems")
@JsonDeserialize(builder = TagGroup.Builder.class)
public class TagGroup extends Tag implements Validatable {

    @NonNull
    private final List<Tag> mTags;

    private TagGroup(Builder builder) {
        super(builder);
        mTags = CollectionUtils.safeCopy(builder.mTags);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public List<Tag> getTags() {
        return mTags;
    }

    /**
     * Overrides Tag.newBuilder() with a narrower return type, so copying a group keeps its tags
     * and still gives a TagGroup.
     */
    @Override
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends TagBaseBuilder<Builder, TagGroup> {

        @Nullable
        private List<Tag> mTags;

        public Builder() {}

        public Builder(@NonNull TagGroup tagGroup) {
            super(tagGroup);

            mTags = CollectionUtils.safeCopy(tagGroup.getTags());
        }

        /**
         * Keeps the caller's list reference only until build(), which passes it through
         * CollectionUtils.safeCopy.
         */
        @JsonProperty("tags")
        public Builder tags(@Nullable List<Tag> tags) {
            mTags = tags;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        @NonNull
        @Override
        public TagGroup build() {
            return new TagGroup(this);
        }

    }

}
