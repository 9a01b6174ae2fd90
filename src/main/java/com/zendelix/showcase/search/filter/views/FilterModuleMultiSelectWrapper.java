/*
 * Holds one multi-select filter entry: a checkbox row plus a list of child views that callers add.
 * After inflation, onFinishInflate binds the header, secondary box and checkbox, and later calls
 * read or change that checkbox. setFilterSetting hides the checkbox for slider filters, but only
 * if inflation has already bound it.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;

import java.util.ArrayList;
import java.util.List;


public class FilterModuleMultiSelectWrapper
    extends LinearLayout
    implements FilterItem
{
    /**
     * Null until setFilterSetting is called; getFilterSetting returns it unchanged.
     */
    public FilterSetting filterSetting;

    public LinearLayout header;
    public View secondaryBox;
    public CheckBox checkbox;
    /**
     * Collects views passed to addChildItem in order; duplicates are kept because nothing checks
     * for them.
     */
    public final List<View> multiValueChildItems = new ArrayList<>();

    public FilterModuleMultiSelectWrapper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Empty; the constructor calls it, but it sets up nothing.
     */
    public final void init(Context context)
    {
    }

    @Override
    public FilterSetting getFilterSetting()
    {
        return filterSetting;
    }

    @Override
    public List<View> getMultiValueChildItems()
    {
        return multiValueChildItems;
    }

    @Override
    public boolean getState()
    {
        // Throws if called before onFinishInflate has bound the checkbox.
        return checkbox.isChecked();
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // These lookups run only after the XML children exist, so header, secondaryBox and
        // checkbox stay null until then.
        header = findViewById(R.id.filter_module_item_header);
        secondaryBox = findViewById(R.id.filter_module_secondary_box);
        checkbox = findViewById(R.id.filter_module_item_checkbox);
    }

    public boolean getCheckbox()
    {
        return checkbox.isChecked();
    }

    public void setCheckbox(boolean checked)
    {
        checkbox.setChecked(checked);
    }

    public void setFilterSetting(FilterSetting filterSetting)
    {
        this.filterSetting = filterSetting;
        // If this runs before inflation, checkbox is null and the slider hiding is skipped. A
        // setting whose UI is RANGE_SLIDER or VALUE_SLIDER shows no checkbox.
        if ((filterSetting != null) && (checkbox != null) && ((filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER) || (filterSetting.getUI().getType() == FilterUI.Type.VALUE_SLIDER))) {
            checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public void addChildItem(View view)
    {
        multiValueChildItems.add(view);
    }

    @Override
    public void setChecked(Boolean checked)
    {
        checkbox.setChecked(checked);
    }

    @Override
    public void reset()
    {
        // Flips the current state instead of forcing a value, so a checked box becomes unchecked
        // and an unchecked box becomes checked.
        setCheckbox(!getCheckbox());
    }
}
