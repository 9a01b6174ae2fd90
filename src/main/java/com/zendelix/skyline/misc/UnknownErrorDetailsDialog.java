package com.zendelix.skyline.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/**
 * Tells the user that loading the skyline data failed, with the error message as details.
 */
public final class UnknownErrorDetailsDialog {
    private UnknownErrorDetailsDialog() {
    }

    public static void show(Activity activity, Throwable error) {
        Log.e("Skyline", "loading failed", error);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(String.valueOf(error != null ? error.getLocalizedMessage() : null))
            .setPositiveButton(android.R.string.ok, null)
            .show());
    }
}
