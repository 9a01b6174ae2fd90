/*
 * Gives preference screens an empty root built in code, a centered loading-state view layered over
 * the preference list, and a hand-driven lifecycle owner tied to the view. The fragment's
 * callbacks push events into that owner's registry, so observers attached through lifecycleOwner
 * follow the view from onViewCreated to onDestroyView. setProgressVisible switches between the
 * list and the busy overlay while data loads.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.MultilinePreferenceCategory
import dialog.BaseDialogFragment
import app.extensions.canExecuteTransaction

open class LoadingPreferenceFragment : PreferenceFragmentCompat() {

    /**
     * The list view built by PreferenceFragmentCompat; it is set in onCreateView and hidden while
     * busy.
     */
    private var progressView: View? = null
    /**
     * The JVM getter is renamed so it does not clash with the explicit getLoadingStateView
     * function below.
     */
    @get:JvmName("loadingStateViewValue")
    protected var loadingStateView: LoadingStateView? = null
    /**
     * Replaced after each view destruction, because a registry that reached DESTROYED cannot be
     * driven back to CREATED for the next view.
     */
    private var viewLifecycleOwner: ViewLifecycleOwner = ViewLifecycleOwner()

    fun showFragment(fragment: BaseDialogFragment, tag: String?) {
        if (!canExecuteTransaction()) {
            return
        }

        // A null tag always shows the dialog; with a tag, the dialog is skipped while one with
        // that tag is still attached.
        if (tag == null || childFragmentManager.findFragmentByTag(tag) == null) {
            fragment.show(childFragmentManager, tag)
        }
    }

    fun setProgressVisible(progress: Boolean) {
        // True hides the list (INVISIBLE keeps its layout space) and marks the overlay busy; false
        // shows the list again and sets the overlay idle.
        if (progress) {
            progressView?.visibility = View.INVISIBLE

            loadingStateView?.state = LoadingStateView.State.BUSY
        } else {
            progressView?.visibility = View.VISIBLE

            loadingStateView?.state = LoadingStateView.State.IDLE
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        preferenceScreen = screen
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // super builds the preference list and must run first, since listView below exists only
        // after it.
        progressView = super.onCreateView(inflater, container, state)

        val frameLayout = FrameLayout(requireContext())
        frameLayout.id = android.R.id.content

        // Add the progress- / status-view
        frameLayout.addView(
            progressView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        loadingStateView = LoadingStateView(context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }
        frameLayout.addView(loadingStateView, params)

        // With item and layout animations off, preferences that are removed and re-added appear in
        // place without animating.
        listView.itemAnimator = null
        listView.layoutAnimation = null

        return frameLayout
    }

    override fun onDestroyView() {
        // Pause, stop and destroy reach the registry before super, while start and resume reach it
        // after super, so observers are already inactive when the view goes away.
        viewLifecycleOwner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewLifecycleOwner = ViewLifecycleOwner()
        super.onDestroyView()
    }

    override fun onPause() {
        viewLifecycleOwner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewLifecycleOwner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStart() {
        super.onStart()
        viewLifecycleOwner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        viewLifecycleOwner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ON_CREATE is sent only once the view exists, so observers added here or later start from
        // CREATED and become active at ON_START.
        viewLifecycleOwner.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    fun createCategory(
        context: Context, title: String?,
        summary: String?, hasIcon: Boolean
    ): PreferenceCategory {
        // The category is returned without being added to any screen; the caller adds it.
        val category = MultilinePreferenceCategory(context, null)
        category.title = title
        category.summary = summary
        return category
    }

    fun getLoadingStateView(): LoadingStateView? {
        return loadingStateView
    }

    val lifecycleOwner: LifecycleOwner
        get() = viewLifecycleOwner

    class ViewLifecycleOwner : LifecycleOwner {
        val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

        override val lifecycle: LifecycleRegistry
            get() = lifecycleRegistry
    }
}
