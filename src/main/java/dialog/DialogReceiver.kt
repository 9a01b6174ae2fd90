package dialog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.PatternMatcher
import kotlin.jvm.JvmStatic

/**
 * Broadcast receiver for dialog actions.
 */
open class DialogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents with no data URI or with another scheme are dropped before the action is
        // checked, and any other action falls through the when and does nothing.
        val data = intent.data ?: return
        if (data.scheme != "dialog") return

        when (intent.action) {
            ACTION_DIALOG_SHOWN -> onDialogShown()
            ACTION_DIALOG_DISMISSED -> onDialogDismissed()
        }
    }

    protected open fun onDialogShown() {
        // Override if needed.
    }

    protected open fun onDialogDismissed() {
        // Override if needed.
    }

    companion object {
        const val ACTION_DIALOG_SHOWN = "com.zendelix.showcase.DIALOG_SHOWN"
        const val ACTION_DIALOG_DISMISSED = "com.zendelix.showcase.DIALOG_DISMISSED"

        @JvmStatic
        fun createDismissIntent(dialogClass: Class<out BaseDialogFragment>, tag: String): Intent {
            val uri = Uri.parse("dialog://${dialogClass.name}/$tag")
            return Intent(ACTION_DIALOG_DISMISSED, uri)
        }

        @JvmStatic
        fun createFilter(dialogClass: Class<out BaseDialogFragment>): IntentFilter {
            return createTaggedFilter(dialogClass)
        }

        @JvmStatic
        fun createTaggedFilter(dialogClass: Class<out BaseDialogFragment>, tag: String? = null): IntentFilter {
            return IntentFilter().apply {
                addAction(ACTION_DIALOG_SHOWN)
                addAction(ACTION_DIALOG_DISMISSED)

                addDataScheme("dialog")
                // The class name is matched as the URI host, and a null port accepts any port.
                addDataAuthority(dialogClass.name, null)
                // A null tag or "*" adds no path rule, so every tag of the class matches;
                // otherwise only the exact path /tag matches.
                if (tag != null && tag != "*") {
                    addDataPath("/$tag", PatternMatcher.PATTERN_LITERAL)
                }
            }
        }

        @JvmStatic
        fun createShownIntent(dialogClass: Class<out BaseDialogFragment>, tag: String): Intent {
            val uri = Uri.parse("dialog://${dialogClass.name}/$tag")
            return Intent(ACTION_DIALOG_SHOWN, uri)
        }
    }
}
