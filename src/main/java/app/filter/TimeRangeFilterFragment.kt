/*
 * Shows a panel of chips built from the "timeSelector" filter values and reports the user's time
 * choice to a TimeRangeListener. The chip values arrive in the arguments and are read in onCreate,
 * and onCreateView turns each one into a chip. Checking a chip in onCheckedChanged either shows
 * the standard text field or the pair of period date fields. Picks made in the month/year list
 * dialogs and the date pickers come back through onButtonClick and onDateChanged, which update
 * state and field text and notify the listener. applyStatsAnswer supplies the month/year options,
 * the earliest date and the label; the selections are saved in onSaveInstanceState and restored in
 * onCreate only into fields still null.
 */
package app.filter

import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.community.UserStatsAnswer
import com.zendelix.sdk.objects.filter.ExtraFilterDataItem
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.FilterValue
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.parcelable.filter.ExtraFilterDataItemWrapper
import com.zendelix.sdk.utils.parcelable.filter.ParameterWrapper
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import app.action2.ActionRequest
import app.binding.LayoutHolder
import app.display.DimensionUtils
import app.menu.Navigator
import app.ui.fragments.ColorUtils
import app.ui.fragments.Logger2
import app.units.format.DateFormatter
import app.units.format.FormatterFactory
import dialog.AlertDialogFragment
import dialog.DatePickerFragment
import app.extensions.children
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Filter Panel for Time Range selections.
 * This can either be a standard filter (only Parameter, no start/end)
 * or a period filter (has start and end, ignoring Parameter)
 */
