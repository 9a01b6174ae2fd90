package com.zendelix.sdk;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type of the SDK's typed Glide API (see {@link GlideRequests}).
 */
public final class GlideOptions extends RequestOptions {
}
