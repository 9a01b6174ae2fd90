/*
 * Turns the two database-clearing broadcasts into callbacks. A subclass overrides the empty hooks
 * and registers itself with the filter built by the companion. onReceive then sends each matching
 * action to its hook.
 */
package app.offline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

open class OfflineClearReceiver : BroadcastReceiver() {

	companion object {
		@JvmStatic
		fun createClearDatabaseFilter(): IntentFilter {
			val filter = IntentFilter()
			filter.addAction("com.zendelix.offline.CLEAR_DATABASE_STARTED")
			filter.addAction("com.zendelix.offline.CLEAR_DATABASE_FINISHED")
			return filter
		}
	}

	open fun onClearDatabaseStarted() {

	}

	open fun onClearDatabaseFinished(cancelled: Boolean, error: String?) {

	}

	override fun onReceive(context: Context, intent: Intent) {
		// A finished broadcast without extras reports not cancelled and a null error. Any other
		// action is ignored.
		when (intent.action) {
			"com.zendelix.offline.CLEAR_DATABASE_STARTED" -> onClearDatabaseStarted()
			"com.zendelix.offline.CLEAR_DATABASE_FINISHED" -> onClearDatabaseFinished(intent.getBooleanExtra("clear_database_cancelled", false), intent.getStringExtra("clear_database_error"))
		}
	}
}
