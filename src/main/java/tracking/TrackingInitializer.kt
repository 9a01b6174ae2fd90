package tracking

import android.content.Context
import com.google.firebase.FirebaseApp

/** Sets up Firebase, which the analytics trackers need, once per process. */
object TrackingInitializer {
    @JvmStatic
    fun initialize(context: Context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            runCatching { FirebaseApp.initializeApp(context) }
        }
    }
}
