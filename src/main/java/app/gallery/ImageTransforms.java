package app.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.SourceImageInfo;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import app.display.DimensionUtils;

import app.extensions.OoiExtensionsKt;

import app.units.format.FormatterFactory;

public class ImageTransforms {

	/**
	 * Fits the image into a landscape frame and fills the sides with a blurred copy of it.
	 * Only gets applied if the requested size is a portrait.
	 */
	public static class KeepPortraitTransformation extends BitmapTransformation {

		public final float aspectRatio;
		public final Context appContext;

		/**
		 * Only the application context is kept, so the transformation does not hold on to an
		 * Activity.
		 */
		public KeepPortraitTransformation(@NonNull Context context) {
			appContext = context.getApplicationContext();
			final int[] portraitSize = getPortraitSize(context);
			// Width divided by height of the 16:9-based target size; NaN when the computed height
			// is 0, which disables the transformation.
			aspectRatio = (float) portraitSize[0] / (float) portraitSize[1];
		}

		/**
		 * Must stay stable: Glide mixes these bytes into the disk cache key, and a change
		 * invalidates the cached results.
		 */
		public static final byte[] signatureBytes = "com.zendelix.showcase.content.images.KeepPortraitTransformation".getBytes(Key.CHARSET);

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			messageDigest.update(signatureBytes);
		}

		@Override
		public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			if (!Float.isNaN(aspectRatio) && outHeight > outWidth) {
				// New width is newHeight * aspectRatio...
				int newWidth = Math.round(outHeight * aspectRatio);

				// First fit the original picture into the new frame...
				Bitmap portrait = TransformationUtils.fitCenter(pool, toTransform, newWidth, outHeight);

				// Now create a blurred background filling the whole frame
				Bitmap blurOriginal = blur(appContext, toTransform);
				// The background is blurred at reduced resolution and then cropped to fill the
				// whole frame, so no empty area is left beside the fitted image.
				Bitmap blurred = TransformationUtils.centerCrop(pool, blurOriginal, newWidth, outHeight);

				// Now we can "join" them...
				return join(blurred, portrait);
			}

