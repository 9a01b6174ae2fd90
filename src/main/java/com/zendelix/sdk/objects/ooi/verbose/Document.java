/*
 * Holds the verbose form of a document item, adding only a texts object to the fields
 * DocumentSnippet carries. Objects are created through the nested Builder, which Jackson also uses
 * for deserialization: it binds the "texts" key through its JsonProperty annotation and calls
 * build() at the end. The setters for images, coordinates and isWinter print a message to standard
 * error and leave the builder unchanged, and the matching getters return fixed values, so these
 * properties never hold data on this type. newBuilder() turns a document back into a builder, and
 * asSnippet() reduces it to the snippet type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.ArrayList;
import java.util.List;

/**
 * Document (verbose)
 */
@JsonDeserialize(builder = Document.Builder.class)
public class Document extends DocumentSnippet implements OoiDetailed
{
    private final Texts mTexts;

    private Document(Builder builder)
    {
        super(builder);
        // Texts is the only field this class adds; every other field is set by the DocumentSnippet
        // constructor from the same builder.
        mTexts = builder.mTexts;
    }

    public static final class Builder extends DocumentBaseBuilder<Builder, Document> implements OoiDetailedBuilder<Builder, Document>
    {
        private Texts mTexts;

        public Builder()
        {
            // Fixes the type to DOCUMENT, so a builder made this way yields a document without the
            // caller having to set the type.
            type(OoiType.DOCUMENT);
        }

        public Builder(Document source)
        {
            super(source);

            mTexts = source.mTexts;
        }

        /**
         * Starting from a snippet copies only the base fields, so mTexts stays null until texts()
         * is called.
         */
        public Builder(DocumentSnippet source)
        {
            super(source);
        }

        /**
         * This type does not support the images property
         */
        @Override
        public Builder removeImage(Image image)
        {
            System.err.println("This type does not support the images property");

            return self();
        }

        /**
         * This type does not support the images property
         */
        @Override
        public Builder addImage(Image image)
        {
            // Routes through the two-argument overload, so this call also only prints the
            // unsupported-property message.
            return addImage(image, true);
        }

        /**
         * This type does not support the images property
         */
        @Override
        public Builder addImage(Image image, boolean unique)
        {
            System.err.println("This type does not support the images property");

            return self();
        }

        /*
         * Shadow setters.
         */

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts)
        {
            mTexts = texts;

            return self();
        }

        /**
         * This type does not support the coordinates property
         */
        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates)
        {
            System.err.println("This type does not support the coordinates property");

            return self();
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images)
        {
            System.err.println("This type does not support the images property");

            return self();
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean winter)
        {
            System.err.println("This type does not support the isWinter property");

            return self();
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public Document build()
        {
            return new Document(this);
        }
    }

    //
    // Builders
    //

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    //
    // Getters
    //

    /**
     * This type does not support images
     */
    @Override
    @JsonIgnore
    public List<Image> getImages()
    {
        // A new empty list is returned on each call, so callers can iterate without a null check,
        // and JsonIgnore keeps the value out of serialized output.
        return new ArrayList<>();
    }

    /**
     * @return the texts object
     */
    @Override
    public Texts getTexts()
    {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates()
    {
        // Unlike getImages, this returns null rather than an empty list, so callers must check for
        // null before iterating.
        return null;
    }

    @Override
    @JsonIgnore
    public boolean isWinter()
    {
        // The value is always false here, and JsonIgnore leaves it out of the JSON output.
        return false;
    }

    //
    // Snippet
    //

    @Override
    public DocumentSnippet asSnippet()
    {
        return new DocumentSnippet.Builder(this).build();
    }

    //
    // Apply Action
    //

    /**
     * Applies an action to this object.
     *
     * @param action the {@link OoiDetailedAction} to apply
     */
    @Override
    public void apply(OoiDetailedAction action)
    {
        action.handle(this);
    }
}
