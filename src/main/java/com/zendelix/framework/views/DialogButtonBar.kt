/*
 * A horizontal bar with a Cancel and an OK button aligned to the end; callers only attach click
 * listeners, and passing null removes one.
 */
package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

/** The button row at the bottom of a dialog: negative (cancel) and positive (OK) at the end. */
class DialogButtonBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Both buttons use the platform button-bar style and platform label strings.
     */
    private val negativeButton = Button(context, null, android.R.attr.buttonBarButtonStyle).apply { setText(android.R.string.cancel) }
    private val positiveButton = Button(context, null, android.R.attr.buttonBarButtonStyle).apply { setText(android.R.string.ok) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.END
        // Adding negative first puts the positive button at the very end edge.
        addView(negativeButton)
        addView(positiveButton)
    }

    fun setPositiveButtonClickListener(listener: View.OnClickListener?) = positiveButton.setOnClickListener(listener)

    fun setNegativeButtonClickListener(listener: View.OnClickListener?) = negativeButton.setOnClickListener(listener)
}
