package app.ui.fragments

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.preference.PreferenceManager
import com.zendelix.gozo.R
import kotlin.jvm.JvmStatic

/**
 * Short haptic feedback patterns; all go through vibrate, which respects the user's vibration
 * setting.
 */
object VibrationHelper {

    /**
     * Vibrates for 200ms with an amplitude of 50.
     *
     * @param context The context.
     */
    @JvmStatic
    fun vibrateLong(context: Context?) {
        vibrate(context, 200, 50)
    }

    /**
     * Vibrates for 50ms with an amplitude of 25.
     *
     * @param context The context.
     */
    @JvmStatic
    fun vibrateShort(context: Context?) {
        vibrate(context, 50, 25)
    }

    /**
     * Vibrates for 100ms with an amplitude of 100.
     *
     * @param context The context.
     */
    @JvmStatic
    fun vibrateMedium(context: Context?) {
        vibrate(context, 100, 100)
    }

    /**
     * Vibrates for 100ms with an amplitude of 50.
     *
     * @param context The context.
     */
    @JvmStatic
    fun vibrateStrong(context: Context?) {
        vibrate(context, 100, 50)
    }

    /**
     * Vibrates if vibration is enabled in the preferences and the device has a vibrator.
     *
     * @param context       The context.
     * @param milliseconds  The duration in milliseconds.
     * @param amplitude     The amplitude parameter of [VibrationEffect.createOneShot].<br/>
     *                      Null for [VibrationEffect.DEFAULT_AMPLITUDE].
     */
    fun vibrate(context: Context?, milliseconds: Long, amplitude: Int?) {
        // Vibration is on by default when the preference has never been set; a null context does
        // nothing.
        if (context != null && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_key_app_general_enable_vibration), true)
        ) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                // createOneShot needs API 26; the duration must be positive and the amplitude
                // between 1 and 255 or DEFAULT_AMPLITUDE.
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude ?: VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }

}
