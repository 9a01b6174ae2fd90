/*
 * Glide factory that wraps each new OAImageLoader around the GlideUrl-to-InputStream loader
 * resolved by the multi-model factory. One ImageModule is shared across every loader it builds.
 */
package com.zendelix.sdk;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.modules.ImageModule;

import java.io.InputStream;

public class OAImageLoaderFactory implements ModelLoaderFactory<OAImage, InputStream> {

    private final ImageModule mImageModule;

    public OAImageLoaderFactory(ImageModule imageModule) {
        mImageModule = imageModule;
    }

    @Override
    public ModelLoader<OAImage, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new OAImageLoader(mImageModule, multiFactory.build(GlideUrl.class, InputStream.class));
    }

    /**
     * Nothing to release, since the factory keeps only the module reference.
     */
    @Override
    public void teardown() {

    }
}
