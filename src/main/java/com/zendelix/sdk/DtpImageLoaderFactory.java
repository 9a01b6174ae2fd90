/*
 * Glide factory that creates a DtpImageLoader on each build call. Each loader pairs the shared
 * ImageModule with the GlideUrl-to-InputStream loader that Glide resolves from the multi-model
 * factory.
 */
package com.zendelix.sdk;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.modules.ImageModule;

import java.io.InputStream;

public class DtpImageLoaderFactory implements ModelLoaderFactory<DtpImage, InputStream> {

    private final ImageModule mImageModule;

    public DtpImageLoaderFactory(ImageModule imageModule) {
        mImageModule = imageModule;
    }

    @Override
    public ModelLoader<DtpImage, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new DtpImageLoader(mImageModule, multiFactory.build(GlideUrl.class, InputStream.class));
    }

    /**
     * Left empty because the factory holds only the module reference and opens nothing itself.
     */
    @Override
    public void teardown() {

    }
}
