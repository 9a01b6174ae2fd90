package app.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.extensions.canExecuteTransaction
import app.location.LocationUtils
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.BaseFragment
import dialog.AlertDialogFragment

/**
 * Shared handling for the "location is off" prompt, so every fragment shows the same dialog under
 * the same tag and reacts to it the same way.
 */
object LocationSettingsHelper {

    private const val TAG_LOCATION_ALERT_DIALOG = "location_alert_dialog"

    /**
     * Handles the result of an [AlertDialogFragment] that prompts the user to open the system location settings.
     *
     * Opens the system location settings when the positive button of the location alert dialog was clicked.
     */
    @JvmStatic
    fun handleDialogResult(fragment: AlertDialogFragment, which: Int) {
        // Results arriving while the fragment cannot run transactions are dropped instead of
        // starting an activity from a detached state.
        if (!fragment.canExecuteTransaction()) return

        // The tag check keeps this helper from reacting to other dialogs that report to the same
        // listener.
        if (TAG_LOCATION_ALERT_DIALOG == fragment.tag) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ContextCompat.startActivity(
                    fragment.requireContext(),
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    null
                )
            }
        }
    }

    /**
     * Checks if the location service/gps is enabled on the device and shows a dialog if it is deactivated.
     *
     * @return true if gps is enabled on the device
     */
    @JvmStatic
    fun <T> checkLocationEnabled(fragment: T): Boolean where T : BaseFragment, T : AlertDialogFragment.ButtonListener {
        // Returns false without a dialog when a transaction cannot run or there is no context, so
        // callers cannot tell "disabled" from "not attached".
        if (!fragment.canExecuteTransaction()) return false
        val context = fragment.context ?: return false
        val locationEnabled = LocationUtils.isLocationEnabled(context, false)
        // An explicit false check, so a null result shows no dialog but still yields false below.
        if (locationEnabled == false) {
            fragment.showDialog(
                AlertDialogFragment.Builder()
                    .setTitle(context.getString(R.string.gps_is_deactivated))
                    .setMessage(context.getString(R.string.hint_activate_gps_in_settings))
                    .setNegativeButton(context.getString(R.string.ok))
                    .setPositiveButton(context.getString(R.string.open_settings))
                    .build(),
                TAG_LOCATION_ALERT_DIALOG
            )
        }
        return locationEnabled == true
    }

}
