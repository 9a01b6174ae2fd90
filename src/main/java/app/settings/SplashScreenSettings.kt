/*
 * Counts app starts in its own SharedPreferences file and uses that count to choose the splash
 * animation.
 */
package app.settings

import android.content.Context
import com.zendelix.gozo.R

class SplashScreenSettings(context: Context) {

    private val prefs = context.getSharedPreferences("splash_screen_animation_settings", Context.MODE_PRIVATE)

    fun incrementAppStartCount() {
        val newCount = prefs.getInt("app_start_count", 0) + 1
        prefs.edit().putInt("app_start_count", newCount).apply()
    }

    fun getAnimationResId(): Int {
        val appStartCount = prefs.getInt("app_start_count", 0)
        // Counts 0 to 3 give the long animation and 4 or more the short one, so the result depends
        // on whether incrementAppStartCount ran first.
        return if (appStartCount > 3) {
            R.raw.oa30_anim_short
        } else {
            R.raw.oa30_anim_long
        }
    }

    companion object {
    }

}
