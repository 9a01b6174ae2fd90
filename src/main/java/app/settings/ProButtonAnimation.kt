/*
 * Keeps three boolean flags for the Pro button in a private SharedPreferences file: whether an
 * animation should start, whether it has run once, and whether the button was ever pressed. An
 * unset flag reads as false, so isFirstPress stays true until markPressed is called.
 * resetAnimation clears only the two animation flags and leaves the pressed flag as it is.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences

class ProButtonAnimation(private val context: Context) {

    private var prefs: SharedPreferences = context.getSharedPreferences("pro_button_animation_preferences", Context.MODE_PRIVATE)

    companion object {
        @JvmStatic
        fun resetAnimation(context: Context) {
            val proButtonAnimation = ProButtonAnimation(context)
            proButtonAnimation.setAnimatedOnce(false)
            proButtonAnimation.setStartAnimation(false)
        }
    }

    fun shouldStartAnimation() : Boolean {
        return prefs.getBoolean("pro_button_start_animation", false)
    }

    fun hasAnimatedOnce() : Boolean {
        return prefs.getBoolean("pro_button_animated_once", false)
    }

    fun setAnimatedOnce(animatedOnce : Boolean) {
        prefs.edit().putBoolean("pro_button_animated_once", animatedOnce).apply()
    }

    fun setStartAnimation(startAnimation : Boolean) {
        prefs.edit().putBoolean("pro_button_start_animation", startAnimation).apply()
    }

    fun isFirstPress(): Boolean {
        return !prefs.getBoolean("pro_button_pressed_atleast_once", false)
    }

    fun markPressed() {
        prefs.edit().putBoolean("pro_button_pressed_atleast_once", true).apply()
    }
}
