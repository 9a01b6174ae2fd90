/*
 * Extension helpers that set a view's visibility: VISIBLE shows it, and GONE hides it and frees
 * its layout space.
 */
package app.snippet.view

import android.view.View

internal fun View.visible() {
    visibility = View.VISIBLE
}

internal fun View.gone() {
    visibility = View.GONE
}
