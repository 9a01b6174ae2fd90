/*
 * Registers the SDK's Glide loaders when Glide initialises, replacing whatever loaders Glide had
 * for OAImage, IconFontIconQuery and DtpImage to InputStream.
 */
package com.zendelix.sdk;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.zendelix.sdk.api.image.IconFontIconQuery;

import java.io.InputStream;

/**
 * Glide module registering the loaders for {@link OAImage}, {@link IconFontIconQuery} and {@link DtpImage}.
 */
public class OAGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // A new OAX instance is created on each call. Its image module backs both the OAImage and
        // DtpImage factories, and its platform-data module backs the icon factory.
        OABase oa = new OAX(context);

        registry.replace(OAImage.class, InputStream.class, new OAImageLoaderFactory(oa.image()));
        registry.replace(IconFontIconQuery.class, InputStream.class, new IconFontIconQueryLoaderFactory(oa.platformData()));
        registry.replace(DtpImage.class, InputStream.class, new DtpImageLoaderFactory(oa.image()));
    }
}
