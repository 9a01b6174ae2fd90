package interpolators

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.sin

/** Rises from 0 to 1 at mid-run and falls back to 0, so a run reads as one pulse. */
class PulseInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float = sin(PI * input).toFloat()
}
