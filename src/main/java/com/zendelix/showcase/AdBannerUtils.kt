package com.zendelix.showcase

/** Sharing targets for social share images and stories. */
object AdBannerUtils {
    enum class SharedItem(val packageName: String) {
        INSTAGRAM("com.instagram.android"),
        FACEBOOK("com.facebook.katana"),
    }
}
