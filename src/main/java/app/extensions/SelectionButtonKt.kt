/*
 * Shows a count on a selection button as a number and a pluralised label; a null count is shown
 * and pluralised as 0.
 */
package app.extensions

import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import app.duration.ResourceTextBuilder

fun SelectionButton.setEntryCount(count: Int?) {
    setTexts(
        count?.toString() ?: "0",
        ResourceTextBuilder.createWithQuantity(
            context,
            R.plurals.entry_quantity,
            count ?: 0
        ).text
    )
}

fun SelectionButton.setCount(count: Int?) = setEntryCount(count)
