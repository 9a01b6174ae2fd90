package app.fragments

import android.view.ViewTreeObserver
import app.binding.LayoutHolder

/**
 * [ViewTreeObserver.OnGlobalLayoutListener] that removes itself after the first global layout and then
 * calls the [InsetsProvider.update] method of the owner's insets provider.
 */
class LayoutUpdateListener(
    private val holder: LayoutHolder,

    private val owner: ImageOverlayFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val viewTreeObserver = holder.view.getViewTreeObserver()
        // Removal happens first so the update runs only once, even though later layouts would
        // trigger it again.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        owner.insetsProvider?.update()
    }
}
