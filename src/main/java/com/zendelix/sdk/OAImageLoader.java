/*
 * Resolves OAImage models into Glide network requests. The URL comes from OAImage.createUrl with
 * the shared ImageModule. The headers hold the configured User-Agent plus an Authorization value
 * when HeaderHelper yields one. When the image has no explicit size, the target dimensions are
 * folded into a copied model before the URL is built.
 */
package com.zendelix.sdk;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.api.HeaderHelper;
import com.zendelix.sdk.modules.ImageModule;

import java.io.InputStream;
import java.util.Map;

/**
 * {@link BaseGlideUrlLoader} using the OA {@link ImageModule} to construct imageModule URLs.
 */
public class OAImageLoader extends BaseGlideUrlLoader<OAImage> {

    private final ImageModule mImageModule;

    public OAImageLoader(ImageModule imageModule, ModelLoader<GlideUrl, InputStream> urlLoader) {
        super(urlLoader);
        mImageModule = imageModule;
    }

    @Override
    public boolean handles(OAImage model) {
        return true;
    }

    @Override
    public Headers getHeaders(OAImage model, int width, int height, Options options) {
        Headers headers = super.getHeaders(model, width, height, options);

        Map<String, String> headersMap = headers != null ? headers.getHeaders() : null;

        LazyHeaders.Builder builder = new LazyHeaders.Builder();

        builder.addHeader("User-Agent", mImageModule.getConfiguration().getUserAgent());

        // Any Authorization value already in the superclass headers is passed to the helper along
        // with the configured credentials; a null result leaves the header out.
        String authorization = HeaderHelper.authorizationHeaderValue(
                mImageModule.getConfiguration().getCredentials(),
                headersMap != null ? headersMap.get("Authorization") : null);

        if (authorization != null) {
            builder.addHeader("Authorization", authorization);
        }

        return builder.build();
    }

    @Override
    public String getUrl(OAImage model, int width, int height, Options options) {
        // The original model stays unchanged, and a copy made through newBuilder gets
        // maintainAspect. For width 200 and height 150 the copy calls maintainAspect(200, 150). A
        // SIZE_ORIGINAL dimension becomes -1 through Math.max.
        return (model.mSize == null && (height != Target.SIZE_ORIGINAL || width != Target.SIZE_ORIGINAL)
                ? model.newBuilder().maintainAspect(Math.max(width, -1), Math.max(height, -1)).build()
                : model).createUrl(mImageModule);
    }
}
