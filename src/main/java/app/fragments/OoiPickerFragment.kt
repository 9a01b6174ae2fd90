/*
 * Shows a type-picker dialog embedded as a child fragment and turns the user's choice into a
 * search. onCreateView places the picker in the container, the picker reports back through
 * onOoiTypesSelected, and that opens search for the first chosen type. A ready notification from
 * any child fragment triggers back navigation.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.LayoutHolder
import app.extensions.canExecuteTransaction
import app.menu.Navigator
import app.pickers.OoiTypePickerDialog
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment
import kotlin.jvm.JvmStatic


open class OoiPickerFragment : MapContainerFragment(), OoiTypePickerDialog.OnOoiTypesPickedListener {

    override fun onOoiTypesSelected(fragment: OoiTypePickerDialog?, selectedOoiTypes: List<OoiType>?) {
        // Only the first picked type counts; a null or empty list, or a type for which no search
        // type comes back, leaves the screen unchanged.
        val searchType = selectedOoiTypes?.firstOrNull()?.let { SearchType.from(it) }
        if (searchType != null) {
            Navigator.navigateToSearch(this, searchType)
        }
    }

    override fun onFragmentReady(fragment: BaseFragment) {
        handleNavigationBack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_container_module_without_toolbar, inflater, container)

        // The tag lookup keeps a picker restored after recreation from being joined by a second
        // one, and the transaction runs only when canExecuteTransaction allows it.
        if (childFragmentManager.findFragmentByTag(PICKER_FRAGMENT_TAG) == null) {
            if (this.canExecuteTransaction()) {
                val pickerFragment = OoiTypePickerDialog.newInstance(emptySet(), false, true, emptySet())
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, pickerFragment, PICKER_FRAGMENT_TAG)
                    .commit()
            }
        }

        markInsetsDirty(layout.view)
        return layout.view
    }

    companion object {

        private const val PICKER_FRAGMENT_TAG = "ooi_picker_module_fragment"

        @JvmStatic
        fun createInstance(title: String? = null): OoiPickerFragment {
            // With a null title the bundle stays empty.
            val arguments = Bundle().apply {
                title?.let {
                    putString("module_title", it)
                }
            }

            return OoiPickerFragment().apply { this@apply.arguments = arguments }
        }
    }
}
