package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A central object that allows you to embed external content as documents.
 *
 * <pre>
 * {@code
 *   // Deserialize
 *   ObjectMapper om = new ObjectMapper();
 *   DocumentSnippet s = om.readValue(json, DocumentSnippet.class);
 * }
 * </pre>
 *
 * @see DocumentSnippet.Builder
 */
@JsonDeserialize(builder = DocumentSnippet.Builder.class)
public class DocumentSnippet extends Ooi {

    private final String mUrl;

    public DocumentSnippet(DocumentBaseBuilder<?, ? extends DocumentSnippet> builder) {
        super(builder);

        this.mUrl = builder.mUrl;
    }

    public static DocumentBaseBuilder<?, ? extends DocumentSnippet> builder() {
        return new DocumentSnippet.Builder();
    }

    /**
     * Returns the title of the OOI, or an empty string if none is set.
     *
     * @return the title
     */
    @Override
    public String getTitle() {
        // A missing title comes back as an empty string, never as null.
        return super.getTitle() != null ? super.getTitle() : "";
    }

    /**
     * Returns full URL of the external site.
     *
     * @return the full URL
     */
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // getTitle() never returns null, so the title term always passes. In practice validity
        // depends on the id, the type and the URL being non-null.
        return getId() != null
            && getType() != null
            && mUrl != null
            && getTitle() != null;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Chooses the handle(DocumentSnippet) overload on the action.
        action.handle(this);
    }

    @Override
    public DocumentBaseBuilder<?, ? extends DocumentSnippet> newBuilder() {
        return new DocumentSnippet.Builder(this);
    }

    public abstract static class DocumentBaseBuilder<T extends DocumentBaseBuilder<T, V>, V extends DocumentSnippet>
        extends OoiBaseBuilder<T, V> {

        private String mUrl;

        /**
         * Fixes the type to DOCUMENT for every builder derived from this one.
         */
        public DocumentBaseBuilder() {
            type(OoiType.DOCUMENT);
        }

        @JsonProperty("url")
        public T url(String url) {
            this.mUrl = url;
            return self();
        }

        public DocumentBaseBuilder(DocumentSnippet source) {
            super(source);

            // Copies the raw URL. The title falls back through the superclass, where it may still
            // be null.
            this.mUrl = source.mUrl;
        }
    }

    /**
     * Builds a {@link DocumentSnippet}.
     *
     * @see #builder()
     * @see OoiBaseBuilder
     */
    public static final class Builder extends DocumentBaseBuilder<DocumentSnippet.Builder, DocumentSnippet> {

        public Builder() {
        }

        public Builder(DocumentSnippet source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public DocumentSnippet build() {
            return new DocumentSnippet(this);
        }
    }
}
