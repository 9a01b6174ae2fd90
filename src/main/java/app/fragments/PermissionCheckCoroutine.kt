package app.fragments

import android.content.Context
import app.shell.WearableBridge

/**
 * Despite its name it returns whether a wearable is connected.
 */
suspend fun PermissionCheckCoroutine(context: Context): Boolean {
    return WearableBridge.isWearConnected(context)
}
