/*
 * Wraps a platform TimePickerDialog in a dialog fragment whose start time and 12/24-hour mode come
 * from the bundle filled by newInstance. When the user confirms, onTimeSet passes the hour, the
 * minute and this fragment to whatever TimeSetListener is assigned to listener.
 */
package dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import com.zendelix.gozo.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ViewLayoutUtils
import kotlin.jvm.JvmStatic
import androidx.appcompat.view.ContextThemeWrapper
import java.util.Calendar

class TimePickerFragment : BaseDialogFragment(), TimePickerDialog.OnTimeSetListener
{
    interface TimeSetListener
    {
        fun onTimeSelected(dialog: TimePickerFragment, hourOfDay: Int, minute: Int)
    }

    @BaseFragment.Delegation
    var listener: TimeSetListener? = null

    companion object
    {
        @JvmStatic
        fun newInstance(hourOfDay: Int, minute: Int, is24HourView: Boolean) : TimePickerFragment
        {
            val fragment = TimePickerFragment()
            val args = Bundle()
            args.putInt("hour_of_day", hourOfDay)
            args.putInt("minute", minute)
            args.putBoolean("is_24hour_view", is24HourView)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog
    {
        // Use the current time as the default values for the picker
        val c = Calendar.getInstance()
        // The current time and the device's 12/24-hour setting are used only when the fragment has
        // no arguments bundle at all.
        val hour = arguments?.getInt("hour_of_day") ?: c.get(Calendar.HOUR_OF_DAY)
        val minute = arguments?.getInt("minute") ?: c.get(Calendar.MINUTE)
        val is24HourView = arguments?.getBoolean("is_24hour_view") ?: DateFormat.is24HourFormat(requireContext())

        // Create a new instance of TimePickerDialog and return it
        return if (ViewLayoutUtils.isDarkMode(requireContext()))
            TimePickerDialog(ContextThemeWrapper(requireContext(), R.style.AppTheme_Dialog_TimePicker), this, hour, minute, is24HourView)
        else
            TimePickerDialog(requireContext(), this, hour, minute, is24HourView)
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // No callback is made while listener is null.
        listener?.onTimeSelected(this, hourOfDay, minute)
    }
}
