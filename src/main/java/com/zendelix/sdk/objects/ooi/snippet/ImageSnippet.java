package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.AudioInfo;
import com.zendelix.sdk.objects.ooi.SourceImageInfo;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A snippet of an image object.
 */
@JsonDeserialize(builder = ImageSnippet.Builder.class)
public class ImageSnippet extends Ooi
{
    private final SourceImageInfo mSourceImageInfo;
    private final AudioInfo mAudioInfo;
    private final Set<Relation> mRelations;
    private final VideoInfo mVideoInfo;

    public ImageSnippet(ImageBaseBuilder<?, ? extends ImageSnippet> builder)
    {
        super(builder);

        // CollectionUtils.safeCopy stores a copy, so later builder changes do not show through
        // getRelations().
        mRelations = CollectionUtils.safeCopy(builder.mRelations);
        mVideoInfo = builder.mVideoInfo;
        mAudioInfo = builder.mAudioInfo;
        mSourceImageInfo = builder.mSourceImageInfo;
    }

    /**
     * Return a builder prefilled with {@link ImageSnippet} defaults.
     *
     * @return An image snippet builder.
     */
    public static ImageBaseBuilder<?, ? extends ImageSnippet> builder()
    {
        // The builder constructor sets the type to IMAGE, so an image snippet built from scratch
        // needs no explicit type call.
        return new ImageSnippet.Builder();
    }

    @Override
    public void apply(OoiSnippetAction action)
    {
        // Double dispatch: the action receives the static type ImageSnippet, so the handle
        // overload for images is the one called.
        action.handle(this);
    }

    /**
     * Return the audio info.
     *
     * @return The {@link AudioInfo}.
     */
    public AudioInfo getAudioInfo()
    {
        return mAudioInfo;
    }

    @JsonIgnore
    @Override
    public IdObject getPrimaryImage()
    {
        // An image is its own primary image, so the reference is built from this snippet's id
        // rather than read from a stored field; it is ignored by Jackson so it is not written out
        // as a separate property.
        return IdObject.builder().id(getId()).build();
    }

    /**
     * Return the relations, i.e. how this image relates to the parent poi.
     * <ul>
     * <li>isPrimary
     * <li>isGallery
     * <li>isProfile
     * <li>isBackground
     * <li>isForAudioGuide
     * </ul>
     *
     * @return A set of {@link Relation}.
     */
    public Set<Relation> getRelations()
    {
        return mRelations;
    }

    /**
     * Return the source info of this image. Can be {@code null}.
     *
     * @return The source {@link SourceImageInfo}.
     */
    public SourceImageInfo getSourceImageInfo()
    {
        return mSourceImageInfo;
    }

    @Override
    public String getTitle()
    {
        // The title is never null here; a missing title comes back as an empty string.
        return super.getTitle() != null ? super.getTitle() : "";
    }

    /**
     * Return the video info.
     *
     * @return The {@link VideoInfo}.
     */
    public VideoInfo getVideoInfo()
    {
        return mVideoInfo;
    }

    /**
     * Returns true if this image is related to the parent poi as defined in the {@link Relation}. In case
     * {@link #getRelations()} is {@code null}, this method will return false.
     *
     * @param relation Relation
     *
     * @return True or false.
     */
    public boolean hasRelation(Relation relation)
    {
        return mRelations != null && mRelations.contains(relation);
    }

    @Override
    public boolean isValid()
    {
        // The title check can never fail, because getTitle above replaces null with an empty
        // string; validity depends only on id and type.
        return getId() != null
            && getType() != null
            && getTitle() != null;
    }

    /**
     * Each constant is bound to its JSON key by JsonProperty, and mRawValue keeps the same key for
     * code that needs the raw string.
     */
    public enum Relation
    {
        @JsonProperty("isPrimary")
        IS_PRIMARY("isPrimary"),

        @JsonProperty("isGallery")
        IS_GALLERY("isGallery"),

        @JsonProperty("isProfile")
        IS_PROFILE("isProfile"),

        @JsonProperty("isBackground")
        IS_BACKGROUND("isBackground"),

        @JsonProperty("isForAudioGuide")
        IS_FOR_AUDIOGUIDE("isForAudioGuide");

        public final String mRawValue;

        private Relation(String value)
        {
            mRawValue = value;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ImageBaseBuilder<?, ? extends ImageSnippet> newBuilder()
    {
        return new ImageSnippet.Builder(this);
    }

    @SuppressWarnings("unchecked")
    public abstract static class ImageBaseBuilder<T extends ImageBaseBuilder<T, V>, V extends ImageSnippet>
        extends OoiBaseBuilder<T, V>
    {
        private SourceImageInfo mSourceImageInfo;
        private AudioInfo mAudioInfo;
        private Set<Relation> mRelations;
        private VideoInfo mVideoInfo;

        public ImageBaseBuilder()
        {
            type(OoiType.IMAGE);
        }

        public ImageBaseBuilder(ImageSnippet image)
        {
            super(image);

            // The relations are copied so that addRelation and removeRelation on the new builder
            // do not change the set held by the source snippet.
            mRelations = CollectionUtils.safeCopy(image.mRelations);
            mVideoInfo = image.mVideoInfo;
            mAudioInfo = image.mAudioInfo;
            mSourceImageInfo = image.mSourceImageInfo;
        }

        /**
         * Add a relation.
         *
         * @param relation Relation
         *
         * @return This builder.
         */
        public T addRelation(Relation relation)
        {
            // The set is created lazily, so a builder that never gets a relation keeps null and
            // the built snippet reports no relations.
            if (mRelations == null) {
                mRelations = new HashSet<>();
            }
            this.mRelations.add(relation);
            return self();
        }

        /**
         * Set the audio info.
         *
         * @param audioInfo {@link AudioInfo}
         *
         * @return This builder.
         */
        @JsonProperty("audioInfo")
        public T audioInfo(AudioInfo audioInfo)
        {
            this.mAudioInfo = audioInfo;
            return self();
        }

        /**
         * Set relations.
         *
         * @param relations Set of {@link Relation}
         *
         * @return This builder.
         */
        @JsonProperty("relations")
        public T relations(Set<Relation> relations)
        {
            // The given set is kept by reference, and addRelation and removeRelation will change
            // it in place.
            this.mRelations = relations;
            return self();
        }

        /**
         * Removes a relation.
         *
         * @param relation Relation
         *
         * @return This builder.
         */
        public T removeRelation(Relation relation)
        {
            // Removing from a null set does nothing instead of failing.
            if (mRelations != null) {
                this.mRelations.remove(relation);
            }
            return self();
        }

        /**
         * Set the source image info.
         *
         * @param sourceImageInfo {@link SourceImageInfo}
         *
         * @return This builder.
         */
        @JsonProperty("sourceImageInfo")
        public T sourceImageInfo(SourceImageInfo sourceImageInfo)
        {
            this.mSourceImageInfo = sourceImageInfo;
            return self();
        }

        /**
         * Set the video info.
         *
         * @param videoInfo {@link VideoInfo}
         *
         * @return This builder.
         */
        @JsonProperty("videoInfo")
        public T videoInfo(VideoInfo videoInfo)
        {
            this.mVideoInfo = videoInfo;
            return self();
        }
    }

    public static final class Builder
        extends ImageBaseBuilder<Builder, ImageSnippet>
    {
        public Builder()
        {
        }

        public Builder(ImageSnippet image)
        {
            super(image);
        }

        @Override
        public ImageSnippet build()
        {
            return new ImageSnippet(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }
}
