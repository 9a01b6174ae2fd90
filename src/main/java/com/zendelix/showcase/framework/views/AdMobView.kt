/*
 * A frame layout that never shows anything. Each constructor calls setup, which sets the view to
 * GONE. Measurement always reports a zero size, and isAdLoaded is always false. As a result, an
 * instance takes no space in any layout it is added to.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.ui.fragments.AdLoader
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class AdMobView : FrameLayout {

    var onShownCallback: (() -> Unit)? = null

    /**
     * Always false, because nothing here tracks or loads content.
     */
    val isAdLoaded: Boolean
        get() = false

    constructor(context: Context) : super(context) {
        setup(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup(context, attrs)
    }

    constructor(context: Context, bannerType: AdLoader.BannerType, position: Int) : super(context) {
        setup(context, bannerType = bannerType)
    }

    constructor(context: Context, bannerType: AdLoader.BannerType, shouldPrepare: Boolean) : super(context) {
        setup(context, bannerType = bannerType, shouldPrepare = shouldPrepare)
    }

    constructor(context: Context, ooiDetailed: OoiDetailed?) : super(context) {
        setup(context, null, AdLoader.BannerType.EXTERNAL, 0, true)
    }

    /**
     * Ignores every parameter and only hides the view. Every new instance therefore starts out
     * GONE.
     */
    fun setup(
        context: Context,
        attrs: AttributeSet? = null,
        bannerType: AdLoader.BannerType = AdLoader.BannerType.EXTERNAL,
        position: Int = 0,
        shouldPrepare: Boolean = true
    ) {
        visibility = GONE
    }

    fun reset() {}

    /**
     * Reports 0×0 whatever the specs are and never measures children. The view occupies no space
     * even if made visible.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.setMeasuredDimension(0, 0)
    }

    fun setOoi(ooiDetailed: OoiDetailed?) {}

    fun setPosition(position: Int) {}
}
