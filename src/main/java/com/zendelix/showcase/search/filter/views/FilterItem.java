package com.zendelix.showcase.search.filter.views;

import android.view.View;

import com.zendelix.sdk.objects.filter.FilterSetting;

import java.util.List;

/** A filter row of the filter module: a filter setting that can be checked, with child rows. */
public interface FilterItem {

    FilterSetting getFilterSetting();

    List<View> getMultiValueChildItems();

    boolean getState();

    void setChecked(Boolean checked);

    void addChildItem(View view);

    void reset();
}
