/*
 * A check box preference drawn with a radio button widget that a click can turn on but never off.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.CheckBoxPreference
import com.zendelix.gozo.R

class RadioButtonPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : CheckBoxPreference(context, attrs) {

    init {
        layoutResource = R.layout.preference_reversed
        widgetLayoutResource = R.layout.preference_radio_button
    }

    override fun onClick() {
        // Ignoring clicks while checked keeps the item selected; only code can clear it.
        if (isChecked) {
            return
        }

        super.onClick()
    }
}
