/*
 * Makes social share images loadable by Glide. The factory takes Glide's registered
 * GlideUrl-to-InputStream loader and wraps it in the nested loader. For each request, the nested
 * loader folds the target size into the image model and maps the local OOI id to its backend id
 * through the RepositoryManager. It then builds the url from the rewritten model and hands the
 * fetch to the wrapped url loader. A missing id, a failed mapping or a missing url ends the
 * request with no load data.
 */
package com.zendelix.sdk.api.sync;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.modules.SocialShareImageModule;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.InputStream;
import java.util.List;

/**
 * Intercepting model loader factory for Glide to load social sharing images for OOIs.
 *
 * <p>We intercept {@link SocialShareImage} to replace its local OOI id with the
 * backend id before the image url is created.
 */
public class SocialShareImageLoaderFactory implements ModelLoaderFactory<SocialShareImage, InputStream>
{

    private final Context mContext;
    private final SocialShareImageModule mSocialShareImageModule;

    public SocialShareImageLoaderFactory(Context context, SocialShareImageModule socialShareImageModule) {
        mContext = context;
        mSocialShareImageModule = socialShareImageModule;
    }

    /**
     * The url loader comes from the MultiModelLoaderFactory Glide passes in, so each built loader
     * delegates to the GlideUrl loader registered at that time.
     */
    @Override
    public ModelLoader<SocialShareImage, InputStream> build(MultiModelLoaderFactory multiFactory)
    {
        // Get the default loader for url models to `InputStream` and ...
        ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader =
                multiFactory.build(GlideUrl.class, InputStream.class);
        // ...put it into our own loader so we can use that later.
        return new SocialSharingImageLoader(mContext, mSocialShareImageModule, defaultUrlModelLoader);
    }

    @Override
    public void teardown() {
        // NOOP
    }

    /**
     * The actual social sharing image loader.
     */
    public static class SocialSharingImageLoader implements ModelLoader<SocialShareImage, InputStream>
    {

        private final RepositoryManager mRepositoryManager;

        private final SocialShareImageModule mSocialShareImageModule;

        /**
         * Receives the finished GlideUrl and does the actual fetch; this loader only rewrites the
         * model.
         */
        private final ModelLoader<GlideUrl, InputStream> mDefaultUrlModelLoader;

        public SocialSharingImageLoader(Context context, SocialShareImageModule socialShareImageModule, ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader) {
            mRepositoryManager = RepositoryManager.instance(context);
            mSocialShareImageModule = socialShareImageModule;
            mDefaultUrlModelLoader = defaultUrlModelLoader;
        }

        @Override
        public boolean handles(SocialShareImage socialShareImage) {
            // Every model is accepted here; rejection happens in buildLoadData, which returns null
            // instead.
            return true;
        }

        @Override
        public LoadData<InputStream> buildLoadData(SocialShareImage socialShareImage, int width, int height, Options options) {
            // A real target size overrides the model's own. With no size set, the image keeps its
            // aspect ratio within width x height. Otherwise the existing crop flag is kept and
            // only the dimensions change, so 300 x 200 on a cropping size becomes a cropped 300 x
            // 200.
            if (height != Target.SIZE_ORIGINAL || width != Target.SIZE_ORIGINAL) {
                if (socialShareImage.mSize == null) {
                    socialShareImage = socialShareImage.newBuilder().maintainAspect(width, height).build();
                } else {
                    socialShareImage = socialShareImage.newBuilder().size(new com.zendelix.sdk.api.image.BaseImageOptions.Size(width, height, socialShareImage.mSize.isCrop())).build();
                }
            }

            if (socialShareImage.getOoiId() == null) {
                return null;
            }

            // The single id is wrapped for the batch mapping call; null or any count other than
            // one falls through to the final null.
            List<String> serverIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(socialShareImage.getOoiId()));
            if (serverIds != null && serverIds.size() == 1) {
                String serverId = serverIds.get(0);

                // The url comes from a copy carrying the backend id, so the local id never reaches
                // the request.
                String url = socialShareImage.newBuilder().ooiId(serverId).build().createUrl(mSocialShareImageModule);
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