class TimeRangeFilterFragment : BaseFragment(),
    ChipGroup.OnCheckedStateChangeListener,
    AlertDialogFragment.ButtonListener,
    DatePickerFragment.DateChangeListener {

    /**
     * Holds the argument keys, the chip tag prefix, the dialog tags and the saved-state keys; the
     * callbacks match dialog tags to tell the pickers apart.
     */
    companion object {
        private const val KEY_FILTER_UI_VALUES = "filter_ui_values"
        private const val FILTER_TIME_SELECTOR = "timeSelector"
        /**
         * Used as the key passed to onPeriodChanged for every period update.
         */
        private const val PERIOD_START_TAG = "period"
        /**
         * Each chip's tag is this prefix followed by its filter value, for example "chip_month". A
         * tag equal to the bare prefix selects the standard mode with the text field disabled.
         */
        private const val CHIP_PREFIX = "chip_"

        private const val DIALOG_TAG_MONTH_PICKER = "month_dialog_picker"
        private const val DIALOG_TAG_YEAR_PICKER = "year_dialog_picker"
        private const val DIALOG_TAG_PERIOD_START = "start_date_dialog_picker"
        private const val DIALOG_TAG_PERIOD_END = "end_date_dialog_picker"

        private const val KEY_SELECTED_YEAR_CACHE = "selected_year_cache"
        private const val KEY_SELECTED_MONTH_CACHE = "selected_month_cache"
        private const val KEY_SELECTED_START_DATE_CACHE = "selected_start_date_cache"
        private const val KEY_SELECTED_END_DATE_CACHE = "selected_end_date_cache"
        private const val KEY_SELECTED_CHIP_INDEX_CACHE = "selected_chip_index_cache"
        private const val KEY_YEAR_DATA_CACHE = "year_data_cache"
        private const val KEY_MONTH_DATA_CACHE = "month_data_cache"

        @JvmStatic
        fun createWithFilterSettings(filterSettings: List<FilterSetting>): TimeRangeFilterFragment {
            // Keeps the UI values of the first setting named "timeSelector", or an empty list when
            // no setting has that name.
            val fragment = TimeRangeFilterFragment()
            fragment.arguments = Bundle().also {
                val uiValues =
                    filterSettings.firstOrNull { it.name.equals(FILTER_TIME_SELECTOR) }?.ui?.values
                        ?: emptyList()
                BundleUtils.putFilterValues(it, KEY_FILTER_UI_VALUES, uiValues)
            }
            return fragment
        }

        /** Chips for the suggestions that set the time selector, titled as the suggestion. */
        @JvmStatic
        fun newInstance(suggestions: List<FilterSuggestionItem>): TimeRangeFilterFragment = TimeRangeFilterFragment().apply {
            arguments = Bundle().also {
                // mapNotNull drops suggestions that have no "timeSelector" parameter; each kept
                // one becomes a value titled as the suggestion.
                BundleUtils.putFilterValues(it, KEY_FILTER_UI_VALUES, suggestions.mapNotNull { item ->
                    item.suggestion.parameters?.firstOrNull { p -> p.name == FILTER_TIME_SELECTOR }
                        ?.let { p -> FilterValue.builder().title(item.suggestion.title).value(p.value).build() }
                })
            }
        }
    }

    /**
     * onPeriodChanged gets "period" and the start and end in epoch millis, either of which may be
     * null. onParameterChanged gets "timeSelector", a parameter name and its value, which may be
     * null.
     */
    interface TimeRangeListener {
        fun onPeriodChanged(key: String, from: Long?, to: Long?)
        fun onParameterChanged(key: String, paramName: String?, paramValue: String?)
    }

    /**
     * Every notification uses a safe call, so nothing is reported while this is null.
     */
    @BaseFragment.RestoredField
    var listener: TimeRangeListener? = null

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var filterUIValues: List<FilterValue>
    /**
     * When true, onCreateView disables every chip after building them.
     */
    private var disabled: Boolean = false

    private var chipGroup: ChipGroup? = null
    private var standardInputLayout: LinearLayout? = null
    private var periodInputLayout: LinearLayout? = null

    private var standardTextField: TextInputLayout? = null
    private var periodStartTextField: TextInputLayout? = null
    private var periodEndTextField: TextInputLayout? = null

    /**
     * Month and year options, from applyStatsAnswer or saved state; their parameters list the
     * picker entries in order.
     */
    private var monthFilterItem: ExtraFilterDataItem? = null
    private var yearFilterItem: ExtraFilterDataItem? = null

    /**
     * Current month/year choice, defaulting to the first option of its item.
     */
    private var selectedMonth: Parameter? = null
    private var selectedYear: Parameter? = null

    /**
     * Period bounds in epoch millis. The start defaults to the earliest stats date, and the end is
     * set to the current time when the period chip is opened.
     */
    private var startDate: Long? = null
    private var endDate: Long? = null

    private var minStatsDate: Long? = null

    /**
     * Position among all chip group children, so it can be saved and restored.
     */
    private var selectedChipIndex: Int? = null

    private var dateFormatter: DateFormatter? = null

    /**
     * Formats a date as two-digit day, two-digit month and four-digit year separated by dots,
     * using the default locale.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
    private var timeFilterLabel: String = ""

    /**
     * Chip group selection listener
     */
    override fun onCheckedChanged(group: ChipGroup, checkedIds: MutableList<Int>) {
        // Only a single checked chip is handled; an empty list, such as when a check is cleared,
        // is ignored.
        if (checkedIds.size != 1) return

        // Recorded before dispatch so that onSaveInstanceState stores the chip the user just
        // chose.
        selectedChipIndex = findCheckedChipIndex()

        val chip = group.findViewById<Chip>(checkedIds[0])
        // Dispatches on the chip tag. The period chip shows the date fields, month and year wire
        // the text field to their pickers, and the bare prefix shows the disabled standard field.
        when (chip.tag) {
            "${CHIP_PREFIX}period" -> openPeriodPicker()
            "${CHIP_PREFIX}month" -> setupPeriodField(
                chip.text.toString(),
                true,
                selectedMonth,
                monthFilterItem,
                DIALOG_TAG_MONTH_PICKER,
                "month"
            )
            "${CHIP_PREFIX}year" -> setupPeriodField(
                chip.text.toString(),
                true,
                selectedYear,
                yearFilterItem,
                DIALOG_TAG_YEAR_PICKER,
                "year"
            )
            CHIP_PREFIX -> setupPeriodField(
                chip.text.toString(),
                false
            )
            else -> {
                Logger2.log(TimeRangeFilterFragment::class.java.simpleName, "Unsupported chip clicked")
            }
        }
    }

    //region AlertDialogFragment.ButtonListener callback
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // The dialog tag tells which picker answered. which indexes parameters in the same order
        // showParameterPicker passed the labels.
        when (fragment.tag) {
            DIALOG_TAG_MONTH_PICKER -> {
                selectedMonth = monthFilterItem?.parameters?.get(which)
                listener?.onParameterChanged(
                    FILTER_TIME_SELECTOR, monthFilterItem?.paramName, selectedMonth?.value
                )
                // The field shows the parameter name, while the listener gets its value.
                standardTextField?.editText?.setText(selectedMonth?.name)
            }
            DIALOG_TAG_YEAR_PICKER -> {
                selectedYear = yearFilterItem?.parameters?.get(which)
                listener?.onParameterChanged(
                    FILTER_TIME_SELECTOR, yearFilterItem?.paramName, selectedYear?.value
                )
                standardTextField?.editText?.setText(selectedYear?.name)
            }
        }
    }
    //endregion

    private fun setupPeriodField(
        hintText: String,
        showInput: Boolean,
        editInitialValue: Parameter? = null,
        item: ExtraFilterDataItem? = null,
        dialogTag: String? = null,
        defaultParamName: String? = null
    ) {
        // Prefers the item's paramName and falls back to "month"/"year" before any stats answer
        // has supplied the item.
        val paramName = item?.paramName ?: defaultParamName

        // Reports the current selection right away, so switching back to a month/year chip
        // reapplies the earlier choice. The bare-prefix chip reports a null value.
        listener?.onParameterChanged(
            FILTER_TIME_SELECTOR, paramName, editInitialValue?.value
        )
        standardTextField?.hint = hintText

        showStandardInput(showInput)

        // Disabled mode sets no click listener, so a listener from an earlier month/year chip can
        // remain on the disabled field.
        if (!showInput) return

        // Replaced on each call, so a click opens the picker of the chip checked last.
        standardTextField?.editText?.setOnClickListener {
            showParameterPicker(item, hintText, dialogTag, it)
        }
    }

    fun selectDefaultChip() {
        // Requires a chip tagged with the bare prefix; first throws NoSuchElementException when
        // none exists.
        val chip = chipGroup?.children?.first { it.tag.equals(CHIP_PREFIX) } as Chip
        chip.isChecked = true
        setupPeriodField(chip.text.toString(), false)
    }

    private fun openPeriodPicker() {
        showPeriodInput()

        // Only the end gets a default here; the start may stay null until applyStatsAnswer or the
        // start picker sets it.
        if (endDate == null) endDate = System.currentTimeMillis()

        listener?.onPeriodChanged(PERIOD_START_TAG, startDate, endDate)
    }

    private fun findCheckedChipIndex(): Int? {
        // Counts every child, chips or not, and returns null when none is checked.
        chipGroup?.children?.forEachIndexed { i, view ->
            if (view is Chip && view.isChecked) return i
        }
        return null
    }

    //region DatePickerFragment.DateChangeListener callback
    override fun onDateChanged(fragment: DatePickerFragment, newDate: Long) {
        // Either picker reports the full range, so the listener always receives both bounds
        // together.
        when (fragment.tag) {
            DIALOG_TAG_PERIOD_START -> {
                startDate = newDate
                listener?.onPeriodChanged(PERIOD_START_TAG, startDate, endDate)
                periodStartTextField?.editText?.setText(dateFormat.format(startDate))
            }
            DIALOG_TAG_PERIOD_END -> {
                endDate = newDate
                listener?.onPeriodChanged(PERIOD_START_TAG, startDate, endDate)
                periodEndTextField?.editText?.setText(dateFormat.format(endDate))
            }
        }
    }
    //endregion

    fun applyStatsAnswer(userStatsAnswer: UserStatsAnswer) {
        // Month and year data are filled only while null, so saved state or an earlier answer
        // takes precedence over later answers.
        monthFilterItem =
            monthFilterItem ?: userStatsAnswer.extraFilterData.firstOrNull { filterData -> filterData.paramName == "month" }
        selectedMonth = selectedMonth ?: monthFilterItem?.parameters?.firstOrNull()

        yearFilterItem =
            yearFilterItem ?: userStatsAnswer.extraFilterData.firstOrNull { filterData -> filterData.paramName == "year" }
        selectedYear = selectedYear ?: yearFilterItem?.parameters?.firstOrNull()

        // Computed once. dateFormatter is created in onCreateView, so an answer that arrives
        // before that leaves this null and a later answer retries.
        if (minStatsDate == null) {
            minStatsDate =
                userStatsAnswer.minStatsDateTime?.let { dateFormatter?.parseDateWithZone(it)?.millis }
            // The period start defaults to the earliest date that has stats.
            if (startDate == null) startDate = minStatsDate

            startDate?.let { periodStartTextField?.editText?.setText(dateFormat.format(it)) }
        }

        // Replaces the standard field text on each answer, including any month/year name shown
        // there.
        timeFilterLabel = userStatsAnswer.timeFilterLabel ?: ""
        standardTextField?.editText?.setText(timeFilterLabel)
    }

    private fun showPeriodInput() {
        standardInputLayout?.visibility = View.GONE
        periodInputLayout?.visibility = View.VISIBLE
    }

    /**
     * With show false the standard field is visible but disabled.
     */
    private fun showStandardInput(show: Boolean) {
        periodInputLayout?.visibility = View.GONE
        standardInputLayout?.visibility = View.VISIBLE
        standardTextField?.isEnabled = show
    }

    /**
     * Labels and values come from the same list in the same order, so the index the dialog returns
     * maps back to a parameter. Nothing is shown while the item is still null.
     */
    private fun showParameterPicker(item: ExtraFilterDataItem?, title: String, tag: String?, view: View) {
        val labels = item?.parameters?.map { it.name }
        val values = item?.parameters?.map { it.value }
        if (labels != null && values != null) {
            showDialog(
                AlertDialogFragment.builder()
                    .title(title)
                    .items(labels)
                    .tags(values)
                    .build(),
                tag
            )
        }
    }

    private fun openStartDatePicker(view: View) {
        // The start may range from the earliest stats date (0 when unknown) up to the end date, or
        // up to now when no end is set.
        val defaultStartDate = startDate ?: System.currentTimeMillis() //default to today
        showDialog(
            DatePickerFragment.newInstanceWithRange(
                defaultStartDate,
                minStatsDate ?: 0L,
                endDate ?: System.currentTimeMillis()
            ),
            DIALOG_TAG_PERIOD_START
        )
    }

    private fun openEndDatePicker(view: View) {
        // The end is limited to no earlier than the start and no later than now.
        val defaultEndDate = endDate ?: System.currentTimeMillis() //default to today
        showDialog(
            DatePickerFragment.newInstanceWithRange(
                defaultEndDate,
                startDate ?: 0L,
                System.currentTimeMillis()
            ),
            DIALOG_TAG_PERIOD_END
        )
    }

    private fun onRestrictedChipClicked(filterValue: FilterValue, view: View) {
        // A restricted chip opens the config action for its help key instead of being selected.
        Navigator.navigate(this, ActionRequest.Config(filterValue.helpKey))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the arguments carry no filter values.
        filterUIValues = BundleUtils.getFilterValues(arguments, KEY_FILTER_UI_VALUES)
            ?: throw IllegalArgumentException("Missing $KEY_FILTER_UI_VALUES argument. Fragment must be created with newInstance()")

        // A fresh creation has nothing to restore.
        if (savedInstanceState == null) return

        // Each field is restored only if it is still null, so values set before onCreate are kept.
        if (selectedYear == null) {
            selectedYear =
                savedInstanceState.getParcelable<ParameterWrapper>(KEY_SELECTED_YEAR_CACHE)?.value()
        }

        if (selectedMonth == null) {
            selectedMonth =
                savedInstanceState.getParcelable<ParameterWrapper>(KEY_SELECTED_MONTH_CACHE)?.value()
        }

        if (startDate == null) {
            // getLong returns 0 for a missing key, and onSaveInstanceState never writes 0, so a
            // start that was never saved is left null here.
            startDate = if (savedInstanceState.containsKey(KEY_SELECTED_START_DATE_CACHE)) savedInstanceState.getLong(KEY_SELECTED_START_DATE_CACHE) else null
        }

        if (endDate == null) {
            // A missing key reads as 0, which becomes the current time.
            endDate = savedInstanceState.getLong(KEY_SELECTED_END_DATE_CACHE)
            if (endDate == 0L) {
                endDate = System.currentTimeMillis()
            }
        }

        if (yearFilterItem == null) {
            yearFilterItem =
                savedInstanceState.getParcelable<ExtraFilterDataItemWrapper>(KEY_YEAR_DATA_CACHE)
                    ?.value()
        }

        if (monthFilterItem == null) {
            monthFilterItem =
                savedInstanceState.getParcelable<ExtraFilterDataItemWrapper>(KEY_MONTH_DATA_CACHE)
                    ?.value()
        }

        if (selectedChipIndex == null) {
            // getInt returns 0 for a missing key, so a saved state without an index restores the
            // first child.
            selectedChipIndex = savedInstanceState.getInt(KEY_SELECTED_CHIP_INDEX_CACHE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = LayoutHolder.inflate(
            R.layout.fragment_filter_time_range_panel,
            inflater,
            container
        )

        // applyStatsAnswer uses this formatter to parse the earliest stats date.
        dateFormatter =
            FormatterFactory.createWithUnits(requireContext()).createDateFormatter()

        chipGroup = binding.findView<ChipGroup>(R.id.chip_group)?.apply {
            setOnCheckedStateChangeListener(this@TimeRangeFilterFragment)
        }
        standardInputLayout = binding.findView(R.id.layout_input_standard)
        periodInputLayout = binding.findView(R.id.layout_input_period)

        standardTextField = binding.findView(R.id.textfield_standard)
        periodStartTextField = binding.findView(R.id.textfield_period_start)
        periodEndTextField = binding.findView(R.id.textfield_period_end)

        // From API Q on, light input colors are used in dark mode, or when the contrast between
        // the app bar color and the dark input color is below 2.5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ViewLayoutUtils.isDarkMode(requireContext())
                || ColorUtils.contrastRatio(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.customer_colors__app_bar
                    ),
                    ContextCompat.getColor(requireContext(), R.color.input_edit_text_dark)
                ) < 2.5
            ) {
                // use the light input colors for the text fields
                standardTextField?.isForceDarkAllowed = false
                periodStartTextField?.isForceDarkAllowed = false
                periodEndTextField?.isForceDarkAllowed = false

                val color = ContextCompat.getColor(requireContext(), R.color.input_edit_text_light)
                val colorList =
                    ContextCompat.getColorStateList(requireContext(), R.color.input_edit_text_light)

                standardTextField?.editText?.setTextColor(colorList)
                standardTextField?.setBoxStrokeColor(color)
                periodStartTextField?.editText?.setTextColor(colorList)
                periodStartTextField?.setBoxStrokeColor(color)
                periodEndTextField?.editText?.setTextColor(colorList)
                periodEndTextField?.setBoxStrokeColor(color)
            }
        }

        periodStartTextField?.editText?.setOnClickListener {
            openStartDatePicker(it)
        }
        periodEndTextField?.editText?.setOnClickListener {
            openEndDatePicker(it)
        }

        // An unset start formats time 0 until applyStatsAnswer or a pick replaces it.
        periodStartTextField?.editText?.setText(dateFormat.format(startDate ?: 0L))
        periodEndTextField?.editText?.setText(dateFormat.format(endDate ?: System.currentTimeMillis()))

        filterUIValues.forEachIndexed { index, filterValue ->
            val chip =
                layoutInflater.inflate(R.layout.time_range_filter_chip, chipGroup, false) as Chip
            chip.apply {
                id = View.generateViewId()
                // Matched by the tag cases in onCheckedChanged; for example value "year" gives
                // "chip_year".
                tag = "$CHIP_PREFIX${filterValue.value}"

                var text = SpannableString(filterValue.title)
                // Level 1 shows the pro icon, and any higher level shows the pro plus icon.
                if (filterValue.restrictedMemberLevel > 0) {
                    val resId = if (filterValue.restrictedMemberLevel == 1) {
                        R.drawable.ic_pro_24dp
                    } else {
                        R.drawable.ic_pro_plus_24dp
                    }
                    val drawable = ContextCompat.getDrawable(requireContext(), resId)
                    // Icon bounds are 14dp square, converted to pixels.
                    drawable?.setBounds(
                        0,
                        0,
                        DimensionUtils.dpToPixelSize(requireContext(), 14f),
                        DimensionUtils.dpToPixelSize(requireContext(), 14f)
                    )

                    // Centre alignment for ImageSpan exists only from API Q; older versions align
                    // to the bottom.
                    val spanAlignment =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ImageSpan.ALIGN_CENTER else ImageSpan.ALIGN_BOTTOM

                    // Two trailing spaces are appended and the span replaces the last one, leaving
                    // one space before the icon. A title "Year" gives a string of length 6 with
                    // the icon spanning 5 to 6.
                    text = SpannableString("${filterValue.title}  ").apply {
                        setSpan(
                            ImageSpan(drawable!!, spanAlignment),
                            length - 1,
                            length,
                            0
                        )
                    }
                }
                setText(text, TextView.BufferType.SPANNABLE)
            }

            chipGroup?.addView(chip)
            // Without a restored index each chip takes its isDefault flag, and the index is set to
            // the default chip; with an index only the chip at that position is checked.
            if (selectedChipIndex == null) {
                chip.isChecked = filterValue.isDefault
                if (filterValue.isDefault) selectedChipIndex = index
            } else if (selectedChipIndex == index) {
                chip.isChecked = true
                selectedChipIndex = index
            }

            // Restricted chips cannot be checked; a click navigates through
            // onRestrictedChipClicked instead.
            if (filterValue.restrictedMemberLevel > 0) {
                chip.isCheckable = false
                chip.setOnClickListener {
                    onRestrictedChipClicked(filterValue, it)
                }
            }
        }

        // disable all chips
        if (disabled) {
            // Only Chip children are disabled; any other view is skipped by the safe cast.
            chipGroup?.let {
                for (i in 0 until it.childCount) {
                    (it.getChildAt(i) as? Chip)?.isEnabled = false
                }
            }
        }

        return binding.view
    }

    /**
     * Null fields are left out entirely. Zero dates are not written, which is what lets onCreate
     * treat a missing key as unset.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        selectedYear?.let { outState.putParcelable(KEY_SELECTED_YEAR_CACHE, ParameterWrapper(it)) }
        selectedMonth?.let { outState.putParcelable(KEY_SELECTED_MONTH_CACHE, ParameterWrapper(it)) }
        startDate?.let {
            if (it != 0L) outState.putLong(KEY_SELECTED_START_DATE_CACHE, it)
        }
        endDate?.let {
            if (it != 0L) outState.putLong(KEY_SELECTED_END_DATE_CACHE, it)
        }
        selectedChipIndex?.let { outState.putInt(KEY_SELECTED_CHIP_INDEX_CACHE, it) }
        yearFilterItem?.let { outState.putParcelable(KEY_YEAR_DATA_CACHE, ExtraFilterDataItemWrapper(it)) }
        monthFilterItem?.let { outState.putParcelable(KEY_MONTH_DATA_CACHE, ExtraFilterDataItemWrapper(it)) }
    }
}
