package app.review

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.zendelix.showcase.framework.BaseFragment
import dialog.BaseDialogFragment
import app.extensions.canExecuteTransaction

/**
 * Shows the [ReviewDialogFragment], which requests an in-app review.
 *
 * See [showForFragment] to show it from a [BaseFragment].
 */
object ReviewDialogHelper {

    /**
     * Does nothing.
     *
     * @param context a Fragment's Context or an Activity
     */
    @JvmStatic
    fun checkContext(context: Context) {
        // Noop
    }

    /**
     * @param activity the current activity, (or null, or invalid state)
     * @param tag The tag of the Dialog, or null.
     */
    @JvmStatic
    fun showWithTag(activity: FragmentActivity?, tag: String? = null) {
        // A null activity is ignored, so callers may pass a possibly detached activity without
        // checking it first.
        if (activity == null) return

        // Don't show if Activity is in invalid state.
        if (!activity.canExecuteTransaction()) return

        val dialog = createDialog()
        // The dialog is added through the activity's fragment manager, so it is tied to the
        // activity rather than to any fragment.
        dialog.show(activity.supportFragmentManager, tag)
    }

    /**
     * Shows the dialog through the given [BaseFragment].
     */
    @JvmStatic
    fun showForFragment(fragment: BaseFragment?, tag: String?) {
        if (fragment == null) return

        // Don't show if Fragment is in invalid state.
        if (!fragment.canExecuteTransaction()) return

        val dialog = createDialog()
        // Showing goes through the fragment's own showDialog instead of an activity, so the
        // fragment decides where the dialog is attached.
        fragment.showDialog(dialog, tag)
    }

    @JvmStatic
    fun show(activity: FragmentActivity?) = showWithTag(activity)

    // -- Helpers --

    fun createDialog(): BaseDialogFragment {
        return ReviewDialogFragment.create()
    }
}
