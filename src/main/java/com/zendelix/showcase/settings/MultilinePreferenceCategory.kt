/*
 * A preference category whose summary text wraps onto several lines.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class MultilinePreferenceCategory(context: Context, attrs: AttributeSet?) :
    PreferenceCategory(context, attrs) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // Runs first so this setting overrides whatever the parent binding applied to the summary
        // view.
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.summary) as TextView).isSingleLine = false
    }
}
