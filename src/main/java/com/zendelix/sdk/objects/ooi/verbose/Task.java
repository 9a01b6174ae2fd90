/*
 * Detailed task that adds only images and texts to TaskSnippet. It still implements the full
 * OoiDetailed contract, answering null for coordinates and false for the winter flag. Jackson
 * deserializes it through its Builder, which accepts the unsupported properties but discards them.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A detailed task object with texts and images.
 */
@JsonDeserialize(builder = Task.Builder.class)
public class Task extends TaskSnippet implements OoiDetailed {

    private final List<Image> mImages;

    private final Texts mTexts;

    /**
     * Private, so tasks are made only by Builder.build(); images and texts are the only detailed
     * fields to carry over.
     */
    private Task(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Tasks have no coordinates, so this always returns null, and code working through OoiDetailed
     * must allow for that.
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return null;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    /**
     * Fixed at false because the builder discards any isWinter value; the explicit key still
     * controls the serialized name.
     */
    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        return false;
    }

    @Override
    public TaskSnippet asSnippet() {
        return new TaskSnippet.Builder(this).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder for {@link Task}.
     */
    public static final class Builder extends TaskBaseBuilder<Builder, Task> implements OoiDetailedBuilder<Builder, Task> {

        private List<Image> mImages;

        private Texts mTexts;

        /**
         * The empty image list created here lets addImage and removeImage run on a fresh builder.
         */
        public Builder() {
            type(OoiType.TASK);
            mImages = new ArrayList<>();
        }

        public Builder(Task task) {
            super(task);

            mImages = CollectionUtils.safeCopy(task.mImages);
            mTexts = task.mTexts;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> images) {
            mImages = images;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean highPriority) {
            OoiUtils.addImage(mImages, image, highPriority);
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return self();
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        /**
         * Kept so that JSON with a coordinates key still maps to a setter; the value is dropped
         * and a notice is printed to standard error.
         */
        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        /**
         * The argument is ignored and a notice is printed, so isWinter() keeps returning false
         * whatever the JSON says.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean isWinter) {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        /**
         * Jackson calls this by its default name after the properties are set, and it is the only
         * caller of the private constructor.
         */
        @Override
        public Task build() {
            return new Task(this);
        }

    }

}
