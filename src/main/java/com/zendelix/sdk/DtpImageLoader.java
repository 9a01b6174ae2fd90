/*
 * Turns a DtpImage into an HTTP request for Glide by supplying its URL and headers, then hands the
 * resulting GlideUrl to the wrapped loader. When the image carries no size of its own, the
 * target's size is added to the URL. The headers are rebuilt from the configuration of the shared
 * ImageModule.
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

public class DtpImageLoader extends BaseGlideUrlLoader<DtpImage> {

    private final ImageModule mImageModule;

    public DtpImageLoader(ImageModule imageModule, ModelLoader<GlideUrl, InputStream> urlLoader) {
        super(urlLoader);
        mImageModule = imageModule;
    }

    @Override
    public boolean handles(DtpImage model) {
        return true;
    }

    @Override
    public Headers getHeaders(DtpImage model, int width, int height, Options options) {
        Headers headers = super.getHeaders(model, width, height, options);

        // Only the incoming Authorization value is read from these headers; no other header
        // returned by the superclass is copied into the result.
        Map<String, String> headersMap = headers != null ? headers.getHeaders() : null;

        LazyHeaders.Builder builder = new LazyHeaders.Builder();

        builder.addHeader("User-Agent", mImageModule.getConfiguration().getUserAgent());

        String authorization = HeaderHelper.authorizationHeaderValue(
                mImageModule.getConfiguration().getCredentials(),
                headersMap != null ? headersMap.get("Authorization") : null);

        if (authorization != null) {
            builder.addHeader("Authorization", authorization);
        }

        return builder.build();
    }

    @Override
    public String getUrl(DtpImage model, int width, int height, Options options) {
        // Size is added only when the model has none and at least one dimension is concrete. For
        // width 300 and height SIZE_ORIGINAL (Integer.MIN_VALUE) this calls maintainAspect(300,
        // -1). A null id makes createUrl return null.
        return (model.mSize == null && (height != Target.SIZE_ORIGINAL || width != Target.SIZE_ORIGINAL)
                ? model.newBuilder().maintainAspect(Math.max(width, -1), Math.max(height, -1)).build()
                : model).createUrl(mImageModule);
    }
}
