package dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.zendelix.showcase.framework.BaseFragment;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * A dialog fragment that creates a {@link DatePickerDialog} for selecting a date.
 * </p>
 */
public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

  @BaseFragment.Delegation
  public DateChangeListener listener;

  /**
   * Returns today in the default time zone with the hour, minutes, seconds and milliseconds reset
   * to zero.
   */
  public static Calendar getStartOfDayCalendar() {
    Calendar now = (Calendar) Calendar.getInstance()
      .clone();
    now.set(Calendar.HOUR_OF_DAY, 0);
    now.clear(Calendar.MINUTE);
    now.clear(Calendar.SECOND);
    now.clear(Calendar.MILLISECOND);
    return now;
  }

  /**
   * Creates a picker whose minimum date lies in the year 1900.
   */
  public static DatePickerFragment newInstance(final long date, final long now) {
    final Calendar startDate = Calendar.getInstance();
    startDate.set(1900, 1, 1);
    return newInstanceWithRange(date, startDate.getTimeInMillis(), now);
  }

  public static DatePickerFragment newInstanceWithRange(final long date, final long minDate, final long maxDate) {
    Bundle args = new Bundle();
    args.putLong("start_date", date);
    args.putLong("min_date", minDate);
    args.putLong("max_date", maxDate);

    DatePickerFragment instance = new DatePickerFragment();
    instance.setArguments(args);
    return instance;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Calendar startDate = getStartOfDayCalendar();
    // A date this picker produced is midnight GMT (see onDateSet), so its day is read in GMT;
    // any other time, such as now or a local midnight, is read in the local zone.
    if (getArguments().getLong("start_date") % TimeUnit.DAYS.toMillis(1) == 0) {
      startDate.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    // Only the year, month and day of the stored start date are used to preselect the picker.
    startDate.setTimeInMillis(getArguments().getLong("start_date"));

    int year = startDate.get(Calendar.YEAR);
    int month = startDate.get(Calendar.MONTH);
    int day = startDate.get(Calendar.DAY_OF_MONTH);

    DatePickerDialog result = new DatePickerDialog(getActivity(), this, year, month, day);
    result.getDatePicker()
      .setMinDate(getArguments().getLong("min_date"));
    result.getDatePicker()
      .setMaxDate(getArguments().getLong("max_date"));
    return result;
  }

  @Override
  public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
    if (listener != null) {
      Calendar datePickerDate = getStartOfDayCalendar();
      // The picked date is built as midnight GMT, not midnight in the local zone. The listener
      // fires only when this value differs from the start date it was given.
      datePickerDate.setTimeZone(TimeZone.getTimeZone("GMT"));
      datePickerDate.set(year, month, day);
      long dateInMillis = datePickerDate.getTimeInMillis();
      // Confirming the unchanged start date does not notify the listener.
      if (dateInMillis != getArguments().getLong("start_date")) {
        listener.onDateChanged(this, dateInMillis);
      }
    }
  }

  public interface DateChangeListener {
    void onDateChanged(final DatePickerFragment dialogFragment, final long date);
  }
}
