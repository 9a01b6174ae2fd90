/*
 * Lets Glide fetch icon-font icons described by an IconFontIconQuery. The URL comes entirely from
 * the PlatformDataModule. The request carries a User-Agent and, when one is available, an
 * Authorization header, both derived from that module's configuration. Every query is accepted,
 * and the target width, height and options play no part in the URL.
 */
package com.zendelix.sdk;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.zendelix.sdk.api.HeaderHelper;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;

import java.io.InputStream;
import java.util.Map;

public class IconFontIconQueryLoader extends BaseGlideUrlLoader<IconFontIconQuery> {

    private final PlatformDataModule mPlatformDataModule;

    public IconFontIconQueryLoader(PlatformDataModule platformDataModule, ModelLoader<GlideUrl, InputStream> urlLoader) {
        super(urlLoader);
        mPlatformDataModule = platformDataModule;
    }

    @Override
    public boolean handles(IconFontIconQuery model) {
        return true;
    }

    @Override
    public Headers getHeaders(IconFontIconQuery model, int width, int height, Options options) {
        Headers headers = super.getHeaders(model, width, height, options);

        Map<String, String> headersMap = headers != null ? headers.getHeaders() : null;

        LazyHeaders.Builder builder = new LazyHeaders.Builder();

        builder.addHeader("User-Agent", mPlatformDataModule.getConfiguration().getUserAgent());

        // The helper receives the configured credentials together with any Authorization value
        // already present in the superclass headers; when it returns null the header is left out.
        // No other superclass header is carried over.
        String authorization = HeaderHelper.authorizationHeaderValue(
                mPlatformDataModule.getConfiguration().getCredentials(),
                headersMap != null ? headersMap.get("Authorization") : null);

        if (authorization != null) {
            builder.addHeader("Authorization", authorization);
        }

        return builder.build();
    }

    @Override
    public String getUrl(IconFontIconQuery model, int width, int height, Options options) {
        return mPlatformDataModule.iconFontIconUrl(model);
    }
}
