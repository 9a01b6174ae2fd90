/*
 * Describes the author of an object: id, name, profile image id, workflow state and labels.
 * Construction goes through a generic builder hierarchy. AuthorBaseBuilder holds the fields and
 * its setters return self(), while the concrete Builder supplies self() and build(). A subclass of
 * Author can therefore reuse these setters and keep its own builder type in chained calls. Jackson
 * deserializes through Builder, mapping each @JsonProperty setter, id included, and then calling
 * build(); only a name is needed for isValid().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Author
 * <p>
 * The author of an object
 */
@JsonDeserialize(builder = Author.Builder.class)
public class Author implements Validatable {

    private final String mId;
    private final String mName;
    private final String mProfileImageId;
    private final Meta.WorkflowState mWorkflow;
    private final Set<Label> mLabels;

    /**
     * Public and typed to any AuthorBaseBuilder, so subclasses of Author can pass their own
     * builder. It reads the builder's private fields directly, which nesting allows.
     */
    public Author(final AuthorBaseBuilder<?, ? extends Author> b) {
        mId = b.mId;
        mName = b.mName;
        mProfileImageId = b.mProfileImageId;
        mWorkflow = b.mWorkflow;
        mLabels = CollectionUtils.safeCopy(b.mLabels);
    }

    public static AuthorBaseBuilder<?, ? extends Author> builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public String getName() {
        return mName;
    }

    public String getProfileImageId() {
        return mProfileImageId;
    }

    public Meta.WorkflowState getWorkflow() {
        return mWorkflow;
    }

    public boolean hasLabel(Label label) {
        // Returns false when no label set was given rather than failing on null; otherwise
        // membership follows the set's contains.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public boolean isValid() {
        return mName != null;
    }

    public AuthorBaseBuilder<?, ? extends Author> newBuilder() {
        return new Builder(this);
    }

    /**
     * T is the concrete builder type that every setter returns, and V is the Author type it
     * builds.
     */
    public static abstract class AuthorBaseBuilder<T extends AuthorBaseBuilder<T, V>, V extends Author>
            extends IdObject.BaseBuilder<T, V> {
        private String mName;
        private String mProfileImageId;
        private Meta.WorkflowState mWorkflow;
        private String mId;
        private Set<Label> mLabels;

        public AuthorBaseBuilder() {
        }

        public AuthorBaseBuilder(final Author o) {
            mName = o.mName;
            mProfileImageId = o.mProfileImageId;
            mWorkflow = o.mWorkflow;
            mId = o.mId;
            mLabels = CollectionUtils.safeCopy(o.mLabels);
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            mLabels = labels;
            return self();
        }

        @JsonProperty("name")
        public T name(String name) {
            mName = name;
            return self();
        }

        @JsonProperty("profileImageId")
        public T profileImageId(String profileImageId) {
            mProfileImageId = profileImageId;
            return self();
        }

        @JsonProperty("workflow")
        public T workflow(Meta.WorkflowState workflow) {
            mWorkflow = workflow;
            return self();
        }

        @Override
        @JsonProperty("id")
        public T id(String id) {
            // Overrides the id setter from IdObject.BaseBuilder and keeps the value in this
            // class's own field, which is the one the Author constructor reads.
            mId = id;
            return self();
        }
    }

    public static final class Builder extends AuthorBaseBuilder<Builder, Author> {
        public Builder() {
        }

        /**
         * Every setter in AuthorBaseBuilder returns this, so chained calls keep the Builder type.
         */
        @Override
        public Builder self() {
            return this;
        }

        public Builder(Author o) {
            super(o);
        }

        @Override
        public Author build() {
            return new Author(this);
        }
    }
}
