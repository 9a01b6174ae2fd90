/*
 * Android UI helpers for menus, views, bitmaps and text. Visibility checks compare on-screen
 * rectangles, and hideIfOutsideParent acts on isOutsideParent's result; traversal helpers walk
 * child views through the children property and contexts through ContextWrapper chains. toBitmap
 * needs a measured view, since a zero size yields null.
 */
@file:JvmName("ViewExtensionsKt")

package app.extensions

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.gozo.R
import com.zendelix.sdk.OA
import androidx.core.content.ContextCompat

/**
 * Counts top-level items only; submenu items are not visited.
 */
fun Menu.visibleItemsCount(): Int {
    var number = 0
    for (i in 0 until size()) {
        if (getItem(i).isVisible) {
            number++
        }
    }
    return number
}

/**
 * Example: parent at (10,10) sized 100x100, view at (50,50) 70 wide ends at 120, past 110, so it
 * is outside.
 */
fun View.isOutsideParent(parentView: View): Boolean {
    val viewLocation = IntArray(2)
    val parentLocation = IntArray(2)
    this.getLocationOnScreen(viewLocation)
    parentView.getLocationOnScreen(parentLocation)

    // A (0,0) location is read as no position, so the check reports inside.
    if ((viewLocation[0] == 0 && viewLocation[1] == 0) || (parentLocation[0] == 0 && parentLocation[1] == 0)) {
        // Skip the check when either view reports no screen position
        return false
    }

    return !(viewLocation[0] >= parentLocation[0]
            && viewLocation[1] >= parentLocation[1]
            && viewLocation[0] + this.width <= parentLocation[0] + parentView.width
            && viewLocation[1] + this.height <= parentLocation[1] + parentView.height
            )
}

/**
 * True only when this call switched the view to GONE.
 */
fun View.hideIfOutsideParent(parentView: View): Boolean {
    // Return false if the view is already hidden
    if (this.visibility == View.GONE) return false

    return if (isOutsideParent(parentView)) {
        visibility = View.GONE
        true
    } else false
}

fun View.setSelectableForeground() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    foreground = ContextCompat.getDrawable(context, outValue.resourceId)
}

fun View.setSelectableBackground() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

/**
 * Draws into a new ARGB_8888 bitmap; null when the view has no size or drawing throws.
 */
fun View.toBitmap(): Bitmap? {
    // Get view size
    val w = this.width
    val h = this.height
    if (w == 0 || h == 0) return null
    // Create a bitmap to hold the contents of the view
    val screenshot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    // Draw the view on the canvas which is backed by the bitmap
    val c = Canvas(screenshot)
    // IndexOutOfBoundsException is a RuntimeException, so its clause must come first to get its
    // own log message.
    try {
        this.draw(c)
    } catch (e: IndexOutOfBoundsException) {
        OA.sharedConfiguration?.logger?.e(
            "ViewExtension",
            "IndexOutOfBoundsException: Failed to draw the view on the canvas. Width: " + w + ", height: " + h,
            e,
            false
        )
        return null
    } catch (e: RuntimeException) {
        OA.sharedConfiguration?.logger?.e(
            "ViewExtension",
            "RuntimeException: Failed to draw the view on the canvas. Width: " + w + ", height: " + h,
            e,
            false
        )
        return null
    }
    return screenshot
}

/**
 * Grows the size by 1 from 1 and returns the first size whose measured width reaches maxWidth; the
 * paint keeps that size. Example: widths 95 at 11 and 101 at 12 with maxWidth 100 return 12.
 */
fun Paint.findFittingTextSize(string: String, maxWidth: Float): Int {
    var curTextSize = 0
    do {
        curTextSize++
        textSize = curTextSize.toFloat()
    } while (measureText(string) < maxWidth)
    return curTextSize
}

fun Bitmap.tint(color: Int): Bitmap {
    val mutableBitmap = copy(config, true)

    val canvas = Canvas(mutableBitmap)
    canvas.drawBitmap(mutableBitmap, 0f, 0f, null)

    // SRC_IN keeps each pixel's alpha and replaces its color, recoloring the shape.
    canvas.drawColor(color, PorterDuff.Mode.SRC_IN)

    return mutableBitmap
}

/**
 * Ids in ignoreMenuItemIds keep their visibility; every other item is hidden while progress shows
 * and made visible again afterwards, even if it was hidden before.
 */
fun Toolbar.setProgressState(showProgress: Boolean, ignoreMenuItemIds: List<Int>?) {
    val menuItemsIgnored = ignoreMenuItemIds ?: emptyList()
    val progress = findViewById<ProgressBar?>(R.id.progress_bar)
    progress?.visibility = if (showProgress) View.VISIBLE else View.GONE

    menu.let {
        for (i in 0 until it.size()) {
            val item = it.getItem(i)
            if (!menuItemsIgnored.contains(item.itemId)) {
                item.isVisible = !showProgress
            }
        }
    }
}

/**
 * Pre-order depth-first: each child goes to action before its own children; the receiver itself is
 * never passed.
 */
fun View.forEachChild(recursive: Boolean = true, action: (View) -> Unit) {
    val viewGroup = this as? ViewGroup ?: return

    viewGroup.children.forEach {
        action(it)
        if (recursive) {
            it.forEachChild(recursive, action)
        }
    }
}

fun TextView.setMediumTypeface() {
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}

fun Bitmap.scale(dstWidth: Int, dstHeight: Int, filter: Boolean = false): Bitmap {
    return Bitmap.createScaledBitmap(this, dstWidth, dstHeight, filter)
}

fun Bitmap.flipHorizontally(): Bitmap {
    val w = this.width
    val h = this.height
    val matrix = Matrix()
    matrix.preScale(-1.0f, 1.0f)
    return Bitmap.createBitmap(this, 0, 0, w, h, matrix, true)
}

fun TextView.setBold() {
    setTypeface(null, Typeface.BOLD)
}

/**
 * Unwraps ContextWrapper layers via baseContext until an Activity appears; any other context ends
 * the walk with null.
 */
fun View.activity(): Activity? {
    var context = context ?: return null
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

/**
 * A fresh list on each read, so it does not track later child changes.
 */
val ViewGroup.children: List<View>
    get() = (0 until childCount).map { this.getChildAt(it) }

/**
 * When no part is visible globally but partial visibility is allowed, the result falls back to
 * getLocalVisibleRect.
 */
fun View.isVisibleOnScreen(allowPartlyVisible: Boolean): Boolean {
    if (!this.isShown) {
        return false
    }
    val actualBounds = Rect()
    val isVisible = this.getGlobalVisibleRect(actualBounds)

    if (!isVisible && allowPartlyVisible) {
        return this.getLocalVisibleRect(actualBounds)
    }

    return isVisible
}

fun View.findActivity(): Activity? = activity()

/** Readable on any map: medium text with a soft dark halo. */
fun TextView.applyOverlayStyle() {
    setMediumTypeface()
    // Radius 2dp scaled by density, zero offset, black at 0x80 alpha; toInt because the literal
    // exceeds Int range.
    setShadowLayer(2f * resources.displayMetrics.density, 0f, 0f, 0x80000000.toInt())
}
