/*
 * Backs a multiple-choice list with the label names and a parallel list of checked flags indexed
 * by position. setCheckedItems replaces all flags and refreshes the rows. setSelection changes one
 * flag and the given row without a refresh. getCheckedItemsName reads the flags back as label
 * names. The flag list may be shorter than the label list.
 */
package com.zendelix.skyline.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/** Rows of the skyline filter dialog: one checkable row per label type. */
public class FilterListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<String> labels;
    private final ArrayList<Boolean> checked = new ArrayList<>();

    public FilterListAdapter(Context context, List<String> labels) {
        this.inflater = LayoutInflater.from(context);
        this.labels = labels;
    }

    public void setCheckedItems(List<Boolean> items) {
        checked.clear();
        checked.addAll(items);
        notifyDataSetChanged();
    }

    public boolean getFilterSelection(int position) {
        // A position past the end of the flags, or a null flag, reads as unchecked. For example,
        // with 2 flags and 5 labels, rows 2 to 4 are unchecked.
        return position < checked.size() && Boolean.TRUE.equals(checked.get(position));
    }

    public void setSelection(View row, int position, boolean selected) {
        // Pads the list with false so any position can be set. For example, setting position 3
        // when there is 1 flag first adds three false entries, then sets index 3.
        while (checked.size() <= position)
            checked.add(false);
        checked.set(position, selected);
        if (row instanceof CheckedTextView)
            ((CheckedTextView) row).setChecked(selected);
    }

    /** Names of the checked rows. */
    public ArrayList<String> getCheckedItemsName() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++)
            if (getFilterSelection(i))
                names.add(labels.get(i));
        return names;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is cast back without a check, which relies on every row coming
        // from the multiple-choice layout, whose root is a CheckedTextView.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
            : inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        row.setText(labels.get(position));
        row.setChecked(getFilterSelection(position));
        return row;
    }
}
