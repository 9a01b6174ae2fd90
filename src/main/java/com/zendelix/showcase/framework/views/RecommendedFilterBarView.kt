package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/** The scrollable bar of recommended search filters above the map. */
class RecommendedFilterBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    init {
        isHorizontalScrollBarEnabled = false
    }
}
