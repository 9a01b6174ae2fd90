package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A reference to an OOI.
 */
@JsonDeserialize(builder = ContentReference.Builder.class)
@SuppressWarnings("unused")
public class ContentReference extends IdObject
{
    private final OoiType mType;

    public static final class Builder extends IdObject.BaseBuilder<Builder, ContentReference>
    {
        private OoiType mType;

        public Builder() {}

        public Builder(ContentReference reference)
        {
            super(reference);
            // The type is copied together with the IdObject state from super, so a rebuilt
            // reference keeps both the id and the type.
            mType = reference.mType;
        }

        // Helper, because it is not accessible from outside
        private static OoiType extractType(Builder builder)
        {
            return builder.mType;
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @JsonProperty("type")
        public Builder type(OoiType type)
        {
            this.mType = type;
            return this;
        }

        @Override
        public ContentReference build()
        {
            return new ContentReference(this);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private ContentReference(Builder builder)
    {
        super(builder);

        this.mType = Builder.extractType(builder);
    }

    /**
     * @return The type of the {@link com.zendelix.sdk.objects.ooi.Ooi Ooi}
     * referenced by this {@link ContentReference}.
     */
    public OoiType getType()
    {
        return mType;
    }

    /**
     * A valid content reference has the same properties as a {@link IdObject#isValid() valid}
     * basic ID object plus the {@link OoiType OoiType of the referenced OOI}.
     *
     * @return <code>true</code> if this content reference is valid, otherwise <code>false</code>
     */
    @Override
    public boolean isValid()
    {
        // A reference also needs a known OoiType; a reference that has only an id is rejected.
        return super.isValid()
                && mType != null;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
