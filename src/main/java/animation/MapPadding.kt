/*
 * Sets or animates a view's padding and margins side by side, leaving any side passed as -1 at its
 * current value. animatePadding works on absolute left and right, while setPadding and setMargins
 * work on start and end, so in right-to-left layouts those two mirror.
 */
package animation

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/** Padding and margin helpers for the map's overlay views; -1 keeps a side's current value. */
object MapPadding {
    @JvmStatic
    fun animatePadding(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val from = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        // A side given as -1 takes its starting padding as its target, so it stays put while the
        // others move; e.g. left 16 from 0 with top -1 animates only the left side.
        val to = intArrayOf(left, top, right, bottom).mapIndexed { i, v -> if (v != -1) v else from[i] }.toIntArray()
        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { a ->
                val f = a.animatedValue as Float
                // Linear step truncated to Int: from 0 to 16 at f = 0.5 gives 8, and the last
                // frame at f = 1 lands exactly on the target.
                val p = IntArray(4) { (from[it] + (to[it] - from[it]) * f).toInt() }
                view.setPadding(p[0], p[1], p[2], p[3])
            }
        }.start()
    }

    @JvmStatic
    fun setPadding(view: View?, start: Int, top: Int, end: Int, bottom: Int) {
        view ?: return
        view.setPaddingRelative(if (start != -1) start else view.paddingStart, if (top != -1) top else view.paddingTop,
            if (end != -1) end else view.paddingEnd, if (bottom != -1) bottom else view.paddingBottom)
    }

    @JvmStatic
    fun setMargins(view: View?, start: Int, top: Int, end: Int, bottom: Int) {
        // A null view, or one whose layout params carry no margins, is left unchanged.
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (start != -1) params.marginStart = start
        if (top != -1) params.topMargin = top
        if (end != -1) params.marginEnd = end
        if (bottom != -1) params.bottomMargin = bottom
        // Assigning the params back makes the view request a new layout, so the changed margins
        // take effect.
        view.layoutParams = params
    }
}
