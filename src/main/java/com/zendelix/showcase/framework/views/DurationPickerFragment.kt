/*
 * A dialog lets the user pick a duration as days, hours and minutes on three NumberPickers and
 * reports the choice to a listener. Ranges and selected values live in plain fields, so callers
 * can set them before the views exist. updatePickers copies the fields onto the pickers whenever
 * the pickers are present. State is saved from the pickers' current values and restored into the
 * fields in onCreate, and onCreateView then pushes it onto the new pickers.
 */
package com.zendelix.showcase.framework.views

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.BaseFragment
import dialog.BaseDialogFragment

class DurationPickerFragment : BaseDialogFragment() {

    /**
     * Receives the chosen duration only when OK is pressed; cancelling or dismissing otherwise
     * calls nothing.
     */
    @BaseFragment.Delegation
    private var listener: OnDurationSetListener? = null

    private var dayPicker: NumberPicker? = null
    private var minutesPicker: NumberPicker? = null
    private var hourPicker: NumberPicker? = null

    private var okButton: StandardButton? = null
    private var cancelButton: StandardButton? = null

    /**
     * Ranges are inclusive bounds passed straight to NumberPicker minValue/maxValue; the minute
     * range has no public setter and changes only through restored state.
     */
    private var minHour = 0
    private var maxHour = 24

    private var minMinute = 0
    private var maxMinute = 59

    private var minDay = 0
    private var maxDay = 365

    /**
     * Selected values are kept here so they survive until the pickers are created.
     */
    private var day = 0
    private var hour = 0
    private var minute = 0

    fun interface OnDurationSetListener {

        fun onDurationSet(fragment: DurationPickerFragment, days: Int, hours: Int, minutes: Int)

    }

    /**
     * A null argument keeps the current value, so callers can change one unit alone;
     * setSelectedValues(null, 3, null) changes only the hour.
     */
    fun setSelectedValues(day: Int?, hour: Int?, minutes: Int?) {
        day?.let {
            this.day = it
        }

        hour?.let {
            this.hour = it
        }

        minutes?.let {
            this.minute = it
        }

        updatePickers()
    }

    /**
     * The bounds are stored without checking that minDay is at most maxDay.
     */
    fun setDayRange(minDay: Int, maxDay: Int) {
        this.minDay = minDay
        this.maxDay = maxDay

        updatePickers()
    }

    fun setHourRange(minHour: Int, maxHour: Int) {
        this.minHour = minHour
        this.maxHour = maxHour

        updatePickers()
    }

    fun setListener(listener: OnDurationSetListener) {
        this.listener = listener
    }

    /**
     * Each picker access is null-safe, so this is a no-op on the views before onCreateView. Ranges
     * are set before values so each value is applied against the new bounds.
     */
    private fun updatePickers() {
        dayPicker?.minValue = minDay
        dayPicker?.maxValue = maxDay

        minutesPicker?.minValue = minMinute
        minutesPicker?.maxValue = maxMinute

        hourPicker?.minValue = minHour
        hourPicker?.maxValue = maxHour

        dayPicker?.value = day
        hourPicker?.value = hour
        minutesPicker?.value = minute
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fallback applies only when there is no bundle; with a bundle, a missing key reads as
        // 0 from getInt.
        minHour = savedInstanceState?.getInt("min_hour") ?: minHour
        maxHour = savedInstanceState?.getInt("max_hour") ?: maxHour
        setSelectedValues(null, savedInstanceState?.getInt("hour"), null)

        minMinute = savedInstanceState?.getInt("min_min") ?: minMinute
        maxMinute = savedInstanceState?.getInt("max_min") ?: maxMinute
        setSelectedValues(null, null, savedInstanceState?.getInt("min"))

        minDay = savedInstanceState?.getInt("min_day") ?: minDay
        maxDay = savedInstanceState?.getInt("max_day") ?: maxDay
        setSelectedValues(savedInstanceState?.getInt("day"), null, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val holder = LayoutHolder.inflate(R.layout.alert_duration_picker, inflater, container)
        val view = holder.view

        dayPicker = view.findViewById(R.id.number_picker_day)
        hourPicker = view.findViewById(R.id.number_picker_hour)
        minutesPicker = view.findViewById(R.id.number_picker_minutes)

        // Days and hours stop at their bounds, while minutes wrap, so scrolling past 59 returns to
        // 0.
        dayPicker?.wrapSelectorWheel = false
        hourPicker?.wrapSelectorWheel = false
        minutesPicker?.wrapSelectorWheel = true

        okButton = view.findViewById(R.id.ok_button)
        cancelButton = view.findViewById(R.id.cancel_button)

        okButton?.setOnClickListener(::onOkClicked)
        cancelButton?.setOnClickListener(::onCancelClicked)

        // Applies any ranges and values set before the view existed.
        updatePickers()

        return view
    }

    /**
     * Saves what the pickers show, not the fields, so scrolled but unconfirmed values survive
     * recreation; a missing picker saves 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("min_hour", minHour)
        outState.putInt("hour", hourPicker?.value ?: 0)
        outState.putInt("max_hour", maxHour)

        outState.putInt("min_min", minMinute)
        outState.putInt("min", minutesPicker?.value ?: 0)
        outState.putInt("max_min", maxMinute)

        outState.putInt("min_day", minDay)
        outState.putInt("day", dayPicker?.value ?: 0)
        outState.putInt("max_day", maxDay)
    }

    /**
     * The listener is called only if all three pickers exist; the dialog is dismissed either way.
     */
    private fun onOkClicked(view: View) {
        val day = dayPicker?.value
        val hour = hourPicker?.value
        val minutes = minutesPicker?.value

        if (day != null && hour != null && minutes != null) {
            listener?.onDurationSet(this, day, hour, minutes)
        }

        dismiss()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    companion object {

    }

}
