package app.fragments

import android.animation.Animator
import android.view.View

/**
 * Hides the fading view of [owner] when the animation ends, unless it should stay visible.
 */
class FadeOutListener(
    private val keepVisible: Boolean,

    private val owner: ImageOverlayFragment
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        // When keepVisible is true the view is left as the animation finished it.
        if (!keepVisible) {
            owner.fadeView?.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