			return toTransform;
		}

		@Override
		public boolean equals(Object o) {
			// All instances are treated as equal, which matches the constant disk cache key even
			// though aspectRatio can differ by screen.
			return o instanceof KeepPortraitTransformation;
		}

		@Override
		public int hashCode() {
			// Fixed hash, consistent with equals treating all instances as the same.
			return 2007368642;
		}
	}

	@NonNull
	public static Bitmap blur(Context context, Bitmap toTransform) {
		return blurDownscaled(context, toTransform);
	}

	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> loadSmallSquareImage(GlideRequests glide, OoiSnippet ooiSnippet) {
		final IdObject primaryImage = OoiExtensionsKt.displayPrimaryImage(ooiSnippet);
		final boolean supportTransparency = OoiExtensionsKt.requiresAlphaChannel(ooiSnippet);
		return loadSmallSquareImageWithSource(glide, ooiSnippet, primaryImage, supportTransparency);
	}

	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> loadSmallSquareImageWithSource(GlideRequests glide, OoiSnippet ooiSnippet, IdObject primaryImage, boolean supportTransparency) {
		// A null image falls back to the snippet's primary image. For IMAGE snippets the snippet's
		// own id is used as the image id below.
		primaryImage = (primaryImage != null) ? primaryImage : ooiSnippet.getPrimaryImage();

		String parentPrimaryId = ooiSnippet.getId();
		if (ooiSnippet.getType() == OoiType.COMMENT) {
			// Comments show the image of the object they belong to, so the id of that object is
			// used.
			parentPrimaryId = ((CommentSnippet) ooiSnippet).getFor().getId();
		}

		String signature = (primaryImage != null) ? primaryImage.getId() : null;
		if (ooiSnippet.getType() == OoiType.IMAGE) {
			signature = parentPrimaryId;
		}

		String signatureTime = null;
		if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
			signatureTime = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
		}

		GlideRequest<Drawable> request = glide
				.load(signature != null
						? OAImage.builder(signature).smallSquare().alpha(supportTransparency).build()
						: StaticMapImage.builder(parentPrimaryId).ooiType(ooiSnippet.getType()).smallSquare().build())
				.priority(Priority.LOW)
				.transition(DrawableTransitionOptions.withCrossFade());

		if (supportTransparency) {
			request = request.format(DecodeFormat.PREFER_ARGB_8888);
		}

		// Only static map requests get the time signature; for OAImage requests the image id
		// already identifies the content.
		if (signatureTime != null && signature == null) {
			// Key the static map image by the change time so a changed OOI gets a fresh image
			request = request.signature(new ObjectKey(signatureTime));
		}

		return request;
	}

	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> loadIcon(GlideRequests glide, OoiSnippet ooiSnippet) {
		final IdObject primaryImage = OoiExtensionsKt.displayPrimaryImage(ooiSnippet);
		final boolean supportTransparency = OoiExtensionsKt.requiresAlphaChannel(ooiSnippet);
		return loadIconWithSource(glide, ooiSnippet, primaryImage, supportTransparency);
	}

	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> loadIconWithSource(GlideRequests glide, OoiSnippet ooiSnippet, IdObject ooiImage, boolean supportTransparency) {
		ooiImage = (ooiImage != null) ? ooiImage : ooiSnippet.getPrimaryImage();

		String parentPrimaryId = ooiSnippet.getId();
		if (ooiSnippet.getType() == OoiType.COMMENT) {
			parentPrimaryId = ((CommentSnippet) ooiSnippet).getFor().getId();
		}

		String signature = (ooiImage != null) ? ooiImage.getId() : null;
		if (ooiSnippet.getType() == OoiType.IMAGE) {
			signature = parentPrimaryId;
		}

		String signatureTime = null;
		if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
			signatureTime = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
		}

		GlideRequest<Drawable> request = glide
				.load(signature != null
						? OAImage.builder(signature).icon().alpha(supportTransparency).build()
						: StaticMapImage.builder(parentPrimaryId).ooiType(ooiSnippet.getType()).smallSquare().build())
				.priority(Priority.LOW)
				.transition(DrawableTransitionOptions.withCrossFade());

		if (supportTransparency) {
			request = request.format(DecodeFormat.PREFER_ARGB_8888);
		}

		if (signatureTime != null && signature == null) {
			// Key the static map image by the change time so a changed OOI gets a fresh image
			request = request.signature(new ObjectKey(signatureTime));
		}

		return request;
	}

	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> loadMaxImage(
			@NonNull Context context,
			@NonNull GlideRequests glide,
			@NonNull OoiSnippet ooiSnippet) {
		final IdObject primaryImage = OoiExtensionsKt.displayPrimaryImage(ooiSnippet);
		final boolean supportTransparency = OoiExtensionsKt.requiresAlphaChannel(ooiSnippet);
		return loadMaxImageWithSource(context, glide, ooiSnippet, primaryImage, supportTransparency);
	}

	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> loadMaxImageWithSource(
			@NonNull Context context,
			@NonNull GlideRequests glide,
			@NonNull OoiSnippet ooiSnippet,
			@Nullable IdObject primaryImage,
			boolean supportTransparency) {
		primaryImage = (primaryImage != null) ? primaryImage : ooiSnippet.getPrimaryImage();

		String parentPrimaryId = ooiSnippet.getId();
		if (ooiSnippet.getType() == OoiType.COMMENT) {
			parentPrimaryId = ((CommentSnippet) ooiSnippet).getFor().getId();
		}

		String signature = (primaryImage != null) ? primaryImage.getId() : null;
		if (ooiSnippet.getType() == OoiType.IMAGE) {
			signature = parentPrimaryId;
		}

		String signatureTime = null;
		if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
			signatureTime = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
		}

		GlideRequest<Drawable> request = glide
				.load(signature != null
						? OAImage.builder(signature).max().alpha(supportTransparency).build()
						: StaticMapImage.builder(parentPrimaryId).ooiType(ooiSnippet.getType()).max().build())
				.thumbnail(signature != null
						? glide.load(OAImage.builder(signature).icon().alpha(supportTransparency).build())
						: null)
				.priority(Priority.LOW)
				.dontTransform();

		if (supportTransparency) {
			request = request.format(DecodeFormat.PREFER_ARGB_8888);
		}

		if (signatureTime != null && signature == null) {
			// Key the static map image by the change time so a changed OOI gets a fresh image
			request = request.signature(new ObjectKey(signatureTime));
		}

		return limitToScreen(context, request, ooiSnippet);
	}

	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> loadMediumSquareImage(GlideRequests glide, OoiSnippet ooiSnippet) {
		final IdObject primaryImage = OoiExtensionsKt.displayPrimaryImage(ooiSnippet);
		final boolean supportTransparency = OoiExtensionsKt.requiresAlphaChannel(ooiSnippet);
		return loadMediumSquareImageWithSource(glide, ooiSnippet, primaryImage, supportTransparency);
	}

	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> loadMediumSquareImageWithSource(GlideRequests glide, OoiSnippet ooiSnippet, IdObject primaryImage, boolean supportTransparency) {
		primaryImage = (primaryImage != null) ? primaryImage : ooiSnippet.getPrimaryImage();

		String parentPrimaryId = ooiSnippet.getId();
		if (ooiSnippet.getType() == OoiType.COMMENT) {
			parentPrimaryId = ((CommentSnippet) ooiSnippet).getFor().getId();
		}

		String signature = (primaryImage != null) ? primaryImage.getId() : null;
		if (ooiSnippet.getType() == OoiType.IMAGE) {
			signature = parentPrimaryId;
		}

		String signatureTime = null;
		if (ooiSnippet.getMeta() != null && ooiSnippet.getMeta().getTimestamp() != null) {
			signatureTime = ooiSnippet.getMeta().getTimestamp().getChangedByClientAt();
		}

		GlideRequest<Drawable> request = glide
				.load((signature != null)
						? OAImage.builder(signature).mediumSquare().alpha(supportTransparency).build()
						: StaticMapImage.builder(parentPrimaryId).ooiType(ooiSnippet.getType()).mediumSquare().build())
				.priority(Priority.LOW)
				.transition(DrawableTransitionOptions.withCrossFade());

		if (supportTransparency) {
			request = request.format(DecodeFormat.PREFER_ARGB_8888);
		}

		if (signatureTime != null && signature == null) {
			request = request.signature(new ObjectKey(signatureTime));
		}

		return request;
	}

	@NonNull
	public static Bitmap blurDownscaled(Context context, Bitmap sentBitmap) {
		final float radius = 15f;

		// Scale the bitmap down to a lower resolution to let the blurring run faster
		final float scale = 0.4f;
		// Example: a 1000x500 bitmap is blurred at 400x200. The result stays at this reduced size.
		final Bitmap toBlur = Bitmap.createScaledBitmap(sentBitmap,
				Math.round(sentBitmap.getWidth() * scale), Math.round(sentBitmap.getHeight() * scale), false);

		// Separate output bitmap so the blur does not read and write the same allocation.
		final Bitmap bitmap = Bitmap.createBitmap(toBlur);

		RenderScript rs = RenderScript.create(context);

		ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		final Allocation input = Allocation.createFromBitmap(rs, toBlur);
		final Allocation output = Allocation.createFromBitmap(rs, bitmap);

		// 15 is below the ScriptIntrinsicBlur maximum of 25.
		scriptIntrinsicBlur.setRadius(radius);
		scriptIntrinsicBlur.setInput(input);
		scriptIntrinsicBlur.forEach(output);

		output.copyTo(bitmap);

		input.destroy();
		output.destroy();
		scriptIntrinsicBlur.destroy();
		rs.destroy();

		return bitmap;
	}


	/**
	 * Blurs a mutable ARGB_8888 copy of the bitmap with RenderScript at radius 25.
	 */
	public static class BlurTransformation extends BitmapTransformation {

		public final RenderScript renderScript;

		@SuppressWarnings("boxing")
		public BlurTransformation(Context context) {
			renderScript = RenderScript.create(context);
		}

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			// Constant key; all instances share cached results.
			messageDigest.update("blur_transformation".getBytes());
		}

		@Override
		public Bitmap transform(BitmapPool bitmapPool, Bitmap toTransform, int outWidth, int outHeight) {

			// The copy is mutable and ARGB_8888, which the U8_4 allocation and copyTo need.
			Bitmap mutableBitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);

			Allocation inputAllocation = Allocation.createFromBitmap(renderScript,
					mutableBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
			Allocation outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());

			ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
			blurScript.setInput(inputAllocation);
			blurScript.setRadius(25f);
			blurScript.forEach(outputAllocation);

			outputAllocation.copyTo(mutableBitmap);

			inputAllocation.destroy();
			outputAllocation.destroy();
			blurScript.destroy();

			return mutableBitmap;
		}
	}

	/**
	 * Crops the image to a circle of diameter size and adds a white ring of borderWidth around it.
	 */
	public static class CircleBorderTransformation extends BitmapTransformation {

		public final int size;
		public final int borderWidth;

		public CircleBorderTransformation(Context context, int outerDiameterInPx) {
			// size is used directly as pixels.
			this.size = outerDiameterInPx;
			this.borderWidth = DimensionUtils.dpToPixelSize(context, 5);
		}

		@Override
		public void updateDiskCacheKey(MessageDigest messageDigest) {
			messageDigest.update("border_transformation".getBytes());
			messageDigest.update(ByteBuffer.allocate(8).putInt(size).putInt(borderWidth).array());
		}

		@Override
		public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			Bitmap sourceMap = toTransform;
			if (sourceMap.getWidth() != size || sourceMap.getHeight() != size) {
				final float minSide = Math.min(sourceMap.getWidth(), sourceMap.getHeight());
				// Scales the shorter side to size, keeping the aspect ratio. Example: 400x200 with
				// size 100 gives 200x100, and the centred draw below crops the overflow.
				final float scale = minSide / size;
				sourceMap = Bitmap.createScaledBitmap(sourceMap, (int) (sourceMap.getWidth() / scale), (int) (sourceMap.getHeight() / scale), false);
			}

			// The output adds a border width on each side, so the ring fits inside the bitmap.
			Bitmap bitmap = Bitmap.createBitmap(size + borderWidth * 2, size + borderWidth * 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);

			// Draw a transparent background
			canvas.drawARGB(0, 0, 0, 0);

			// Draw a white circle
			paint.setColor(0xFFFFFFFF);
			canvas.drawCircle(bitmap.getWidth() / 2f,
					bitmap.getHeight() / 2f,
					size / 2f,
					paint);

			// Change the Xfer mode to SRC_IN to only draw the color
			// that is present in the destination image
			paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));

			int left = (bitmap.getWidth() - sourceMap.getWidth()) / 2;
			int top = (bitmap.getHeight() - sourceMap.getHeight()) / 2;
			Rect srcRect = new Rect(left, top, sourceMap.getWidth() + left, sourceMap.getHeight() + top);
			canvas.drawBitmap(sourceMap, null, srcRect, paint);

			// Draw the border at the end (on top of source image)
			Paint borderPaint = new Paint();
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(0xFFFFFFFF);
			canvas.drawCircle(bitmap.getWidth() / 2f,
					bitmap.getHeight() / 2f,
					size / 2f + borderWidth / 2f,
					borderPaint);

			return bitmap;
		}

	}

	@NonNull
	public static Bitmap join(Bitmap background, Bitmap overlay) {
		return concatenate(background, overlay);
	}

	@NonNull
	public static Bitmap concatenate(Bitmap background, Bitmap overlay) {
		// The output takes the background's size and config; the overlay is centred horizontally
		// and aligned to the top.
		Bitmap combined = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
		Canvas canvas = new Canvas(combined);
		Matrix m = new Matrix();
		canvas.drawBitmap(background, m, null);
		canvas.drawBitmap(overlay, canvas.getWidth() / 2f - overlay.getWidth() / 2f, 0, null);
		return combined;
	}

	/**
	 * Get the size we want our images to have. The size is derived from the screen
	 * and uses a fixed 16:9 ratio.
	 *
	 * <p>
	 *     The height is also limited to half of the screen height.
	 * </p>
	 *
	 * @param context Just a context for display metrics.
	 * @return A values array with [0] being the width and [1] being the height.
	 */
	@SuppressWarnings("JavadocReference")
	@NonNull
	public static int[] getPortraitSize(@NonNull Context context) {
		final float ratio = 16f / 9f;
		return getSizeForRatio(context, ratio);
	}

	@SuppressWarnings("JavadocReference")
	@NonNull
	public static int[] getSizeForRatio(@NonNull Context context, float ratio) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final int heightMax = displayMetrics.heightPixels;
		final int widthMax = displayMetrics.widthPixels;

		// The shorter screen side is used so the size stays the same in both orientations.
		int pictureWidth = Math.min(widthMax, heightMax);
		int heightLimit = Math.round(heightMax * 0.5f); // We allow ~50% of the screen height
		// Example: a 1080x1920 screen gives width 1080 and height min(608, 960) = 608.
		int pictureHeight = Math.min(Math.round(pictureWidth / ratio), heightLimit);
		return new int[]{pictureWidth, pictureHeight};
	}

	/**
	 * Limits the requested size of an image snippet so that its largest side matches
	 * the largest side of the screen. Images that already fit on the screen, and
	 * snippets without source image size, are requested unchanged.
	 *
	 * @param context     The context for to get access to the {@link DisplayMetrics}
	 * @param request     The request to limit
	 * @param ooiSnippet  The snippet to fetch the image size from
	 * @return The passed in request with potential a size limitation added on top.
	 */
	@SuppressWarnings("ConstantConditions")
	@CheckResult
	@NonNull
	public static GlideRequest<Drawable> limitToScreen(@NonNull Context context, @NonNull GlideRequest<Drawable> request, @NonNull OoiSnippet ooiSnippet) {
		if (ooiSnippet.getType() != OoiType.IMAGE) {
			return request;
		}

		final ImageSnippet imageSnippet = (ImageSnippet) ooiSnippet;
		final SourceImageInfo sourceImageInfo = imageSnippet.getSourceImageInfo();
		if (sourceImageInfo == null) {
			return request;
		}

		// Non-positive sizes are treated as unknown and leave the request unchanged.
		if (sourceImageInfo.getWidth() <= 0 || sourceImageInfo.getHeight() <= 0) {
			return request;
		}

		final int pixelWidth = sourceImageInfo.getWidth();
		final int pixelHeight = sourceImageInfo.getHeight();

		// We use the largest screen side as target pixel size
		//noinspection SuspiciousNameCombination
		final int sizeLargestSide = Math.max(context.getResources().getDisplayMetrics().widthPixels,
			context.getResources().getDisplayMetrics().heightPixels);

		// Images that already fit on the screen keep their size, so they are never scaled up
		if (pixelWidth <= sizeLargestSide && pixelHeight <= sizeLargestSide) {
			return request;
		}

		// Scale the largest side of the image down to the longest side of the screen
		int width;
		int height;
		if (pixelWidth >= pixelHeight) { // Landscape, scale down to screens maximum width
			width = sizeLargestSide;
			// Example: a 4000x3000 image on a 1920 px screen side becomes 1920x1440.
			height = (int) Math.round(pixelHeight * (sizeLargestSide / (pixelWidth * 1.0)));
		} else { // Portrait, scale down to screens maximum height
			height = sizeLargestSide;    // max-size
			width = (int) Math.round(pixelWidth * (sizeLargestSide / (pixelHeight * 1.0)));
		}

		return request.override(width, height);
	}

	@NonNull
	public static GlideRequest<Drawable> loadAltitudeIcon(
		@NonNull Context context,
		@NonNull GlideRequests glide,
		int decimationFactor,
		int minimumHeight,
		Integer altitude) {
		String altitudeString = null;
		if (altitude != null) {
			altitudeString = FormatterFactory.create(context).createAltitudeFormatter().formatWholeMeters(altitude.intValue());
		}

		return glide.load(AvalancheIconImage.builder()
			.bottom(decimationFactor)
			.top(minimumHeight)
			.altitudeString(altitudeString)
			.max()
			.build())
			.priority(Priority.NORMAL);
	}
}
