package com.zendelix.sdk.api.sync;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.modules.StaticMapModule;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.InputStream;
import java.util.List;

/**
 * Intercepting model loader factory for Glide to load static maps for OOIs.
 *
 * <p>We intercept {@link StaticMapImage} to replace its local OOI id with the
 * backend id before the image url is created.
 */
public class StaticMapImageLoaderFactory implements ModelLoaderFactory<StaticMapImage, InputStream>
{

    private final Context mContext;
    private final StaticMapModule mStaticMapModule;

    public StaticMapImageLoaderFactory(Context context, StaticMapModule module) {
        mContext = context;
        mStaticMapModule = module;
    }

    @Override
    public ModelLoader<StaticMapImage, InputStream> build(MultiModelLoaderFactory multiFactory)
    {
        // Get the default loader for url models to `InputStream` and ...
        ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader =
                multiFactory.build(GlideUrl.class, InputStream.class);

        // ...put it into our own loader so we can use that later.
        return new StaticMapImageLoader(mContext, mStaticMapModule, defaultUrlModelLoader);
    }

    @Override
    public void teardown() {
        // NOOP
    }

    /**
     * The actual static image loader.
     */
    public static class StaticMapImageLoader implements ModelLoader<StaticMapImage, InputStream>
    {

        private final RepositoryManager mRepositoryManager;

        private final StaticMapModule mStaticMapModule;

        private final ModelLoader<GlideUrl, InputStream> mDefaultUrlModelLoader;

        public StaticMapImageLoader(Context context, StaticMapModule staticMapModule, ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader) {
            mRepositoryManager = RepositoryManager.instance(context);
            mStaticMapModule = staticMapModule;
            mDefaultUrlModelLoader = defaultUrlModelLoader;
        }

        @Override
        public boolean handles(StaticMapImage staticMapImage) {
            // All StaticMapImage models are claimed; unusable ones return null from buildLoadData
            // instead.
            return true;
        }

        @Override
        public LoadData<InputStream> buildLoadData(StaticMapImage staticMapImage, int width, int height, Options options) {
            // A preset size is never overridden here, unlike the social share loader, which swaps
            // in the dimensions of an existing size.
            if (staticMapImage.mSize == null && (height != Target.SIZE_ORIGINAL || width != Target.SIZE_ORIGINAL)) {
                // A dimension of Target.SIZE_ORIGINAL is passed on as -1
                staticMapImage = staticMapImage.newBuilder().maintainAspect(Math.max(width, -1), Math.max(height, -1)).build();
            }

            // Without an OOI id no url can be built; null tells Glide this model cannot be loaded.
            if (staticMapImage.getOoiId() == null) {
                return null;
            }

            // Only a single backend id is usable. Null or any other count means the local object
            // has no server counterpart yet, so nothing loads.
            List<String> serverIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(staticMapImage.getOoiId()));
            if (serverIds != null && serverIds.size() == 1) {
                String serverId = serverIds.get(0);

                // The backend id goes into a copy, leaving the caller's model with its local id.
                String url = staticMapImage.newBuilder().ooiId(serverId).build().createUrl(mStaticMapModule);
                if (url == null) {
                    return null;
                }

                GlideUrl urlModel = new GlideUrl(url);
                return mDefaultUrlModelLoader.buildLoadData(urlModel, width, height, options);
            }

            return null;
        }
    }

}
