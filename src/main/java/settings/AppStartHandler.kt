package settings

import android.content.Context
import app.settings.DialogSettings
import app.settings.SplashScreenSettings

/** Counts each start of the app for the start-up dialogs and the splash animation. */
object AppStartHandler {
    @JvmStatic
    fun onAppStart(context: Context) {
        DialogSettings(context).incrementAppStartCount()
        SplashScreenSettings(context).incrementAppStartCount()
    }
}
