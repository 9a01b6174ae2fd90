/*
 * Lists an event's upcoming dates. `handle` walks the event's next dates in order and adds one
 * list-styled selection button per date, showing its text. Each button has a gray divider and
 * spans the container's width.
 */
package app.avalanche;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;

import com.zendelix.framework.views.SelectionButton;
import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

public class EventDatesFragment extends OoiDetailFragment {

    /**
     * Puts only the all-dates title resource into the arguments.
     */
    public static EventDatesFragment newInstance(Context context) {
        Bundle args = new Bundle();
        args.putInt("module_title", R.string.allDates);
        EventDatesFragment fragment = new EventDatesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Checks the type only, so an event with no upcoming dates still qualifies and shows an empty
     * module.
     */
    public static boolean isEvent(OoiDetailed item) {
        return item.getType() == OoiType.EVENT;
    }

    @Override
    public void handle(Event event) {
        // One button per date, in the order the event returns them.
        for (NextDate nextDate : event.getNextDates()) {
            addDateButton(nextDate.getText());
        }
    }

    public final void addDateButton(String dateText) {
        SelectionButton selectionButton = new SelectionButton(getContext());
        selectionButton.applyListStyle();
        // The text size is 5 dp converted to pixels for the current display.
        selectionButton.setTextSize(DimensionUtils.dpToPixelSize(requireContext(), 5.0f));
        selectionButton.setText(dateText);
        selectionButton.setDividerColor(new ColorDrawable(ContextCompat.getColor(requireContext(),
                R.color.oa_gray_divider)));
        addContainerView(selectionButton, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
