package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** Accessibility information of an OOI, grouped by the kind of impairment. */
class OoiAccessibilityView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    enum class ImpairmentType { WALKINGDISABILITY, HEARINGIMPAIRMENT, VISUALIMPAIRMENT, COGNITIVDISABILITY }
}
