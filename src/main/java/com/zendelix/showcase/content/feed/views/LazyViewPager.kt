package com.zendelix.showcase.content.feed.views

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import com.zendelix.showcase.framework.views.HeightWrapViewPager

/**
 * A view pager that allows setting the adapter when attached
 */
class LazyViewPager @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : HeightWrapViewPager(context, attrs) {

    /**
     * Held here until the view is attached; the real adapter is set only while attached and
     * cleared on detach.
     */
    private var lazyAdapter: PagerAdapter? = null

    /**
     * Reapplies the stored adapter on every attach, so a pager detached and reattached (for
     * example when recycled in a list) gets its adapter back.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lazyAdapter?.let { super.setAdapter(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears only the real adapter, not lazyAdapter, so the next attach can restore it.
        super.setAdapter(null)
    }

    /**
     * Intentionally a no-op so callers cannot bypass the attach/detach cycle; this class itself
     * sets adapters through super.setAdapter.
     */
    override fun setAdapter(adapter: PagerAdapter?) {
        // Do not set directly, use setAdapterLazy instead
    }

    /**
     * Only stores the adapter; it takes effect on the next onAttachedToWindow, not immediately,
     * even if already attached.
     */
    fun setAdapterLazy(adapter: PagerAdapter?) {
        this.lazyAdapter = adapter
    }

}
