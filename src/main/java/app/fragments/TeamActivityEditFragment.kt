/*
 * Lets the user plan a team activity around a tour and save it. The tour id comes from the
 * arguments, which newInstance fills. Two view models are used: a fragment-scoped loader holds the
 * TeamActivity builder that every control edits through viewModel.edit, and an activity-scoped
 * TeamActivityViewModel carries the related tour, the chosen duration and the chosen start time
 * between screens. onCreate must run before onCreateView, because the views read the shared view
 * model. onActivityCreated then attaches observers, which write into those views. Saving commits
 * pending text, checks date and time, copies the title and closes with CLOSE_SAVED.
 */
package app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import app.categorypicker.CategoryPickerFragment
import dialog.AlertDialogFragment
import dialog.DatePickerFragment
import dialog.TimePickerFragment
import app.duration.ResourceTextBuilder
import app.extensions.canExecuteTransaction
import app.extensions.observeOnce
import app.extensions.toRelatedOoi
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.live.CategoryFilterType
import app.teamactivity.TeamActivityDurationFragment
import app.ui.fragments.EditableListener
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import app.viewmodel.AsyncDataViewModel
import app.viewmodel.TeamActivityLoader
import app.viewmodel.TeamActivityViewModel
import pelvanix.ui.ConfirmationDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.zendelix.framework.views.SelectionButton
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.TeamActivityDuration
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.framework.views.LoadingStateView
import java.util.Calendar
import java.util.concurrent.TimeUnit
import androidx.appcompat.content.res.AppCompatResources

