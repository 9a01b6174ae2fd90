package app.fragments

import android.content.Context
import app.shell.WearableBridge

/**
 * Returns whether a wearable is connected.
 */
suspend fun isWearConnected(context: Context): Boolean {
    return WearableBridge.isWearConnected(context)
}
