/*
 * Holds one single-select filter entry: a main radio button plus optional child rows, each with
 * its own radio button. An entry can share a uiGroup list with other FilterItem entries. Checking
 * any radio first unchecks every entry in that group: multi-value entries clear the radios in
 * their child rows, and the others are cleared through setChecked(false). setRadioChecked and
 * toggleRadio use the same clearing so that only one child radio stays on.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;
import com.zendelix.sdk.objects.filter.Parameter;

import java.util.ArrayList;
import java.util.List;


public class FilterModuleSingleSelectWrapper
    extends LinearLayout
    implements FilterItem
{
    public FilterSetting filterSetting;
    /**
     * Null means the entry has no group, so checking it clears nothing else.
     */
    public List<FilterItem> uiGroup = null;

    public LinearLayout header;
    public View secondaryBox;
    public RadioButton radioButton;
    public final List<View> multiValueChildItems = new ArrayList<>();

    public FilterModuleSingleSelectWrapper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setChecked(final Boolean checked)
    {
        // The group is cleared before this radio is set, so if the group holds this entry too, the
        // final setChecked below still leaves it on.
        if (checked) {
            if (uiGroup != null) {
                for (FilterItem filterItem : uiGroup) {
                    // Each group member must have a setting with a filter, or this call throws.
                    if (filterItem.getFilterSetting().getFilter().getType() == Parameter.Type.MULTI_VALUE) {
                        for (View v : filterItem.getMultiValueChildItems()) {
                            // Each child view must contain this radio id, or rb is null and the
                            // next line throws.
                            RadioButton rb = v.findViewById(R.id.filter_module_item_radio_button);
                            rb.setChecked(false);
                        }
                    } else {
                        filterItem.setChecked(false);
                    }
                }
            }
        }

        // Call inner setter
        radioButton.setChecked(checked);
    }

    public void setRadioChecked(final Boolean checked, View view)
    {
        // Clears the whole group, then turns the main radio off again, so only a child radio can
        // stay checked. When checked is false the group is still cleared and no child radio is
        // turned on.
        setChecked(true);
        radioButton.setChecked(false);
        RadioButton multiValueRadio = view.findViewById(R.id.filter_module_item_radio_button);
        if (checked) {
            // The list is final and set when the object is built, so this test is always true.
            if (multiValueChildItems != null) {
                for (View v : multiValueChildItems) {
                    RadioButton rb = v.findViewById(R.id.filter_module_item_radio_button);
                    rb.setChecked(false);
                }
            }
            multiValueRadio.setChecked(true);
        }
    }

    public void toggleRadio(View view)
    {
        // Inverts the tapped child's radio: a checked child gives false, which clears the group
        // and leaves all radios off.
        setRadioChecked(!((RadioButton) view.findViewById(R.id.filter_module_item_radio_button)).isChecked(), view);
    }

    @Override
    public FilterSetting getFilterSetting()
    {
        return this.filterSetting;
    }

    @Override
    public List<View> getMultiValueChildItems()
    {
        return multiValueChildItems;
    }

    @Override
    public boolean getState()
    {
        // Reads only the main radio; a checked child radio does not make this true.
        return radioButton.isChecked();
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        secondaryBox = findViewById(R.id.filter_module_secondary_box);
        radioButton = findViewById(R.id.filter_module_item_radio_button);
        // Inflation must have put the radio id in the layout, or this throws.
        radioButton.setActivated(false);
        header = findViewById(R.id.filter_module_item_header);
    }

    public void setFilterSetting(FilterSetting filterSetting)
    {
        this.filterSetting = filterSetting;
        // Unlike the multi-select wrapper, this also guards against a null UI. Slider types hide
        // the radio button.
        if ((filterSetting != null) && (radioButton != null) && (filterSetting.getUI() != null) && ((filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER) || (filterSetting.getUI().getType() == FilterUI.Type.VALUE_SLIDER))) {
            radioButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void addChildItem(View view)
    {
        multiValueChildItems.add(view);
    }

    @Override
    public void reset()
    {
        // Toggles rather than clears: a checked radio becomes false, and an unchecked one becomes
        // true and clears the group.
        setChecked(!radioButton.isChecked());
    }

    public void setUiGroup(List<FilterItem> uiGroup)
    {
        this.uiGroup = uiGroup;
    }
}