class TeamActivityEditFragment : OoiEditFragment<TeamActivity, TeamActivity.Builder>(),
    DatePickerFragment.DateChangeListener,
    TimePickerFragment.TimeSetListener,
    CategoryPickerFragment.SelectionCallback {

    /**
     * Set only when loadTourContent creates the gallery; it stays null when the child fragment was
     * restored by the fragment manager.
     */
    private var tourContentFragment: SnippetGalleryFragment? = null

    private var titleEdit2: EditText? = null
    private var whoCanJoinGroup: RadioGroup? = null

    private var durationButton: SelectionButton? = null
    private var dateView: TextView? = null
    private var timeView: TextView? = null

    private var meetingPointEdit: EditText? = null

    private var participantsButton: SelectionButton? = null
    private var activityButton: SelectionButton? = null
    private var difficultyGroup: RadioGroup? = null

    private var contactSwitch: MaterialSwitch? = null

    /**
     * Scoped to the activity, so its values outlive this fragment and are visible to the screens
     * it opens.
     */
    private lateinit var sharedTeamActivityCreationViewModel: TeamActivityViewModel
    private lateinit var tourId: String

    /**
     * Epoch millis of the day picked in the date dialog; null until a date is picked in this
     * instance.
     */
    private var selectedDate: Long? = null
    /**
     * Epoch millis of the combined start date and time. It is set from onTimeSelected or from the
     * view model's selectedTime, and validateDateTime compares it with the current clock.
     */
    private var selectedTime: Long = 0L

    private lateinit var dateFormatter: DateFormatter
    /**
     * Flags passed to formatWithFlags when building the date and time labels in onDateChanged.
     */
    private val dateTimeStyle: Int = 20
    private val timeStyle = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both a missing argument bundle and a missing related_tour_id fail fast, since the tour
        // id drives all loading below.
        val arguments = arguments ?: throw IllegalArgumentException("Must not be started without id argument")
        val tourId = arguments.getString("related_tour_id") ?: throw IllegalArgumentException("Must not be started without id argument")
        this.tourId = tourId

        sharedTeamActivityCreationViewModel = ViewModelProvider(requireActivity()).get(TeamActivityViewModel::class.java)
        // Only on a fresh start is the shared start time cleared, so a time left in the
        // activity-scoped view model by an earlier screen is not shown. After recreation the kept
        // time is shown again.
        if (savedInstanceState == null) {
            sharedTeamActivityCreationViewModel.selectTime(null)
        }

        dateFormatter = FormatterFactory.create(requireContext()).createDateFormatter()

        if (savedInstanceState == null) {
            Analytics2.trackFeature(Analytics2.Feature2.JOINT_TRIPS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The superclass inflates the layout; if it returns null, no views are bound and the
        // fields stay null.
        val customLayout = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val ui = LayoutHolder(customLayout).apply {
            findView<Toolbar>(R.id.toolbar).let { toolbar ->
                setupToolbar(toolbar)
                toolbar.setNavigationIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close_material_24dp))
                // The right toolbar button is hidden; the left one is used as the save button
                // below.
                rightButton?.let {
                    it.visibility = View.GONE
                }
            }

            titleEdit2 = findView(R.id.ooi_title)
            whoCanJoinGroup = findView(R.id.who_can_join_radio_group)
            // Public is preselected before the listener is attached
            (findView<View>(R.id.radio_button_public) as RadioButton).isChecked = true
            whoCanJoinGroup?.setOnCheckedChangeListener { radioGroup: RadioGroup, checkedId: Int -> onVisibilityChanged(radioGroup, checkedId) }

            durationButton = findView(R.id.duration)
            // Shows the duration already held by the shared view model, so the label is correct
            // after recreation.
            val durationText = sharedTeamActivityCreationViewModel.selectedDuration.value?.first
            durationButton?.setSubText(durationText)
            // The duration is read at each click, so the duration screen opens with the value
            // current then, including one set later by onDurationResult.
            val onDurationClick = View.OnClickListener { onDurationClicked(sharedTeamActivityCreationViewModel.selectedDuration.value?.first, it) }
            durationButton?.setEndIcon(R.drawable.ic_arrowhead_right_c7_16dp, onDurationClick, R.color.oa_gray_57)
            durationButton?.setOnClickListener(onDurationClick)

            dateView = findView(R.id.date)
            dateView?.setOnClickListener(::onDateClicked)
            timeView = findView(R.id.time)
            timeView?.setOnClickListener(::onTimeClicked)

            meetingPointEdit = findView(R.id.meeting_point)

            // Each text change builds a fresh Texts holding only placeOfStartActivity and sets it
            // on the builder.
            registerTextWatcher(meetingPointEdit, object : EditableListener() {
                override fun onTextEdited(editable: Editable) {
                    viewModel.edit { texts(Texts.builder().placeOfStartActivity(editable.toString()).build()) }
                }
            })

            participantsButton = findView(R.id.participants)
            val onParticipantsClick = View.OnClickListener { view -> onParticipantsClicked(view) }
            participantsButton?.setEndIcon(R.drawable.ic_arrowhead_right_c7_16dp, onParticipantsClick, R.color.oa_gray_57)
            participantsButton?.setOnClickListener(onParticipantsClick)

            activityButton = findView(R.id.activity)
            val onActivityClick = View.OnClickListener { view -> onActivityClicked(view) }
            activityButton?.setEndIcon(R.drawable.ic_arrowhead_right_c7_16dp, onActivityClick, R.color.oa_gray_57)
            activityButton?.setOnClickListener(onActivityClick)

            difficultyGroup = findView(R.id.difficulty_radio_group)
            difficultyGroup?.setOnCheckedChangeListener { radioGroup: RadioGroup, checkedId: Int -> onDifficultyChanged(radioGroup, checkedId) }

            contactSwitch = findView<MaterialSwitch>(R.id.switch_contact)?.apply {
                setOnCheckedChangeListener { compoundButton, isChecked -> onContactToggled(compoundButton, isChecked) }
            }

            leftButton?.setOnClickListener { view -> onSaveClicked(view) }

            markInsetsDirty(view)
        }

        return ui.view
    }

    /**
     * Registers the participant result listener and the observers only now that the views exist,
     * because each callback writes into them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        parentFragmentManager.setFragmentResultListener("user_picker_fragment_selected_user_ids", lifecycleOwner, ::onParticipantsSelected)

        sharedTeamActivityCreationViewModel.selectedDuration.observe(lifecycleOwner) { onDurationResult(it) }

        loadTourContent(tourId)

        sharedTeamActivityCreationViewModel.getRelatedTour(tourId).observe(lifecycleOwner) { onOoiLoaded(it) }
        sharedTeamActivityCreationViewModel.getTour(tourId).observeOnce(lifecycleOwner, ::onTourLoaded)
        // Every emitted start time, including one kept across recreation, is routed to
        // onDateChanged(Long?), which updates labels, selectedTime and the builder.
        sharedTeamActivityCreationViewModel.selectedTime.observe(lifecycleOwner) { onDateChanged(it) }
    }

    private fun onDurationClicked(selectedDuration: String?, view: View) {
        delegate.openFragmentWithTransitions(TeamActivityDurationFragment.newInstance(selectedDuration), null)
    }

    // region Edit

    private fun saveTeamActivity() {
        commitTextWatchers()

        if (validateDateTime()) {
            viewModel.edit { updateTitleFromInput(this) }
            viewModel.close(AsyncDataViewModel.CloseAction.CLOSE_SAVED)
        }
    }

    /**
     * Returns true only when both labels are filled and the start lies in the future. Otherwise it
     * shows one dialog with the shared error message. For example, if the date and time labels
     * show a moment five minutes ago, selectedTime is below currentTimeMillis and false is
     * returned.
     */
    fun validateDateTime(): Boolean {
        val errorMessage: String? = when {
            dateView?.text.isNullOrEmpty() -> {
                getString(R.string.joint_trips_date_time_error_message)
            }
            timeView?.text.isNullOrEmpty() -> {
                getString(R.string.joint_trips_date_time_error_message)
            }
            // selectedTime stays 0 until a time is picked or a kept start time is shown from
            // the view model.
            selectedTime <= System.currentTimeMillis() -> {
                getString(R.string.joint_trips_date_time_error_message)
            }
            else -> null
        }

        return (errorMessage == null).also {
            if (!it) {
                val dialog = AlertDialogFragment.builder()
                    .message(errorMessage)
                    .cancelable(true)
                    .positiveButton(getString(R.string.ok))
                    .build()
                showDialog(dialog, null)
            }
        }
    }

    /**
     * Handles dialogs tagged DISCARD_DIALOG_TAG: negative closes without saving, positive runs the
     * same save path as the save button. Any other tag goes to the superclass.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            DISCARD_DIALOG_TAG -> {
                fragment.dismiss()

                when (which) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        closeWithoutSaving()
                    }
                    DialogInterface.BUTTON_POSITIVE -> {
                        saveTeamActivity()
                    }
                }
            }
            else -> {
                super.onButtonClick(fragment, which)
            }
        }
    }

    /**
     * First step of picking a start: the day is stored and the time dialog follows at once.
     */
    override fun onDateChanged(fragment: DatePickerFragment, newDate: Long) {
        selectedDate = newDate
        showTimePicker()
    }

    /**
     * Second step: hour and minute replace those of selectedDate, while seconds and milliseconds
     * carry over from it. For example, a picked day plus 14 and 30 gives that day at 14:30 local
     * time. The result goes to the shared view model, whose observer then calls
     * onDateChanged(Long?).
     */
    override fun onTimeSelected(fragment: TimePickerFragment, hourOfDay: Int, minute: Int) {
        // Combines the picked date with the picked time of day
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = selectedDate ?: 0L
        calendar[Calendar.HOUR_OF_DAY] = hourOfDay
        calendar[Calendar.MINUTE] = minute

        selectedTime = calendar.timeInMillis

        sharedTeamActivityCreationViewModel.selectTime(calendar.timeInMillis)
    }

    /**
     * The time dialog opens at the current clock time and uses the device's 24-hour setting.
     */
    fun showTimePicker() {
        val calendar = Calendar.getInstance()
        val dialog = TimePickerFragment.newInstance(
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE],
            DateFormat.is24HourFormat(requireContext())
        )

        showDialog(dialog, TimePickerFragment::class.java.name)
    }

    /**
     * A null id does nothing. The gallery is added only when the container is empty, so a restored
     * child fragment is kept rather than replaced. commitNow attaches it synchronously.
     */
    fun loadTourContent(tourId: String?) {
        if (tourId == null) return

        if (childFragmentManager.findFragmentById(R.id.tour_content_container) == null) {
            tourContentFragment = SnippetGalleryFragment.newBuilder()
                .setAutoHideIfEmpty(true)
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setMode(2)
                        .setBackgroundColor(R.color.oa_white)
                        .setOrientation(1)
                        .clearActionMenus()
                        .setItemsClickability(true, false)
                        .setSwipeToRefresh(false)
                        .setEnableAds(false)
                        .setIds(listOf(tourId))
                )
                .build()

            tourContentFragment?.let {
                childFragmentManager.beginTransaction()
                    .replace(R.id.tour_content_container, it)
                    .commitNow()
            }
        }
    }

    private fun onContactToggled(compoundButton: CompoundButton, checked: Boolean) {
        viewModel.edit { teamActivity ->
            updateShareContact(
                checked,
                this,
                teamActivity
            )
        }
    }

    /**
     * Dates from today up to 365 days ahead (31,536,000,000 ms) can be chosen, and the dialog
     * starts at today.
     */
    private fun onDateClicked(view: View?) {
        showDialog(
            DatePickerFragment.newInstanceWithRange(
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)
            ),
            DatePickerFragment::class.java.name
        )
    }

    private fun onTimeClicked(view: View?) {
        showTimePicker()
    }

    /**
     * Passes the ids of the participants already on the loaded data, or an empty list before data
     * is loaded. The selected ids come back through the user_picker_fragment_selected_user_ids
     * fragment result.
     */
    private fun onParticipantsClicked(view: View) {
        delegate.openFragmentWithTransitions(ConfirmationDialog.newInstance(viewModel.data.value?.participants?.map { it.id }
            ?: emptyList(), R.string.teamActivity_inviteParticipants_alreadyInvited), null)
    }

    /**
     * Opens a single-select picker over favoured sports that closes itself on selection. It is
     * added to the back stack so back returns here, and only when canExecuteTransaction() allows a
     * transaction.
     */
    private fun onActivityClicked(view: View) {
        val fragment = CategoryPickerFragment.createBuilder()
            .setTreeSource(CategoryFilterType.CategoryTypesCompanion.FAVORED_SPORTS)
            .setModuleTitle(getString(R.string.teamActivity_activity))
            .setSingleSelectAutoClose(true, true)
            .build()

        if (canExecuteTransaction()) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun onDifficultyChanged(radioGroup: RadioGroup, checkedId: Int) {
        viewModel.edit { teamActivity -> updateDifficulty(checkedId, this, teamActivity) }
    }

    private fun onVisibilityChanged(radioGroup: RadioGroup, checkedId: Int) {
        viewModel.edit { teamActivity -> updateVisibility(checkedId, this, teamActivity) }
    }

    private fun onSaveClicked(view: View) {
        saveTeamActivity()
    }

    // endregion

    // region Updates

    private fun updateDuration(pair: Pair<String, String>, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        builder.duration(TeamActivityDuration.builder().name(pair.second).title(pair.first).build())
    }

    /**
     * An empty input falls back to the hint, which onOoiLoaded sets to the related tour's title.
     */
    private fun updateTitleFromInput(builder: TeamActivity.Builder) {
        val title = if (titleEdit2?.text.isNullOrEmpty()) {
            titleEdit2?.hint.toString()
        } else {
            titleEdit2?.text.toString()
        }

        builder.title(title)
    }

    private fun updateTargetContent(detailed: OoiDetailed, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        builder.targetContent(detailed.toRelatedOoi())
    }

    private fun updateTitle(detailed: OoiDetailed, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        builder.title(detailed.title)
    }

    private fun updateActivityFromTour(tour: Tour, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        builder.activity(tour.category)
    }

    /**
     * Replaces the whole participant list with one participant per id, in the given order.
     */
    private fun updateParticipants(ss: Array<String>, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        val participants: MutableList<TeamActivityParticipant> = ArrayList(ss.size)
        for (s in ss) {
            participants.add(TeamActivityParticipant.builder().id(s).build())
        }
        builder.participants(participants)
    }

    /**
     * Uses only the first selected category, so the list must be non-empty; an empty list throws
     * IndexOutOfBoundsException.
     */
    private fun updateActivityFromCategory(list: List<Category>, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        val category = list[0]
        builder.activity(category)
        activityButton?.setSubText(category.title)
    }

    /**
     * Stores the enum ordinal, so reordering DifficultyLabel changes the stored value. Any id
     * other than easy or moderate, including no selection, maps to DIFFICULT.
     */
    private fun updateDifficulty(checkedId: Int, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        builder.difficulty(
            when (checkedId) {
                R.id.radio_button_easy -> DifficultyLabel.EASY.ordinal
                R.id.radio_button_moderate -> DifficultyLabel.MODERATE.ordinal
                else -> DifficultyLabel.DIFFICULT.ordinal
            }
        )
    }

    /**
     * Only the public button gives PUBLIC; every other id gives PRIVATE.
     */
    private fun updateVisibility(checkedId: Int, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        builder.visibility(
            when (checkedId) {
                R.id.radio_button_public -> TeamActivity.Visibility.PUBLIC
                else -> TeamActivity.Visibility.PRIVATE
            }
        )
    }

    private fun updateShareContact(checked: Boolean, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        builder.isShareContactDetails(checked)
    }

    /**
     * The epoch millis are converted to an ISO 8601 timestamp string.
     */
    private fun updateStartTime(l: Long, builder: TeamActivity.Builder, teamActivity: TeamActivity) {
        builder.timeOfStartActivity(TimestampUtils.iso8601Timestamp(l))
    }

    // endregion

    // region Callbacks

    private fun onOoiLoaded(detailed: OoiDetailed?) {
        detailed ?: return

        viewModel.edit { teamActivity -> updateTargetContent(detailed, this, teamActivity) }
        titleEdit2?.hint = detailed.title

        viewModel.edit { teamActivity -> updateTitle(detailed, this, teamActivity) }
    }

    /**
     * Observed once, so the tour's category is applied a single time. A later pick in the category
     * picker replaces it.
     */
    private fun onTourLoaded(tour: Tour?) {
        tour ?: return

        activityButton?.setSubText(tour.category?.title)

        viewModel.edit { teamActivity -> updateActivityFromTour(tour, this, teamActivity) }
    }

    override fun onCategorySelectionChanged(selectedCategories: List<CategoryTree>) {
        viewModel.edit { teamActivity -> updateActivityFromCategory(selectedCategories, this, teamActivity) }
    }

    /**
     * An empty or missing id array returns early. Without a loaded activity id nothing happens.
     * Otherwise the invite request is sent at once without waiting for the result, before save,
     * and the builder and label are updated. For example, three ids give the members text with {0}
     * replaced by 3.
     */
    private fun onParticipantsSelected(requestKey: String, result: Bundle) {
        val selectedUserIds = result.getStringArray("selected_user_ids") ?: arrayOf()

        if (selectedUserIds.isEmpty()) {
            return
        }

        val activityId = viewModel.data.value?.id ?: return

        RepositoryManager.instance(requireContext()).teamActivities.invite(activityId, selectedUserIds.toList())
            .async(null)

        viewModel.edit { teamActivity -> updateParticipants(selectedUserIds, this, teamActivity) }

        val participantText: String = when (selectedUserIds.size) {
            0 -> getString(R.string.teamActivity_members0)
            1 -> getString(R.string.teamActivity_members1)
            else -> ResourceTextBuilder.createWithResource(requireContext(), R.string.teamActivity_membersN)
                .replace("{0}", selectedUserIds.size.toString()).text
        }

        participantsButton?.setSubText(participantText)
    }

    /**
     * Null values are ignored, such as the one set in onCreate on a fresh start. The date label
     * joins two formatted parts with a comma, and the time label uses timeStyle.
     */
    private fun onDateChanged(date: Long?) {
        date ?: return

        selectedTime = date

        dateView?.text =
            dateFormatter.dateFromMillis(date).formatWithFlags(2) + ", " + dateFormatter.dateFromMillis(date)
                .formatWithFlags(dateTimeStyle)

        timeView?.text = dateFormatter.dateFromMillis(date).formatWithFlags(timeStyle)

        viewModel.edit { teamActivity -> updateStartTime(date, this, teamActivity) }
    }

    /**
     * Null means no duration has been chosen yet, and leaves the button and builder unchanged.
     */
    private fun onDurationResult(pair: Pair<String, String>?) {
        if (pair == null) {
            return
        }

        durationButton?.setSubText(pair.first)
        viewModel.edit { teamActivity ->
            updateDuration(
                pair,
                this,
                teamActivity
            )
        }
    }

    // endregion

    // region Overrides

    override val customLayoutId: Int get() = R.layout.layout_edit_team_activity

    /**
     * Fragment-scoped, unlike the shared view model obtained from the activity in onCreate.
     */
    override fun createViewModel(): AsyncDataViewModel<TeamActivity, TeamActivity.Builder> =
        ViewModelProvider(this).get(TeamActivityLoader::class.java)

    override val shouldTrackRecentlyViewed: Boolean = false

    override fun onEditGeometry() {}

    /**
     * Only switches off the loading state once data exists. The controls are filled from the
     * callbacks, not from the data.
     */
    override fun bindData(data: TeamActivity?) {
        if (data != null) {
            setLoadingState(LoadingStateView.State.IDLE)
        }
    }

    override val hasMapBox: Boolean get() = false

    /**
     * Runs updateNavigationIcon after each superclass refresh.
     */
    override fun refreshToolbarState() {
        super.refreshToolbarState()

        updateNavigationIcon()
    }

    override val isTitleEditable: Boolean get() = false

    override val isDeleteButtonVisible: Boolean get() = false

    // endregion

    companion object {

        private const val DISCARD_DIALOG_TAG = "discard_dialog"

        @JvmStatic
        fun newInstance(relatedTourId: String): TeamActivityEditFragment {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.teamActivity)

            arguments.putString("related_tour_id", relatedTourId)

            return TeamActivityEditFragment().apply { setArguments(arguments) }
        }
    }

}
