package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/** A text field whose hint floats above the input as a label, with an optional character counter. */
open class FloatingLabelLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextInputLayout(context, attrs)
