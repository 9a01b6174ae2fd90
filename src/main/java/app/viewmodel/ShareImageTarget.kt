/*
 * Receives a loaded bitmap and reports a share result to UserStatsViewModel through imageResultOf.
 * On success the bitmap is written to a cache file and reported with the share text; an IO error
 * or a failed load reports an error without a file or text.
 */
package app.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.viewmodel.UserStatsViewModel.ShareResult
import com.zendelix.sdk.api.util.StreamUtils
import java.io.File
import java.io.IOException
import java.io.InputStream
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ShareImageTarget(
    private val context: Context,
    private val viewModel: UserStatsViewModel,
    private val shareText: String?
) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
        try {
            val bitmapStream: InputStream = StreamUtils.bitmapAsInputStream(bitmap, false)
            // Every share uses the same share.jpg path in the cache's share folder.
            val file = File(File(context.cacheDir, "share"), "share.jpg")
            StreamUtils.writeStreamToFile(bitmapStream, file)
            viewModel.imageResultOf().value = ShareResult(ShareResult.Status.SUCCESS, file, shareText)
        }
        catch (e: IOException) {
            e.printStackTrace()
            viewModel.imageResultOf().value = ShareResult(ShareResult.Status.ERROR, null, null)
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        viewModel.imageResultOf().value = ShareResult(ShareResult.Status.ERROR, null, null)
    }

}
