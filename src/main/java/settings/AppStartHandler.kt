package settings

import android.content.Context
import app.settings.DialogSettings

/** Counts each start of the app for the start-up dialogs; MainActivity counts the splash animation's. */
object AppStartHandler {
    @JvmStatic
    fun onAppStart(context: Context) {
        DialogSettings(context).incrementAppStartCount()
    }
}
