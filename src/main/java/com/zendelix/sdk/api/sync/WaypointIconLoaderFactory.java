/*
 * Glide plumbing that turns a waypoint icon description into an image InputStream. The factory
 * builds a WaypointIconLoader around the GlideUrl-to-InputStream loader from Glide's registry.
 * That loader builds a cache-key URI from the icon name, class, color and size, and pairs it with
 * a WaypointIconFetcher. The fetcher uses the icon class if one is set. Otherwise it fetches the
 * waypoint icon list from the platform data module and looks up the class by name. It then asks
 * the data module for an icon-font URL and hands the real fetch to the wrapped GlideUrl loader.
 * OAWaypointIcon is an immutable value created through its Builder.
 */
package com.zendelix.sdk.api.sync;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Glide factory that turns waypoint icon models into InputStreams by delegating to the image
 * loader for GlideUrl.
 */
public class WaypointIconLoaderFactory implements ModelLoaderFactory<WaypointIconLoaderFactory.OAWaypointIcon, InputStream> {

    /**
     * Passed unchanged to every loader and fetcher this factory creates, which use it to resolve
     * icon-font URLs and the waypoint icon list.
     */
    private final PlatformDataModule mPlatformDataModule;

    public WaypointIconLoaderFactory(PlatformDataModule dataModule) {
        mPlatformDataModule = dataModule;
    }

    @Override
    public ModelLoader<OAWaypointIcon, InputStream> build(MultiModelLoaderFactory multiFactory) {
        // The network fetch itself is done by whatever loader Glide has registered for GlideUrl to
        // InputStream. This class only works out which URL to give it.
        ModelLoader<GlideUrl, InputStream> imageLoader = multiFactory.build(GlideUrl.class, InputStream.class);
        return new WaypointIconLoader(mPlatformDataModule, imageLoader);
    }

    @Override
    public void teardown() {
        // Nothing to do here
    }

    /**
     * Identifies an icon by name and/or icon class plus a color. WaypointIconLoader.handles
     * accepts it only if a name or a class is set.
     */
    public static class OAWaypointIcon {

        private final WaypointIcon.Name mIconName;
        private final String mIconClass;
        private final String mColor;

        /**
         * Copies the builder's current values. Changing the builder afterwards does not alter an
         * icon that has already been built.
         */
        private OAWaypointIcon(OAWaypointIcon.Builder builder) {
            mIconName = Builder.iconNameOf(builder);
            mIconClass = Builder.iconClassOf(builder);
            mColor = Builder.colorOf(builder);
        }

        public String getColor() {
            return mColor;
        }

        public String getIconClass() {
            return mIconClass;
        }

        public WaypointIcon.Name getIconName() {
            return mIconName;
        }

        /**
         * Returns a builder pre-filled with this icon's values, so a variant can be built while
         * this instance stays unchanged.
         */
        public Builder newBuilder() {
            return new Builder(this);
        }

        @Override
        public String toString() {
            // This text ends up in the IOException message when a waypoint icon fails to load.
            return "OAWaypointIcon{" +
                    "mIconName" + mIconName +
                    ", mIconClass='" + mIconClass + '\'' +
                    ", mColor='" + mColor + '\'' +
                    '}';
        }

        public static String colorOf(OAWaypointIcon icon) {
            return icon.mColor;
        }

        public static String iconClassOf(OAWaypointIcon icon) {
            return icon.mIconClass;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static WaypointIcon.Name iconNameOf(OAWaypointIcon icon) {
            return icon.mIconName;
        }

        public static class Builder {

            private WaypointIcon.Name mIconName;
            private String mIconClass;
            private String mColor;

            public Builder() {
            }

            public Builder(OAWaypointIcon icon) {
                mIconName = OAWaypointIcon.iconNameOf(icon);
                mIconClass = OAWaypointIcon.iconClassOf(icon);
                mColor = OAWaypointIcon.colorOf(icon);
            }

            public static String colorOf(Builder builder) {
                return builder.mColor;
            }

            public static String iconClassOf(Builder builder) {
                return builder.mIconClass;
            }

            public static WaypointIcon.Name iconNameOf(Builder builder) {
                return builder.mIconName;
            }

            public OAWaypointIcon build() {
                return new OAWaypointIcon(this);
            }

            public Builder color(String color) {
                mColor = color;
                return this;
            }

            /**
             * Copies only the name and icon class. Any color already set on the builder is kept.
             */
            public Builder from(WaypointIcon icon) {
                iconName(icon.getName());
                iconClass(icon.getIconClass());
                return this;
            }

            /**
             * If the waypoint has no icon, the builder is returned unchanged rather than failing.
             */
            public Builder from(Waypoint waypoint) {
                return waypoint.getIcon() != null
                       ? from(waypoint.getIcon())
                       : this;
            }

            public Builder iconClass(String iconClass) {
                mIconClass = iconClass;
                return this;
            }

            public Builder iconName(WaypointIcon.Name iconName) {
                mIconName = iconName;
                return this;
            }
        }

    }

