/*
 * Edits a facility's signpost through three spinners (pole, footing and mounting types, filled
 * from PlatformDataViewModel) and two number fields (length and diameter). The arguments bundle
 * holds the current state: newInstance seeds it from the facility's pole, and each change writes
 * back to it before the Listener is told. Because of this, a rebuilt view or a new list emission
 * preselects the latest choice.
 */
package app.edit

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.PlatformDataViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * Edits a facility's signpost: the pole, footing and mounting types (chosen from the platform
 * data) and the pole's length and diameter. Every change goes to the [Listener].
 */
class SignpostEditFragment : MapContainerFragment() {

    /**
     * The constant's name is the bundle key under which the chosen object is stored.
     */
    enum class SignpostField(val titleRes: Int) { POLE(R.string.pole_type), FOOTING(R.string.footing_type), MOUNTING(R.string.mounting_type) }

    /**
     * The name is the bundle key; 0 is stored to mean no value.
     */
    enum class PoleDimension(val titleRes: Int) { LENGTH(R.string.polelength), DIAMETER(R.string.diameter) }

    interface Listener {
        /**
         * A null data means "not specified" was picked.
         */
        fun onSignpostDataChanged(key: SignpostField, data: PlatformDataObject?)
        /**
         * A null value means the field is empty or holds no whole number.
         */
        fun onPoleDimensionChanged(key: PoleDimension, value: Int?)
    }

    /**
     * Nothing in this class assigns it; the Delegation annotation marks it for BaseFragment.
     */
    @BaseFragment.Delegation
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val viewModel = ViewModelProvider(this).get(PlatformDataViewModel::class.java)
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val toolbar = Toolbar(context).apply { title = getString(R.string.signpost) }
        root.addView(toolbar)
        setupToolbar(toolbar)
        // The enum order sets the on-screen order, and each spinner observes its own list.
        SignpostField.values().forEach { field ->
            val options = when (field) {
                SignpostField.POLE -> viewModel.poles()
                SignpostField.FOOTING -> viewModel.footings()
                SignpostField.MOUNTING -> viewModel.mountings()
            }
            root.addView(TextView(context).apply { setText(field.titleRes) })
            root.addView(Spinner(context).also { bindChoices(it, field, options) })
        }
        PoleDimension.values().forEach { dimension ->
            root.addView(TextView(context).apply { setText(dimension.titleRes) })
            root.addView(EditText(context).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                // A stored 0 or a missing key leaves the field empty. The text is set before the
                // watcher is added, so the initial fill is not reported.
                arguments?.getInt(dimension.name, 0)?.takeIf { it > 0 }?.let { setText(it.toString()) }
                doAfterTextChanged {
                    // An empty field or text that does not parse gives null, which is stored as 0.
                    val value = it?.toString()?.toIntOrNull()
                    arguments?.putInt(dimension.name, value ?: 0)
                    listener?.onPoleDimensionChanged(dimension, value)
                }
            })
        }
        markInsetsDirty(root)
        return root
    }

    /** Fills [spinner] with "not specified" and the loaded [options], preselects the current one and reports picks. */
    private fun bindChoices(spinner: Spinner, field: SignpostField, options: LiveData<List<PlatformDataObject>>) {
        // Each emission rebuilds the adapter and the selection listener, since positions depend on
        // the new list.
        options.observe(viewLifecycleOwner) { list ->
            val items = listOf<PlatformDataObject?>(null) + list.orEmpty()
            spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_dropdown_item,
                items.map { it?.title ?: getString(R.string.notSpecified) })
            val current = arguments?.let { BundleUtils.getPlatformDataObject(it, field.name) }?.id
            // No matching id gives -1, which falls back to 0, "not specified". A null current id
            // matches the leading null entry directly.
            spinner.setSelection(items.indexOfFirst { it?.id == current }.coerceAtLeast(0), false)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The spinner also calls back for the programmatic preselection. Comparing
                    // against the stored id keeps that call unreported, and only a real change
                    // goes out.
                    if (items[position]?.id != arguments?.let { BundleUtils.getPlatformDataObject(it, field.name) }?.id) {
                        // A pick is stored, or the key is removed for "not specified", so the next
                        // comparison and any rebuild use it.
                        arguments?.let { args -> items[position]?.let { BundleUtils.put(args, field.name, it) } ?: args.remove(field.name) }
                        listener?.onSignpostDataChanged(field, items[position])
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(facility: Facility): SignpostEditFragment = SignpostEditFragment().apply {
            val pole = facility.signpostInfo?.pole
            arguments = Bundle().also { args ->
                pole?.poleType?.let { BundleUtils.put(args, SignpostField.POLE.name, it) }
                pole?.footingType?.let { BundleUtils.put(args, SignpostField.FOOTING.name, it) }
                pole?.mountingType?.let { BundleUtils.put(args, SignpostField.MOUNTING.name, it) }
                args.putInt(PoleDimension.LENGTH.name, pole?.length ?: 0)
                args.putInt(PoleDimension.DIAMETER.name, pole?.diameter ?: 0)
            }
        }
    }
}
