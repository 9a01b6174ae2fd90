/*
 * Turns touches on a view into four directional swipe callbacks. Each event goes through a
 * GestureDetector to FlingListener. It picks the axis with the larger travel and calls the
 * matching open method when distance and velocity both exceed 100.
 */
package tracks

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

open class SwipeTouchListener (context: Context) : View.OnTouchListener {
  private val gestureDetector: GestureDetector = GestureDetector(context, FlingListener())

  override fun onTouch(v: View?, event: MotionEvent?): Boolean {
    // The event is asserted non-null; a null event throws here.
    return gestureDetector.onTouchEvent(event!!)
  }

  inner class FlingListener : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(event: MotionEvent): Boolean {
      // Because if we return false, we will not get further
      // gesture events for this sequence of motion events
      return true
    }

    /**
     * Example: diffX = -150, diffY = 40 and velocityX = -800 choose the horizontal branch, pass
     * both thresholds and call onSwipeLeft. A null e1 throws at !! and is printed by the catch, as
     * is anything a callback throws, so no swipe is reported.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
      var result = false
      try {
        val diffY = e2.y - e1!!.y
        val diffX = e2.x - e1.x
        // Equal travel on both axes falls to the vertical branch.
        if (abs(diffX) > abs(diffY)) {
          if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffX > 0) {
              onSwipeRight()
            } else {
              onSwipeLeft()
            }
          }
        } else {
          if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffY > 0) {
              onSwipeDown()
            } else {
              onSwipeUp()
            }
          }
        }
      } catch (exception: Exception) {
        exception.printStackTrace()
      }

      return result
    }
  }

  open fun onSwipeRight() {}

  open fun onSwipeLeft() {}

  open fun onSwipeUp() {
    throw NullPointerException()
  }

  open fun onSwipeDown() {
    throw NullPointerException()
  }

  companion object {
    /**
     * Distance is compared in pixels and velocity in pixels per second, as GestureDetector reports
     * them.
     */
    private const val SWIPE_THRESHOLD = 100
    private const val SWIPE_VELOCITY_THRESHOLD = 100
  }
}
