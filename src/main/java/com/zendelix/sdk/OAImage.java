/*
 * Describes an image of the content API by its id plus the base image options, so equal ids with
 * equal options compare and hash alike. Instances come from Builder, seeded by an id, an IdObject
 * or an existing image. createUrl passes the id and options to the ImageModule and returns null
 * when the id is null.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.modules.ImageModule;
import com.zendelix.sdk.objects.IdObject;

import java.util.Objects;

/**
 * Glide model of an image of the content API, given by its id.
 */
public class OAImage extends BaseImageOptions {

    public final String mId;

    private OAImage(Builder builder) {
        super(builder);
        mId = builder.mId;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static Builder builder(IdObject object) {
        // A null object yields a builder with a null id.
        return new Builder(object != null ? object.getId() : null);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String createUrl(ImageModule imageModule) {
        return mId == null ? null : imageModule.getImageUrl(mId, this);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(mId, ((OAImage) o).mId);
    }

    @Override
    public int hashCode() {
        // 31 times the base hash plus the id hash, with 0 for a null id.
        return 31 * super.hashCode() + (mId != null ? mId.hashCode() : 0);
    }

    public static class Builder extends ImageOptionsBuilder<Builder, OAImage> {

        private String mId;

        public Builder(String id) {
            mId = id;
        }

        public Builder(OAImage image) {
            super(image);
            mId = image.mId;
        }

        public Builder id(String id) {
            mId = id;
            return this;
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public OAImage build() {
            return new OAImage(this);
        }
    }
}
