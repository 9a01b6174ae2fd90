/*
 * Plugs locally synced images into Glide as a model loader from OAImage to InputStream. A local id
 * that has no offline image stored is mapped to a backend id and handed to the default OAImage
 * loader. Offline images, and local ids that cannot be mapped, are read through LocalStreamFetcher
 * instead. That fetcher loads a bitmap from the repository and passes it to Glide as a stream.
 */
package com.zendelix.sdk.api.sync;

import com.bumptech.glide.load.model.GlideUrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Return images that are synced locally to the device. A local image is either
 * stored on the device, or its id is mapped to a backend id and loaded by the
 * default image loader.
 */
public class LocalImageDataSource implements ModelLoaderFactory<OAImage, InputStream> {

	private final Context mContext;

	public LocalImageDataSource(Context context) {
		this.mContext = context;
	}

	@Override
	public @NonNull ModelLoader<OAImage, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
		// The MultiModelLoaderFactory supplies the other registered OAImage loaders, which become
		// the fallback for ids that map to backend ids.
		return new LocalOAImageLoader(mContext, factory.build(OAImage.class, InputStream.class));
	}

	@Override
	public void teardown() {
		// nop
	}

	public static class LocalOAImageLoader implements ModelLoader<OAImage, InputStream> {

		/**
		 * Filled with the image id to form the GlideUrl key of local loads; the data itself comes
		 * from LocalStreamFetcher, not from that URL.
		 */
		private static final String LOCAL_IMAGE_URI_TEMPLATE = "local://image/%s";

		private final Context mContext;

		private final ModelLoader<OAImage, InputStream> mDefaultImageLoader;

		private final RepositoryManager mRepositoryManager;

		public LocalOAImageLoader(Context context, ModelLoader<OAImage, InputStream> defaultImageLoader) {
			this.mContext = context;
			this.mDefaultImageLoader = defaultImageLoader;

			mRepositoryManager = RepositoryManager.instance(context);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public LoadData<InputStream> buildLoadData(@NonNull OAImage model, int width, int height, @NonNull Options options) {
			// When the model has no size, one is derived from Glide's requested size. Math.max
			// turns Target.SIZE_ORIGINAL (Integer.MIN_VALUE) into -1, while a width of 300 stays
			// 300.
			BaseImageOptions.Size size = model.mSize;
			if (size == null) {
				size = model.newBuilder().maintainAspect(Math.max(width, -1), Math.max(height, -1)).build().mSize;
			}

			// Delegation needs a default loader and a local id without an offline copy; images
			// stored offline are always read locally.
			if (mDefaultImageLoader != null &&
					SyncUtils.isLocalId(model.mId) &&
					!mRepositoryManager.getOffline().hasOfflineImageId(model.mId)) {
				List<String> list = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(model.mId));
				// If the mapping does not give exactly one id, control falls through to the local
				// fetcher below.
				if (list != null && list.size() == 1) {
					OAImage backendImage = model.newBuilder().id(list.get(0)).build();
					return mDefaultImageLoader.buildLoadData(backendImage, width, height, options);
				}
			}

			return new LoadData<>(new GlideUrl(String.format(Locale.ENGLISH, LOCAL_IMAGE_URI_TEMPLATE, model.mId)), new LocalStreamFetcher(mContext, model.mId, size));
		}

		@Override
		public boolean handles(@NonNull OAImage model) {
			// Null ids are never handled; otherwise the id must be local or have an offline image
			// stored.
			return model.mId != null && (SyncUtils.isLocalId(model.mId) || mRepositoryManager.getOffline().hasOfflineImageId(model.mId));
		}
	}

	public static class LocalStreamFetcher implements DataFetcher<InputStream> {

		/**
		 * Kept so cancel() can stop an image load that is still running.
		 */
		private BaseRequest<Bitmap> mImageRequest;

		private final Context mContext;

		private final String mId;

		private final BaseImageOptions.Size mSize;

		public LocalStreamFetcher(Context context, String id, BaseImageOptions.Size size) {
			this.mContext = context;
			this.mId = id;
			this.mSize = size;
		}

		@Override
		public void cleanup() {
		}

		@Override
		public void cancel() {
			if (mImageRequest != null) {
				mImageRequest.cancel();
				mImageRequest = null;
			}
		}

		@Override
		public @NonNull Class<InputStream> getDataClass() {
			return InputStream.class;
		}

		@Override
		public @NonNull DataSource getDataSource() {
			// Reports the data as coming from Glide's disk-cache data source.
			return DataSource.DATA_DISK_CACHE;
		}

		@Override
		public void loadData(@NonNull Priority priority, @NonNull DataFetcher.DataCallback<? super InputStream> callback) {
			mImageRequest = RepositoryManager.instance(mContext).loadImage(mId, mSize.getWidth(), mSize.getHeight());
			mImageRequest.async(bitmap -> {
				// A null or recycled bitmap is reported to Glide as an IOException that names the
				// id.
				if (bitmap != null && !bitmap.isRecycled()) {
					callback.onDataReady(StreamUtils.bitmapAsInputStream(bitmap, true));
				} else {
					callback.onLoadFailed(new IOException("Local image with id " + mId + " could not be loaded"));
				}
			});
		}
	}
}
