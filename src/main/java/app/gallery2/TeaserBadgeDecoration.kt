/*
 * Draws status badges over each visible RecyclerView item whose adapter can supply an OoiSnippet:
 * deleted, unpublished, downloaded for offline use, added to my map, and primary image. The icons
 * are decoded once at construction and tinted through one shared Paint, while the my-map
 * repository and the offline-maps live data are read fresh on each draw pass. The bottom badges
 * form a row that starts at the item's end corner and moves inward, each badge shifted by the
 * widths of the ones already placed. The corner side flips with the right-to-left resource flag,
 * and the primary-image badge sits alone at the opposite top corner.
 */
package app.gallery2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView
import app.display.DimensionUtils
import app.edit.ImageEditFragment
import app.live.OfflineMapsLiveData
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.framework.ViewLayoutUtils

/**
 * padding defaults to 8 dp and is the gap between each badge and the item's edges; iconColor has
 * no effect in dark mode.
 */
class TeaserBadgeDecoration constructor(
    context: Context,
    @ColorRes iconColor: Int = R.color.oa_gray_4b,
    private val padding: Int = DimensionUtils.dpToPixelSize(context, 8f)
) : RecyclerView.ItemDecoration() {

    private val offlineIcon = BitmapFactory.decodeResource(
        context.resources, R.drawable.ic_offline_alt_white
    )

    private val lockIcon =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_lock_white)

    private val addedIcon =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_added_to_my_map_white)

    /**
     * Unlike the other icons, the trash icon is rasterised from a drawable at 24 by 24 dp and may
     * be null. In that case a deleted item gets the lock badge instead, as long as it counts as
     * unpublished.
     */
    private val trashIcon: Bitmap? = ContextCompat.getDrawable(context, R.drawable.ic_trash_can_white_24dp)?.let {
        it.toBitmap(
            DimensionUtils.dpToPixelSize(context, 24f),
            DimensionUtils.dpToPixelSize(context, 24f)
        )
    }

    private val imageIcon = BitmapFactory.decodeResource(context.resources, R.drawable.ic_image)

    /**
     * Badge sides follow this resource flag, not the view's runtime layout direction.
     */
    private val rightToLeft = context.resources.getBoolean(R.bool.is_right_to_left)

    private val iconPaint = Paint().apply {
        isAntiAlias = true
        // A LightingColorFilter with an add value of 0 multiplies each colour channel by the
        // chosen colour, so a white icon takes exactly that colour; dark mode always uses
        // oa_gray_97.
        colorFilter = if (ViewLayoutUtils.isDarkMode(context)) {
            LightingColorFilter(ContextCompat.getColor(context, R.color.oa_gray_97), 0)
        } else {
            LightingColorFilter(ContextCompat.getColor(context, iconColor), 0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)

        val offlineLiveData = OfflineMapsLiveData.findInstance(parent.context)

        val repo = RepositoryManager.instance(parent.context).getMyMap()

        for (layoutIndex in 0 until parent.childCount) {
            val child = parent.getChildAt(layoutIndex)

            // The item is fetched by its binding-adapter position, not by its layout index,
            // because a view's place among the children differs from its data position.
            val adapterIndex = parent.getChildViewHolder(child).bindingAdapterPosition
            val snippet = getSnippet(parent, adapterIndex)

            if (snippet == null) {
                continue
            }

            val inMyMap = repo.hasId(snippet.id)
            // A missing meta or any workflow other than PUBLISHED counts as unpublished, except
            // for avalanche reports, other snippets and challenges, which never get the lock.
            val isUnpublished = snippet.let {
                (it.meta?.workflow != Meta.WorkflowState.PUBLISHED
                        && it.type != OoiType.AVALANCHE_REPORT
                        && it.type != OoiType.OTHER
                        && it.type != OoiType.CHALLENGE)
            }
            // A deleted item also counts as unpublished unless its type is excluded above; the
            // trash badge takes precedence below.
            val isDeleted = snippet.let { it.meta?.workflow == Meta.WorkflowState.DELETED }

            // Other snippets never show the downloaded badge. For every other snippet, the badge
            // shows if the item lies inside a downloaded map or is itself a downloaded map.
            val offlineMapOverlay = if (snippet is OtherSnippet) {
                null
            } else {
                offlineLiveData?.value
            }
            val isDownloaded = snippet.let {
                offlineMapOverlay != null && (offlineMapOverlay.isOoiInDownloadedMap(it.id) || offlineMapOverlay.isMapDownloaded(it.id))
            }
            val isPrimaryImage = snippet is ImageSnippet && snippet.hasRelation(ImageSnippet.Relation.IS_PRIMARY)

            // At most one of trash or lock is drawn, and it takes the bottom end corner.
            if (isDeleted && trashIcon != null) {
                val xPosition = if (rightToLeft) child.left + padding else child.right - trashIcon.width - padding
                val yPosition = child.bottom - trashIcon.height - padding
                canvas.drawBitmap(trashIcon, xPosition.toFloat(), yPosition.toFloat(), iconPaint)
            } else if (isUnpublished) {
                val xPosition = if (rightToLeft) child.left + padding else child.right - lockIcon.width - padding
                val yPosition = child.bottom - lockIcon.height - padding
                canvas.drawBitmap(lockIcon, xPosition.toFloat(), yPosition.toFloat(), iconPaint)
            }

            if (isDownloaded) {
                // Example, left to right, with child.right 500, padding 16 and 48-px icons: the
                // lock sits at x 436, the offline badge is shifted by the lock width to 388, and
                // the added badge is shifted by both to 340.
                var xPosition = if (rightToLeft) child.left + padding else child.right - offlineIcon.width - padding
                val yPosition = child.bottom - offlineIcon.height - padding
                // The shift uses the width of whichever of the trash or lock badge was drawn.
                if (isDeleted && trashIcon != null) {
                    xPosition = if (rightToLeft) xPosition + trashIcon.width else xPosition - trashIcon.width
                } else if (isUnpublished) {
                    xPosition = if (rightToLeft) xPosition + lockIcon.width else xPosition - lockIcon.width
                }
                canvas.drawBitmap(offlineIcon, xPosition.toFloat(), yPosition.toFloat(), iconPaint)
            }

            if (isPrimaryImage) {
                // This badge mirrors the bottom row: it sits in the top start corner, which is the
                // left side in left-to-right layouts.
                val xPosition = if (rightToLeft) child.right - imageIcon.width - padding else child.left + padding
                val yPosition = child.top + padding
                canvas.drawBitmap(imageIcon, xPosition.toFloat(), yPosition.toFloat(), iconPaint)
            }

            if (inMyMap) {
                var xPosition = if (rightToLeft) child.left + padding else child.right - addedIcon.width - padding
                val yPosition = child.bottom - addedIcon.height - padding
                if (isDeleted && trashIcon != null) {
                    xPosition = if (rightToLeft) xPosition + trashIcon.width else xPosition - trashIcon.width
                } else if (isUnpublished) {
                    xPosition = if (rightToLeft) xPosition + lockIcon.width else xPosition - lockIcon.width
                }
                if (isDownloaded) {
                    xPosition = if (rightToLeft) xPosition + offlineIcon.width else xPosition - offlineIcon.width
                }
                canvas.drawBitmap(addedIcon, xPosition.toFloat(), yPosition.toFloat(), iconPaint)
            }

        }
    }

    /**
     * Only SnippetAdapter and ImageEditFragment.ImageAdapter yield snippets; any other adapter
     * gives null, and its items get no badges.
     */
    private fun getSnippet(recyclerView: RecyclerView, index: Int): OoiSnippet? {
        return when (val adapter = recyclerView.adapter) {
            is SnippetAdapter -> adapter.getItem(index)
            is ImageEditFragment.ImageAdapter -> adapter.getItem(index)
            else -> null
        }
    }

}
