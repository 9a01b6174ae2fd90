package app.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import app.ui.fragments.Logger2;

/**
 * Handles content change broadcasts and notifies the {@link #loader} via
 * {@link ResultLoader#onContentChanged}.
 */
public class ContentChangeReceiver extends BroadcastReceiver {

    // The loader that holds the data we (may) return.
    public final ResultLoader<?, ?> loader;

    // Actions in this set are ignored once instead of notifying the loader.
    public final Set<String> changedActions;

    public ContentChangeReceiver(ResultLoader<?, ?> loader) {
        this.loader = loader;
        changedActions = new HashSet<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored.
        if (intent.getAction() != null) {
            Logger2.log(ContentChangeReceiver.class.getName(), "Received contentChange action: " + intent.getAction() +
                    ", data: " + intent.getDataString());

            // If an action is in changedActions, it is removed and swallowed once. A later
            // broadcast with the same action notifies the loader again.
            if (!changedActions.remove(intent.getAction())) {
                loader.onContentChanged();
            }
        }
    }

}
