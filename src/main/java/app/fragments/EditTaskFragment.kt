/*
 * Edits a single task or inspection. A factory packs the id, title, related objects and starting
 * values into the arguments, and onCreate reads them back. onCreateView wires each control to
 * viewModel.edit, and bindData writes the current Task back into those controls. The date pickers,
 * user selector and geo picker report through listener callbacks, and each turns its result into
 * one builder change. A new task with no related objects is sent to the point picker once, guarded
 * by forwardToGeometryPicker, which survives recreation through the saved state; stopped, set on
 * save or close, keeps back navigation from reopening the picker.
 */
package app.fragments

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.duration.DateTimeText
import app.live.OoiEditLiveData
import app.almerix.UserSelectionFragment
import app.ui.fragments.EditableListener
import app.ui.fragments.TextViewHelper
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.TaskEditViewModel
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.BaseFragment
import dialog.DatePickerFragment
import androidx.appcompat.content.res.AppCompatResources
import app.extensions.canExecuteTransaction
import app.extensions.isInspection
import app.extensions.textsBuilder as toTextsBuilder
import java.util.concurrent.TimeUnit

class EditTaskFragment : OoiEditFragment<Task, Task.Builder>(), DatePickerFragment.DateChangeListener,
    UserSelectionFragment.SelectionListener, GeoPickerFragment.GeoPickerListener,
    BaseFragment.FragmentCallback {

    /**
     * Set in onCreate. It turns picked millis into ISO timestamps and formats stored timestamps
     * for the button subtexts.
     */
    private lateinit var dateFormatter: DateFormatter

    /**
     * Holds the first related object from the arguments, and only when that object reports
     * isValid; otherwise it stays null.
     */
    private var relatedOoi: RelatedOoi? = null

    /**
     * These views stay null until onCreateView runs. The inspection date button is bound only for
     * inspections; the done switch, assignees and due date buttons only for normal tasks. That is
     * why bindData reaches each one through a safe call.
     */
    private var longTextEdit: EditText? = null
    private var inspectionDateButton: SelectionButton? = null
    private var assigneesButton: SelectionButton? = null
    private var dueDateButton: SelectionButton? = null

    private var doneSwitch: MaterialSwitch? = null

    // user has selected no point
    private var pointCleared = false

    // stop transactions (e.g. opening the geo picker) if user wants to get back
    private var stopped = false

    override val customLayoutId: Int = R.layout.layout_edit_task
    /**
     * A ViewModelProvider scoped to this fragment, so the same TaskEditViewModel instance is
     * returned while this fragment's scope lives.
     */
    override fun createViewModel(): AsyncDataViewModel<Task, Task.Builder> =
        ViewModelProvider(this).get(TaskEditViewModel::class.java)
    override val isDeleteButtonVisible get() = false
    /**
     * Inspections keep a fixed title. A missing arguments bundle or flag counts as a normal task,
     * so the title is then editable.
     */
    override val isTitleEditable: Boolean get() = !(arguments?.getBoolean("is_inspection") ?: false)

    override val hasMapBox: Boolean get() = false

    override val shouldTrackRecentlyViewed get() = false

    companion object {
        /**
         * Create an EditTaskFragment for the given [TaskSnippet]
         */
        @JvmStatic
        fun forSnippet(task: TaskSnippet): EditTaskFragment {
            // Forwards the snippet's id, its inspection check and its content list as the related
            // objects.
            return create(task.id, task.isInspection(), task.forContentList)
        }

        /**
         * Create an EditTaskFragment with a single related OOI
         */
        @JvmStatic
        fun forRelatedOoi(ooiId: String?, isInspection: Boolean, relatedOoi: RelatedOoi): EditTaskFragment {
            // Wraps the single related object in a list, so forward_to_geometry_picker is false
            // even when ooiId is null.
            return create(ooiId, isInspection, listOf(relatedOoi))
        }

        /**
         * Create an EditTaskFragment; a new task without related OOIs forwards to the geometry picker
         */
        @JvmStatic
        fun create(
            ooiId: String? = null,
            isInspection: Boolean = false,
            relatedOois: List<RelatedOoi>? = emptyList(),
        ): EditTaskFragment {
            return EditTaskFragment().apply {
                arguments = Bundle().apply {
                    // A non-null id means an existing task and gets an edit title; a null id means
                    // a new task and gets a new title.
                    if (ooiId != null) {
                        putString("ooi_id", ooiId)
                        putInt(
                            "module_title_id",
                            if (isInspection) R.string.edit_inspection else R.string.edit_task
                        )
                    } else {
                        putInt(
                            "module_title_id",
                            if (isInspection) R.string.new_inspection else R.string.new_task
                        )
                    }
                    // Only a new task with no related objects forwards. create() with all defaults
                    // gives true, while forRelatedOoi(null, false, r) gives false because its list
                    // holds one entry.
                    putBoolean("forward_to_geometry_picker", ooiId == null && relatedOois.isNullOrEmpty())
                    BundleUtils.putRelatedOois(this, "relatedOois", relatedOois)
                    putBoolean("is_inspection", isInspection)
                    // Starting values for a fresh task. Inspections get the current timestamp as
                    // their date of inspection and start with is_open false; normal tasks start
                    // open. The related objects are stored here again, separately from the
                    // top-level copy that onCreate reads.
                    putBundle("initial_args", Bundle().apply {
                        if (isInspection) {
                            putString("dateOfInspection", TimestampUtils.iso8601Timestamp())
                        }
                        BundleUtils.putRelatedOois(this, "relatedOois", relatedOois)
                        putBoolean("is_open", !isInspection)
                    })
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built here because requireContext needs the fragment to be attached.
        dateFormatter = FormatterFactory.create(requireContext()).createDateFormatter()

        val args = arguments
        val relatedOois = args?.let { BundleUtils.getRelatedOois(it, "relatedOois") }
        // Only the first entry is considered. An empty list, missing arguments or an invalid first
        // entry leaves relatedOoi null.
        if (relatedOois?.firstOrNull()?.isValid == true) {
            relatedOoi = relatedOois.first()
        }

        // Saved state takes precedence over the arguments; with neither present it defaults to
        // true.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker")
            ?: arguments?.getBoolean("forward_to_geometry_picker")
            ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class builds the root view; if it returns null there is nothing to wire, so
        // null is passed on.
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(rootView)

        // refreshToolbarState later calls updateNavigationIcon, which may replace this close icon.
        toolbar?.navigationIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_material_24dp)

        // hide right toolbar button
        rightButton?.visibility = View.GONE

        longTextEdit = layoutHolder.findEditText(R.id.edit_text_task)
        registerTextWatcher(longTextEdit, object : EditableListener() {
            override fun onEditableChanged(editable: Editable) {
                // Every text change writes the same string twice: as the long text, built from the
                // current texts via textsBuilder, and as the teaser text.
                viewModel.edit { currentData -> val builder = this;
                    builder.texts(currentData.texts.toTextsBuilder().longText(editable.toString()).build())
                    builder.teaserText(editable.toString())
                }
            }
        })

        // The same flag as isTitleEditable. It chooses which details layout is visible and which
        // controls are bound; the other group's fields stay null.
        val isInspection = arguments?.getBoolean("is_inspection") ?: false
        if (isInspection) {
            // Initialize the layout for inspections
            layoutHolder.findView<View>(R.id.layout_inspection_details)?.visibility = View.VISIBLE
            layoutHolder.findView<View>(R.id.layout_task_details)?.visibility = View.GONE
            inspectionDateButton = layoutHolder.findView<SelectionButton>(R.id.btn_date_of_inspection)?.apply {
                setStartImage(R.drawable.ic_date_range_24dp)
            }
            inspectionDateButton?.run {
                setOnClickListener {
                    // The picker starts at today and allows dates from one year back up to today.
                    // The dialog tag routes the result in onDateChanged.
                    showDialog(
                        DatePickerFragment.newInstanceWithRange(
                            System.currentTimeMillis(),
                            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                            System.currentTimeMillis()
                        ), "date_picker_date_of_inspection"
                    )
                }
            }

        } else {
            // Initialize the layout for "normal" tasks
            layoutHolder.findView<View>(R.id.layout_task_details)?.visibility = View.VISIBLE
            layoutHolder.findView<View>(R.id.layout_inspection_details)?.visibility = View.GONE
            doneSwitch = layoutHolder.findView(R.id.switch_task_done)

            // A checked switch means done, so isOpen is set to the inverse. bindData applies the
            // same inversion when it reads the task back.
            registerCompoundButtonListener(doneSwitch) { _, isChecked ->
                viewModel.edit { _ -> val builder = this; builder.isOpen(!isChecked) }
            }

            assigneesButton = layoutHolder.findView<SelectionButton>(R.id.btn_assignees)?.apply {
                setStartImage(R.drawable.ic_user_24dp)
            }

            assigneesButton?.setOnClickListener {
                // Ignores the click when canExecuteTransaction reports that a fragment transaction
                // cannot run now.
                if (!canExecuteTransaction()) {
                    return@setOnClickListener
                }
                hideKeyboard()
                // Multi-select with the current assignees preselected by id. Entries without an id
                // are dropped, and with no loaded task the preselection is an empty set.
                val fragment = UserSelectionFragment.createBuilder()
                    .setTitle(resources.getString(R.string.assigned_persons))
                    .setShowAssumeButton(true)
                    .setSingleSelect(false)
                    .setPreselectedItems(viewModel.liveData().value?.assignees
                        ?.mapNotNull { it.id }
                        ?.toSet().orEmpty()
                    )
                    .build()

                // Opens the selector in this fragment's own sub-module container and adds it to
                // the child back stack, so back returns here. The chosen users come back through
                // onResponsiblesChanged.
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
                    .commit()
            }

            dueDateButton = layoutHolder.findView<SelectionButton>(R.id.btn_due_date)?.apply {
                setStartImage(R.drawable.ic_date_range_24dp)
            }
            dueDateButton?.setOnClickListener {
                // Due dates start at today and range from today up to one year ahead.
                showDialog(
                    DatePickerFragment.newInstanceWithRange(
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365),
                    ), "date_picker_due_date"
                )
            }
        }

        return layoutHolder.view
    }

    /**
     * Replaces the whole assignee list with the selection; an empty selection clears all
     * assignees.
     */
    override fun onResponsiblesChanged(responsibles: List<UserSnippet>) {
        viewModel.edit { _ -> val builder = this;
            builder.assignees(responsibles)
        }
    }

    override fun onDateChanged(fragment: DatePickerFragment, newDate: Long) {
        // The dialog tag set in onCreateView picks the field, and a picker with any other tag
        // changes nothing. Picked millis become ISO timestamps through dateFormatter.
        when (fragment.tag) {
            "date_picker_due_date" -> viewModel.edit { _ -> val builder = this;
                builder.dueAt(dateFormatter.dateFromMillis(newDate).isoTimestamp())
            }

            "date_picker_date_of_inspection" -> viewModel.edit { _ -> val builder = this;
                builder.dateOfInspection(dateFormatter.dateFromMillis(newDate).isoTimestamp())
            }
        }
    }

    override fun onFragmentReady(fragment: BaseFragment) {
        // Acts only for the geo picker, and only when the task has no point or the user has just
        // cleared it.
        if (fragment is GeoPickerFragment) {
            val task = viewModel.liveData().value
            if (task?.point == null || pointCleared) {
                // no point picked: use the back stack entry below this fragment
                for (i in parentFragmentManager.backStackEntryCount - 1 downTo 0) {
                    if (parentFragmentManager.getBackStackEntryAt(i).name == this::class.java.name) {
                        if (i > 0) {
                            delegate.popBackStackTo(parentFragmentManager.getBackStackEntryAt(i - 1).name)
                        }
                        break
                    }
                }
            }
        }
        // The base handling runs in every case, after any back stack change.
        super.onFragmentReady(fragment)
    }

    override fun onPointPicked(fragment: GeoPickerFragment, geoJson: GeoJson?) {
        // A null result means the user cleared the point; the flag is read in onFragmentReady and
        // the task's point is removed.
        if (geoJson == null) {
            pointCleared = true
            viewModel.edit { _ -> val builder = this; builder.point(null) }
            return
        }
        // A real pick resets the flag, so a later ready callback pops only when the point is
        // missing.
        pointCleared = false
        viewModel.edit { _ -> val builder = this; builder.point(geoJson.point) }
    }

    override fun onSavedAndClosed() {
        // Marks the fragment finished before the base class closes it, so a later back event takes
        // the base path instead of reopening the geo picker.
        stopped = true
        super.onSavedAndClosed()
    }

    override fun closeWithoutSaving() {
        // Same reason as in onSavedAndClosed.
        stopped = true
        super.closeWithoutSaving()
    }

    override fun bindData(data: Task?) {
        if (data == null) {
            return
        }

        // Decided before any view is updated. The picker opens only when the task has no point,
        // the view model has no unsaved changes and the one-time flag is still set.
        var updateGeoPicker = data.point == null && !viewModel.hasChanges()
                && forwardToGeometryPicker

        inspectionDateButton?.run {
            // A missing date sets the subtext to null; a present one is parsed and formatted with
            // the same flags as the due date.
            subText = data.dateOfInspection?.run {
                // DateUtils flags: numeric date with year
                dateFormatter.parseDate(this).formatWithFlags(131092)
            }
        }

        assigneesButton?.run {
            // Titles are joined with the default ", " separator; a null list sets the subtext to
            // null.
            subText = data.assignees?.joinToString { it.title }
        }

        dueDateButton?.run {
            subText = data.dueAt?.run {
                dateFormatter.parseDate(this).formatWithFlags(131092)
            }
        }

        doneSwitch?.run {
            // The switch shows done, the inverse of isOpen, matching the listener registered in
            // onCreateView.
            isChecked = !(data.isOpen)
        }

        TextViewHelper.setTextIfUnfocused(longTextEdit, data.texts?.long)

        if (updateGeoPicker) {
            // Cleared before opening the picker, so later bindings and a recreated fragment
            // (through onSaveInstanceState) do not open it again.
            forwardToGeometryPicker = false
            onEditGeometry()
        }
    }

    override fun refreshToolbarState() {
        super.refreshToolbarState()
        // Reapplies the navigation icon after the base class has refreshed the toolbar.
        updateNavigationIcon()
    }

    override fun onEditGeometry() {
        // Without loaded data there is nothing to seed the picker with, so nothing opens.
        val data = viewModel.liveData().value ?: return

        // Requests a single point with no routing, starting from the task's current point. The
        // target fragment lets the picker find this fragment as the listener for onPointPicked.
        GeoPickerFragment.newInstance(
            type = GeoPickerFragment.GeometryType.POINT,
            initialInput = data.point,
            allowMultiple = false,
            allowRouting = false,
        ).also { fragment ->
            fragment.setTargetFragment(this@EditTaskFragment, 0)
        }.also {
            delegate.openFragmentWithTransitions(it, null)
        }
    }

    override fun handleNavigationBack() {
        // A live data without an OOI id means the task is still being added.
        val isAdding = (viewModel.liveData() as OoiEditLiveData<*>).ooiId == null
        // While adding, back reopens the geo picker instead of leaving, until save or close sets
        // stopped. Editing an existing task, or having no data loaded, uses the base handling.
        if (isAdding && viewModel.liveData().value != null && !stopped) {
            // show the geometry picker for new tasks
            onEditGeometry()
        } else {
            super.handleNavigationBack()
        }
    }

    /**
     * Starts true, but onCreate overwrites it from the saved state or the arguments before any
     * binding reads it.
     */
    private var forwardToGeometryPicker = true

    override fun onSaveInstanceState(outState: Bundle) {
        // Persists the one-time flag so a recreated fragment does not forward to the picker a
        // second time.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }
}
