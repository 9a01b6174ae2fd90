/*
 * Process-wide singleton that registers itself for activity lifecycle callbacks on the first init
 * call. After that it logs every activity's resume and pause by simple class name. All other
 * callbacks do nothing.
 */
package app.shell

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.ui.fragments.Logger2

/** Logs the app's screens (activities) as they come to the front; registered once per process. */
object ShellTracker : Application.ActivityLifecycleCallbacks {

    private var registered = false

    @JvmStatic
    fun init(activity: Activity) {
        // Later calls return here, so the application reached through the first activity carries
        // the callbacks for the whole process.
        if (registered) return
        registered = true
        activity.application.registerActivityLifecycleCallbacks(this)
        Logger2.log("ShellTracker", "started in " + activity.javaClass.simpleName)
    }

    /**
     * Only resume and pause are logged, so the log shows which activity is in front.
     */
    override fun onActivityResumed(activity: Activity) = Logger2.log("ShellTracker", "resumed " + activity.javaClass.simpleName)
    override fun onActivityPaused(activity: Activity) = Logger2.log("ShellTracker", "paused " + activity.javaClass.simpleName)
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
