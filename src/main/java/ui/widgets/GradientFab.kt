/*
 * Floating action button that inflates its layout and sizes itself on the next pre-draw: 56dp, or
 * 40dp when the activity is landscape full screen. On API 29 and up it also runs a one-off
 * gradient pulse on its background. The constructor creates the ProButtonAnimation record before
 * setupAnimation builds the animator. startAnimation reads that record and the animator's end
 * listener writes to it, so the pulse plays only until it has ended once. Below API 29 the
 * background is the static resource and animator stays null, so startAnimation and cancelAnimation
 * do nothing.
 */
package ui.widgets

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.display.DimensionUtils
import app.extensions.activity
import app.settings.ProButtonAnimation
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.ViewLayoutUtils
import interpolators.PulseInterpolator
import androidx.core.view.doOnPreDraw

class GradientFab : FrameLayout {
    private val icon: ImageView
    private var pulseController: ProButtonAnimation? = null
    /**
     * Created only by setupAnimation, so it stays null below API 29; every use goes through a safe
     * call.
     */
    private var animator: ValueAnimator? = null

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(context, R.layout.gradient_floating_action_button, this)

        // Disable force-dark where available
        if (Build.VERSION.SDK_INT >= 29) {
            this.isForceDarkAllowed = false
        }

        // Looked up after inflate so the view from gradient_floating_action_button is already a
        // child.
        icon = findViewById(com.huawei.wearengine.R.id.icon)
        updateSize()

        pulseController = ProButtonAnimation(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setupAnimation()
        } else {
            background = ContextCompat.getDrawable(context, R.drawable.gradient_fab_background)
        }
    }

    fun setupAnimation() {
        val color1 = Color.parseColor("#3494D2")
        val color2 = Color.parseColor("#3888BA")
        val color3 = Color.parseColor("#3C7CA2")
        val color4 = Color.parseColor("#40708A")
        val color5 = Color.parseColor("#446472")

        // mutate() gives this view its own drawable state, so per-frame color changes do not alter
        // other drawables loaded from the same resource. The cast fails at runtime unless the
        // resource inflates to a GradientDrawable.
        val gradientDrawable = ContextCompat.getDrawable(context,
            R.drawable.gradient_fab_background)?.mutate() as GradientDrawable
        gradientDrawable.apply {
            setDither(true)
            orientation = GradientDrawable.Orientation.LEFT_RIGHT
            gradientType = GradientDrawable.LINEAR_GRADIENT
            useLevel = true
            // Four identical stops make the resting background a flat color5; the end listener
            // restores the same array.
            colors = intArrayOf(
                color5, color5, color5, color5
            )
        }

        background = gradientDrawable

        val argbEvaluator = ArgbEvaluator()

        // The animated float values are never read; updateGradient uses animatedFraction, the
        // interpolated progress of each cycle.
        animator = ValueAnimator.ofFloat(0f, 0.5f)
        animator?.apply {
            startDelay = 8_000L
            duration = 1_000L
            // One repeat means the 1 s cycle plays twice. The 8 s delay applies only before the
            // first cycle, so the pulse ends about 10 s after start().
            repeatCount = 1
            interpolator = PulseInterpolator()

            addUpdateListener { valueAnimator ->
                updateGradient(
                    argbEvaluator, color1, color2, color3, color4, color5, gradientDrawable,
                    valueAnimator
                )
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // Android also calls onAnimationEnd after cancel(), so cancelling from
                // onDetachedFromWindow also restores the flat color and marks the pulse as done.
                override fun onAnimationEnd(animation: Animator) {
                    gradientDrawable.colors = intArrayOf(
                        color5, color5, color5, color5
                    )
                    pulseController?.setAnimatedOnce(true)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    /**
     * Each call registers a one-shot pre-draw action that applies the size chosen at the time of
     * the call.
     */
    fun updateSize() {
        var desiredSize = 56f

        // Use a smaller button in landscape when the activity fills the whole screen
        val activity = this.activity()
        if (activity != null && ViewLayoutUtils.isLandscapeFullScreen(activity)) {
            desiredSize = 40f
        }

        // Deferred until the draw after layout, so that layoutParams exist and reassigning them makes
        // the new size take effect (a layout requested inside a layout pass is dropped).
        doOnPreDraw {
            layoutParams.apply {
                val sizeInPx = DimensionUtils.dpToPixelSize(context, desiredSize)
                height = sizeInPx
                // Width and height get the same pixel value, so the button stays square.
                width = sizeInPx
            }
            layoutParams = layoutParams
        }
    }

    /**
     * Three guards, checked in order: the pulse has already ended once, the record reports this is
     * not the first press, or the animator is already running. A null pulseController passes both
     * record checks.
     */
    fun startAnimation() {
        if (pulseController?.hasAnimatedOnce() == true) return
        if (pulseController?.isFirstPress() == false) return

        if (animator?.isRunning == true) return

        animator?.start()
    }

    fun cancelAnimation() {
        animator?.cancel()
    }

    /**
     * Rotation can switch between the 56dp and 40dp cases, so the size is recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateSize()
    }

    /**
     * Stops the pulse when the view leaves the window; through the end listener this also counts
     * as having animated once.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelAnimation()
    }

    companion object {
        /**
         * Parameters 0 to 4 are color1 to color5 from setupAnimation. Stop one goes color1 to
         * color2, stop two color3 to color1, stop three color4 to color1, and stop four color1 to
         * color5. At fraction 0 the stops are [color1, color3, color4, color1]; at fraction 1 they
         * are [color2, color1, color1, color5].
         */
        private fun updateGradient(
            evaluator: ArgbEvaluator,
            gradientColor0: Int,
            gradientColor1: Int,
            gradientColor2: Int,
            gradientColor3: Int,
            gradientColor4: Int,
            gradientDrawable: GradientDrawable,
            valueAnimator: ValueAnimator
        ) {
            val fraction = valueAnimator.animatedFraction

            val animatedColor1 =
                evaluator.evaluate(fraction, gradientColor0, gradientColor1) as Int
            val animatedColor2 =
                evaluator.evaluate(fraction, gradientColor2, gradientColor0) as Int
            val animatedColor3 =
                evaluator.evaluate(fraction, gradientColor3, gradientColor0) as Int
            val animatedColor4 =
                evaluator.evaluate(fraction, gradientColor0, gradientColor4) as Int

            gradientDrawable.colors =
                intArrayOf(animatedColor1, animatedColor2, animatedColor3, animatedColor4)
        }
    }
}
