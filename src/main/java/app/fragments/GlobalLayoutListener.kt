/*
 * Updates the geo picker's insets provider once: on the first global layout it unregisters itself,
 * then calls update if a provider exists.
 */
package app.fragments

import android.view.ViewTreeObserver
import app.binding.LayoutHolder

class GlobalLayoutListener(
    private val layoutHolder: LayoutHolder,
    private val fragment: GeoPickerFragment,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // only react to the first layout pass
        layoutHolder.view.viewTreeObserver.removeOnGlobalLayoutListener(this)

        fragment.insetsProvider?.update()
    }
}
