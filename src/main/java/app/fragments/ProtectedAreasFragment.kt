/*
 * Shows the protected areas linked to one snippet inside a map-container screen. The Factory puts
 * the snippet and a title resource id into the arguments bundle, and onCreate reads the snippet
 * back and obtains the view model. onCreateView inflates the layout, sets up the toolbar and adds
 * a ProtectedAreasView to the content column. onActivityCreated then observes the view model's
 * protected areas for the snippet and feeds each result into that view, whose taps open the chosen
 * snippet. This relies on the lifecycle order: the snippet and view model from onCreate and the
 * view from onCreateView must exist before onActivityCreated subscribes.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.menu.Navigator
import app.avalanche.ui.ProtectedAreasView
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.MapContainerFragment
import app.viewmodel.ConnectedAccountsViewModel

internal class ProtectedAreasFragment : MapContainerFragment() {

    /**
     * Set in onCreate from the arguments and null only before that.
     */
    private var snippet: OoiSnippet? = null
    /**
     * Kept so the observer registered in onActivityCreated can push each new list into the view
     * created in onCreateView.
     */
    private var protectedAreasView: ProtectedAreasView? = null
    private var connectedAccountsViewModel: ConnectedAccountsViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key must match the one the Factory writes, so a fragment built without create()
        // fails here at creation instead of showing an empty screen.
        val ooiSnippet = BundleUtils.getOoiSnippet(arguments, "ooi_snippet")
            ?: throw IllegalArgumentException("Must not be started without snippet argument")
        snippet = ooiSnippet

        // Scoped to this fragment, so the view model and its data outlive configuration changes of
        // the fragment.
        connectedAccountsViewModel = ViewModelProvider(this)[ConnectedAccountsViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_ooidetailed_protected_areas_module, inflater, container)

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        val content = layoutHolder.findView<LinearLayout>(R.id.content)

        // WRAP_CONTENT height lets the view grow with its rows inside the content column.
        ProtectedAreasView(requireContext()).also {
            this.protectedAreasView = it
            content.addView(
                it,
                LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

        markInsetsDirty(content)

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission replaces the snippets shown in the view, and a tap that yields a null
        // snippet is ignored.
        snippet?.let { poi ->
            connectedAccountsViewModel?.getProtectedAreas(poi)?.observe(lifecycleOwner) { protectedAreas ->
                protectedAreasView?.setSnippets(protectedAreas, groupStyle = true) { _, snippet ->
                    if (snippet != null) {
                        Navigator.openSnippet(this, snippet)
                    }
                }
            }
        }
    }

    companion object Factory {
        @JvmStatic
        fun create(ooiSnippet: OoiSnippet, @StringRes titleId: Int): ProtectedAreasFragment {
            val args = Bundle()
            BundleUtils.put(args, "ooi_snippet", ooiSnippet)
            args.putInt("module_title_id", titleId)

            val fragment = ProtectedAreasFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
