/*
 * Works as a pass-through screen: on every resume it starts the Intent stored under the "intent"
 * argument and then calls handleNavigationBack. The layout supplies a toolbar, a loading view and
 * a container whose insets are marked dirty.
 */
package app.shell

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.MapContainerFragment
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * A fragment that can load external modules.
 *
 * Modules can be loaded with an [Intent] which must be stored in the fragment's arguments
 * bundle.
 */
class ModuleContainerFragment : MapContainerFragment() {

    /**
     * Bound in onCreateView, so it must not be touched before the view exists.
     */
    private lateinit var loadingState: LoadingStateView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val holder =
                LayoutHolder.inflate(
                        R.layout.fragment_container_module,
                        inflater,
                        container
                )

        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))
        loadingState = holder.findView<LoadingStateView>(R.id.loading_state)

        markInsetsDirty(holder.findView<View>(R.id.fragment_container))

        return holder.view
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, not only the first, so every resume starts the module again.
        loadModule(activity, arguments?.getParcelable("intent"))
    }

    private fun loadModule(context: Context?, intent: Intent?) {
        // A missing intent or a missing activity leaves nothing to launch, so the fragment only
        // navigates back.
        if (intent == null || context == null) {
            handleNavigationBack()
            return
        }

        // startActivity throws ActivityNotFoundException if no activity matches the intent, and
        // then the back navigation below is skipped.
        context.startActivity(intent)
        handleNavigationBack()
    }

    companion object {

    }
}
