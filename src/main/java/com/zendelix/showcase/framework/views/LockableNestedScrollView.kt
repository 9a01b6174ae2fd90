package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/**
 * While scrollingLocked is set, touch scrolling is refused and the touch is left unconsumed for
 * the parent. The horizontal and vertical scroll checks are overridden.
 */
class LockableNestedScrollView(context: Context, attrs: AttributeSet) : NestedScrollView(context, attrs) {
    var scrollingLocked = false

    override fun canScrollHorizontally(direction: Int): Boolean {
        return !scrollingLocked && super.canScrollHorizontally(direction)
    }

    override fun canScrollVertically(direction: Int): Boolean {
        return !scrollingLocked && super.canScrollVertically(direction)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return !scrollingLocked && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return !scrollingLocked && super.onTouchEvent(ev)
    }
}