    /**
     * One fetcher is created per load request. It either uses the model's icon class directly or
     * looks it up asynchronously, and then delegates the download.
     */
    public static class WaypointIconFetcher
            implements DataFetcher<InputStream> {

        private final PlatformDataModule mPlatformDataModule;
        private final ModelLoader<GlideUrl, InputStream> mDefaultImageLoader;

        private final int mWidth;
        private final int mHeight;
        private final Options mOptions;
        private final OAWaypointIcon mIcon;

        /**
         * Set only when the icon class has to be looked up. cancel() clears it so the request is
         * cancelled at most once.
         */
        private BaseRequest<List<WaypointIcon>> mWaypointIconsRequest;

        /**
         * Load data for the delegated GlideUrl fetch. It stays null until an icon-font URL has
         * been built, so cancel and cleanup only forward to it when a delegated fetch exists.
         */
        private ModelLoader.LoadData<InputStream> mDefaultLoadData;

        public WaypointIconFetcher(PlatformDataModule platformDataModule,
                ModelLoader<GlideUrl, InputStream> defaultImageLoader,
                OAWaypointIcon oaIcon,
                int width, int height, Options options) {
            mPlatformDataModule = platformDataModule;
            mDefaultImageLoader = defaultImageLoader;
            mIcon = oaIcon;
            mWidth = width;
            mHeight = height;
            mOptions = options;
        }

        /**
         * With a null class, or when the GlideUrl loader returns no load data, this reports an
         * IOException to the callback. Otherwise the callback is handed to the delegated fetcher,
         * which completes it.
         */
        private void loadWithDefaultLoader(String iconTextClass, Priority priority,
                DataFetcher.DataCallback<? super InputStream> callback) {
            if (iconTextClass != null) {
                String iconFontUrl = mPlatformDataModule.iconFontIconUrl(IconFontIconQuery.builder()
                        .name(iconTextClass)
                        .color(mIcon.getColor())
                        .build());
                // Width, height and options are passed through so the delegated loader can size
                // and cache the image the same way Glide requested it.
                mDefaultLoadData = mDefaultImageLoader.buildLoadData(new GlideUrl(iconFontUrl), mWidth, mHeight, mOptions);
                if (mDefaultLoadData != null) {
                    mDefaultLoadData.fetcher.loadData(priority, callback);
                    return;
                }
            }
            // Reached, for example, when the name matched no entry in the icon list. That leaves
            // iconTextClass null, so no URL is built.
            callback.onLoadFailed(new IOException("Failed to load waypoint icon for: " + mIcon.toString()));
        }

        @Override
        public void loadData(Priority priority,
                final DataFetcher.DataCallback<? super InputStream> callback) {
            // An explicit icon class skips the network lookup of the icon list entirely.
            if (mIcon.getIconClass() != null) {
                loadWithDefaultLoader(mIcon.getIconClass(), priority, callback);
                return;
            }
            // The request is stored before async is called so that cancel() can abort it while the
            // lookup is still running.
            mWaypointIconsRequest = mPlatformDataModule.loadWaypointIcons();
            mWaypointIconsRequest.async(result -> {
                String iconClass = null;
                // A null result leaves iconClass null, which turns into a load failure further
                // down.
                if (result != null) {
                    for (WaypointIcon waypointIcon : result) {
                        // Names are compared with ==, and the first matching entry in list order
                        // wins.
                        if (mIcon.getIconName() == waypointIcon.getName()) {
                            iconClass = waypointIcon.getIconClass();
                            break;
                        }
                    }
                }
                loadWithDefaultLoader(iconClass, priority, callback);
            });
        }

        /**
         * Cancels the icon-list lookup and any delegated fetch. mDefaultLoadData is not cleared
         * here, so cleanup() still reaches it.
         */
        @Override
        public void cancel() {
            if (mWaypointIconsRequest != null) {
                mWaypointIconsRequest.cancel();
                mWaypointIconsRequest = null;
            }
            if (mDefaultLoadData != null) {
                mDefaultLoadData.fetcher.cancel();
            }
        }

        /**
         * Only the delegated fetcher needs releasing. The icon-list request holds no stream.
         */
        @Override
        public void cleanup() {
            if (mDefaultLoadData != null) {
                mDefaultLoadData.fetcher.cleanup();
            }
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            // Glide uses REMOTE as the source when deciding how to cache the result.
            return com.bumptech.glide.load.DataSource.REMOTE;
        }

    }

    public static class WaypointIconLoader
            implements ModelLoader<OAWaypointIcon, InputStream> {

        /**
         * The resulting URI is only a cache key and is never fetched itself. It is made of one
         * combined path segment followed by width and height.
         */
        private static final String WAYPOINT_ICON_URI_TEMPLATE = "waypointIcon://%s/%d/%d";

        private final PlatformDataModule mPlatformDataModule;
        private final ModelLoader<GlideUrl, InputStream> mDefaultImageLoader;

        public WaypointIconLoader(PlatformDataModule platformDataModule,
                ModelLoader<GlideUrl, InputStream> imageLoader) {
            mPlatformDataModule = platformDataModule;
            mDefaultImageLoader = imageLoader;
        }

        @Override
        public LoadData<InputStream> buildLoadData(OAWaypointIcon model, int width, int height, Options options) {
            String uri = String.format(Locale.ENGLISH,
                    WAYPOINT_ICON_URI_TEMPLATE, model.getIconName() + "/" + model.getIconClass() + "/" + model.getColor(), width, height);
            // The GlideUrl serves as the cache key, so icons that differ in name, class, color or
            // size are cached separately. The fetcher performs the actual load.
            return new LoadData<>(new GlideUrl(uri),
                    new WaypointIconFetcher(mPlatformDataModule, mDefaultImageLoader, model, width, height, options));
        }

        @Override
        public boolean handles(OAWaypointIcon model) {
            // A color alone is not enough. Without a name or a class there is nothing to resolve
            // the icon from.
            return model.getIconName() != null || model.getIconClass() != null;
        }

    }

}
