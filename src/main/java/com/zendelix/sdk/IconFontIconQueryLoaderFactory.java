/*
 * Supplies Glide with an IconFontIconQueryLoader on each build call. Each loader wraps the
 * GlideUrl-to-InputStream loader obtained from the multi-model factory and shares the single
 * PlatformDataModule passed in at construction.
 */
package com.zendelix.sdk;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;

import java.io.InputStream;

public class IconFontIconQueryLoaderFactory implements ModelLoaderFactory<IconFontIconQuery, InputStream> {

    private final PlatformDataModule mPlatformDataModule;

    public IconFontIconQueryLoaderFactory(PlatformDataModule platformDataModule) {
        mPlatformDataModule = platformDataModule;
    }

    @Override
    public ModelLoader<IconFontIconQuery, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new IconFontIconQueryLoader(mPlatformDataModule, multiFactory.build(GlideUrl.class, InputStream.class));
    }

    /**
     * Empty because the only state is the module reference, which was passed in and is not
     * released here.
     */
    @Override
    public void teardown() {

    }
}
