/*
 * Snackbar callback that reports REMOVE_DOWNLOAD to its details fragment whenever the snackbar is
 * dismissed other than by its action button.
 */
package app.fragments;

import com.google.android.material.snackbar.Snackbar;

import app.action2.OoiAction;

public class DownloadSnackbarCallback extends Snackbar.Callback {

    public final OoiDetailsFragment outerFragment;

    public DownloadSnackbarCallback(OoiDetailsFragment fragment) {
        outerFragment = fragment;
    }

    @Override
    public void onDismissed(Snackbar sb_bar, int event) {
        if (event != DISMISS_EVENT_ACTION) {
            outerFragment.onResult(OoiAction.REMOVE_DOWNLOAD);
        }
    }
}
