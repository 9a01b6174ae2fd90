package com.zendelix.sdk.modules;

import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.api.image.BaseImageOptions;

/**
 * <p>
 * Generates image urls for the image content server.
 */
public interface ImageModule extends BaseModule {

    /**
     * @see #getImageUrl(String, BaseImageOptions)
     */
    String getImageUrl(@Nullable String relativePath);

    /**
     * <p>
     * Generates an image url with the given options.
     *
     * @param relativePath The relative image path
     * @param options The image options
     * @return The image url for the given arguments
     * @see #getDtpImageUrl(String, BaseImageOptions)
     */
    String getImageUrl(@Nullable String relativePath, @Nullable BaseImageOptions options);


    /**
     * <p>
     * Generates urls for the dtp image service.
     *
     * @param id The object id
     * @param options The image options
     * @return The dtp image url for the given arguments
     * @see #getImageUrl(String, BaseImageOptions)
     */
    String getDtpImageUrl(@Nullable String id, @Nullable BaseImageOptions options);
}
