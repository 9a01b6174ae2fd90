/*
 * Shows a screen of search filters built from filter settings supplied by the view model, and
 * writes every choice the user makes into the query builder held by the view model's source.
 * onCreate stores the DataSource2 argument in FilterViewModel, onCreateView builds the toolbar,
 * category button and apply button, and onActivityCreated calls reloadFilters. reloadFilters
 * observes LiveData for the settings and hands them to populateFilters, which groups them and
 * either condenses a group into one selection button or binds one row per setting through
 * bindSettingView. Widgets and child pickers (ooi type, category, tree selection, date and month
 * dialogs) call back into this fragment, which edits the builder; later rebinding reads the same
 * builder back through buildQuery, so the builder is the state every part shares. The apply button
 * hands the configured data source to applyListener, and a change of categories causes a rebuild
 * once the child back stack changes.
 */
package app.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.framework.views.rangebar.RangeBar;
import com.zendelix.gozo.R;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.filter.Filter;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;
import com.zendelix.sdk.objects.filter.FilterUIGroup;
import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.search.SearchSetting;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.sdk.utils.extensions.CategoryTreeExtensionsKt;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.framework.SelectionFragment;
import com.zendelix.showcase.framework.AlmeRixFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.search.filter.views.FilterModuleMultiSelectWrapper;
import com.zendelix.showcase.search.filter.views.FilterModuleSingleSelectWrapper;

import app.binding.LayoutHolder;
import app.live.CategoryFilterType;
import app.categorypicker.CategoryPickerFragment;
import androidx.core.content.ContextCompat;
import app.occupancy.DataSource2;
import dialog.AlertDialogFragment;
import dialog.DatePickerFragment;
import app.display.DimensionUtils;
import com.zendelix.showcase.search.filter.views.FilterItem;
import app.units.format.FormatterFactory;
import app.ui.fragments.Logger2;
import app.pickers.OoiTypePickerDialog;
import units.UnitSystem;
import app.extensions.FragmentExtensionsKt;
import app.extensions.LiveDataExtensionsKt;
import app.viewmodel.FilterViewModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

/**
 * Fragment that owns the filter screen and is the callback target of every picker it opens as a
 * child fragment or dialog, so all results come back through the interface methods below and end
 * up in viewModel.getSource().getBuilder().
 */
public class FilterModuleFragment extends MapContainerFragment
        implements DatePickerFragment.DateChangeListener,
        CategoryPickerFragment.SelectionCallback,
        OoiTypePickerDialog.OnOoiTypesPickedListener,
        SelectionFragment.SelectionListener,
        LifecycleOwner,
        AlertDialogFragment.ButtonListener {

    /**
     * A listener which is being notified when the user applies the chosen filters.
     */
    public interface ApplyListener {

        /**
         * Receives this fragment and the data source returned by the view model's
         * getConfiguredDataSource, which carries the filters built so far; onApplyClicked calls it
         * only when both the listener and the original argument data source are present.
         */
        void onApply(FilterModuleFragment filterModuleFragment, DataSource2 dataSource);
    }

    /**
     * Stays null until something assigns it; onApplyClicked does nothing while it is null.
     */
    @BaseFragment.Delegation
    public ApplyListener applyListener;

    /**
     * Medium date style in the device locale; it formats dates for the from and to buttons, and
     * the click handlers and applyItemState parse that same button text back with it, so display
     * and parsing must keep using one format.
     */
    public final DateFormat dateFormat =
            java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());

    /**
     * ISO day pattern for values stored in filter settings and in the query builder; the fixed US
     * locale keeps the pattern independent of the device locale, while dateFormat handles what the
     * user sees.
     */
    public final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd",
            Locale.US);

    /**
     * Parent of every generated filter row, cleared by reloadFilters; date and month range rows
     * carry their setting name as tag so callbacks can find them again with findViewWithTag.
     */
    public LinearLayout filterContainer;

    /**
     * Category or content type button; its text and sub text are refreshed by
     * onCategorySelectionChanged, updateCategories, resetSelection and onActivityCreated.
     */
    public SelectionButton ooiSelectionButton;

    /**
     * Group button whose tree selection is currently open; openSubModule sets it so
     * onTreeItemSelected knows whose sub text to refresh, and it is null until the first sub
     * module is opened.
     */
    public SelectionButton activeSelectionButton;

    /**
     * Set by onCategorySelectionChanged when the category ids differ from the previous ones, then
     * consumed and cleared in onBackStackChanged, so filters are rebuilt once the picker has
     * closed rather than on every single change.
     */
    public boolean categoriesChanged = false;

    /**
     * Rows per group name, filled only for groups with a non-empty title; applyItemState uses a
     * group's list to remove all sibling settings of a single select group. A later put under the
     * same group name replaces the earlier list.
     */
    public final Map<String, List<FilterItem>> groupItems = new HashMap<>();

    /**
     * Per-group flag: populateFilters resets it to false at the start of each group, binding sets
     * it when a setting already has a value, and the date and month range pickers prefill from the
     * query only while it is still false.
     */
    public boolean filterChanged = false;

    /**
     * Created in onCreate; every handler reaches the builder through it, so none of them may run
     * before onCreate.
     */
    public FilterViewModel viewModel = null;

    /**
     * Loading indicator from the layout, set to IDLE in onCreateView and hidden once
     * populateFilters receives settings.
     */
    public LoadingStateView loadingView;

    /**
     * Kept in a field because each evaluation of a method reference creates a new object; removal
     * in onDestroyView must pass the very instance that onActivityCreated registered.
     */
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = this::onBackStackChanged;

    /**
     * @return a new dialog instance containing all or the desired filter settings from the server.
     */
    public static FilterModuleFragment newInstance(@NonNull DataSource2 dataSource) {
        // Passes true for resetFilterType, so the reset menu entry of such an instance also clears
        // the selected ooi type.
        return createInstance(dataSource, true);
    }

    /**
     * Instantiate a new dialog with the provided arguments that is responsible for showing filters.
     * Important: mind your passed data source as depending on it, the filter values will be based
     * on that.
     *
     * @return a new dialog instance containing all or the desired filter settings from the server.
     */
    public static FilterModuleFragment createInstance(@NonNull DataSource2 dataSource, boolean resetFilterType) {
        // Because && binds tighter than ||, this reads as null or (neither FILTER nor
        // REPOSITORY_QUERY); a FILTER source passes, while any other type throws before a fragment
        // is built.
        if (dataSource == null
                || dataSource.getType() != DataSource2.DataSourceType.FILTER
                && dataSource.getType() != DataSource2.DataSourceType.REPOSITORY_QUERY) {
            throw new IllegalArgumentException("FilterModuleFragment does not support " + dataSource);
        }
        // The argument keys matter: ooi_data_source is read by onCreate and onApplyClicked, and
        // reset_filter_type by onMenuItemClicked.
        Bundle bundle = new Bundle();
        bundle.putInt("module_title_id", R.string.filter);
        bundle.putParcelable("ooi_data_source", dataSource);
        bundle.putBoolean("reset_filter_type", resetFilterType);
        FilterModuleFragment filterModuleFragment = new FilterModuleFragment();
        filterModuleFragment.setArguments(bundle);
        return filterModuleFragment;
    }

    /**
     * Notification that the user has successfully picked some ooi types of interest.
     *
     * @param validOoiTypes The types of ooi type the user has selected. Note that ooi types
     *                      do not include invalid entries.
     */
    @Override
    public void onOoiTypesSelected(@NonNull OoiTypePickerDialog almeRixDialog, @NonNull List<OoiType> validOoiTypes) {
        // The previous type is captured before any change so the comparison at the end can tell
        // whether the selection really switched.
        OoiType oldOoiType = viewModel.getSource().getOoiType();

        // Only a list of exactly one non-null type that SearchType.from maps is kept; an empty
        // list, several types or an unsearchable type all clear the ooi type to null.
        if (validOoiTypes != null && validOoiTypes.size() == 1 && validOoiTypes.get(0) != null && (SearchType.from(validOoiTypes.get(0)) != null)) {
            //Should only be displayed for ooi types that can be searched for
            viewModel.getSource().setOoiType(validOoiTypes.get(0));
            // Types that have a category filter type open the category picker straight away, so
            // choosing such a type leads directly into picking its categories.
            if (CategoryFilterType.Companion.from(validOoiTypes.get(0)) != null) {
                //start category picker
                openCategoryPicker();
            }
        } else {
            viewModel.getSource().setOoiType(null);
        }

        // Compared by identity; only a real change clears the builder and rebuilds the filters
        // through resetSelection, so picking the same type again keeps the current filters.
        if (oldOoiType != viewModel.getSource().getOoiType()) {
            resetSelection();
        }
    }

    /**
     * Called when the active state of a tree item has changed.
     *
     * @param selectionFragment the selection picker fragment which is currently displayed.
     * @param changedItem       the item which was de-/selected.
     * @param isSelected        true if its selected, false if not.
     * @param selectedItems     a list of items which are selected at this moment
     */
    @Override
    public void onTreeItemSelected(SelectionFragment selectionFragment, AlmeRixFragment.TreeItem changedItem, boolean isSelected, List<AlmeRixFragment.TreeItem> selectedItems) {

        // Ids and types come from populateFilters in the forms settingName//value and
        // parameterType//groupType//invert; an item with a null field or too few parts is ignored
        // by the guard below.
        String[] idSplit = null;
        if (changedItem.getId() != null) {
            idSplit = changedItem.getId().split("//");
        }

        String[] typeSplit = null;
        if (changedItem.getType() != null) {
            typeSplit = changedItem.getType().split("//");
        }

        if (idSplit == null || idSplit.length < 2 || typeSplit == null || typeSplit.length < 3) {
            return;
        }

        String settingName = idSplit[0];
        String settingValue = idSplit[1];

        String parameterType = typeSplit[0];
        String groupType = typeSplit[1];
        // inverted values are selected when their item is deselected
        boolean selected = Boolean.parseBoolean(typeSplit[2]) != isSelected;

        // Multi-value parameters collect several values under one setting name; any other
        // parameter type holds a single value that is set or removed.
        if (Parameter.Type.MULTI_VALUE.mRawValue.equals(parameterType)) {
            if (selected) {
                // A single select group backed by a multi-value parameter first drops all stored
                // values, so after the add exactly one value is left.
                if (FilterUIGroup.Type.SINGLE_SELECT.mRawValue.equals(groupType)) {
                    //remove all to behave like a single select from here on because it's selected
                    viewModel.getSource().getBuilder().remove(settingName);
                }
                viewModel.getSource().getBuilder().addMultiValueParameterValue(settingName, settingValue);
            } else {
                viewModel.getSource().getBuilder().removeMultiValueParameterValue(settingName, settingValue);
            }
        } else {
            // For non-multi-value parameters a selection overwrites the setting and a deselection
            // removes it completely.
            if (selected) {
                viewModel.getSource().getBuilder().set(settingName, settingValue);
            } else {
                viewModel.getSource().getBuilder().remove(settingName);
            }
        }

        // The sub text is rebuilt from the titles of the selected tree items passed in, not from
        // the builder; without an active button there is nothing to update.
        if (activeSelectionButton != null) {
            List<String> selectedValues = new ArrayList<>();
            for (AlmeRixFragment.TreeItem treeItem : selectedItems) {
                selectedValues.add(treeItem.getTitle());
            }
            setSubTextFromList(activeSelectionButton, selectedValues);
        }
    }

    @Override
    public void onCategorySelectionChanged(List<CategoryTree> categories) {
        // The old ids are read from the built query before the builder is changed, so the
        // comparison at the end sees the state before this call.
        Set<String> oldCategories = CollectionUtils.safe(viewModel.getSource().buildQuery().getCategories());
        Set<String> newCategories = CollectionUtils.asIdSet(categories);

        // Replaces the builder's category set with the ids of the chosen trees.
        viewModel.getSource().getBuilder().categories(newCategories);

        // With no category left, the sub text falls back to the content type title through
        // updateCategories with null ids, or is cleared when no ooi type is set.
        if (categories.isEmpty()) {
            //reset activity
            OoiType ooiType = viewModel.getSource().getOoiType();
            if (ooiType != null) {
                updateCategories(ooiType, null);
            } else {
                ooiSelectionButton.setSubText("");
            }
        } else {
            // With categories chosen, the button offers a change and lists the category titles
            // joined with commas.
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));
            ooiSelectionButton.setSubText(UriBuilder.joinTokens(", ", categories, Category::getTitle));
        }

        // reload search settings only when categories were changed
        categoriesChanged = categoriesChanged || !oldCategories.equals(newCategories);
    }

    @Override
    public void onButtonClick(AlertDialogFragment alertDialogFragment, int which) {

        // Dialog tags are built by showMonthPickerFrom and showMonthPickerTo as setting name plus
        // suffix; dialogs with other tags are ignored here.
        String tag = alertDialogFragment.getTag();

        if (tag != null && !tag.isEmpty() && (tag.endsWith("_month_picker_from") || tag.endsWith("_month_picker_to"))) {

            if (tag.endsWith("_month_picker_from")) {

                // Removing the suffix gives the setting name, which bindSettingView set as the tag
                // of the month range row.
                String tagBase = tag.replace("_month_picker_from", "");

                View filterItem = filterContainer.findViewWithTag(tagBase);
                SelectionButton buttonFrom = filterItem.findViewById(R.id.filter_module_item_date_from);
                SelectionButton buttonTo = filterItem.findViewById(R.id.filter_module_item_date_to);

                String relevantValue = null;
                // which indexes both arrays: tags hold the month values and items hold their
                // titles; an index outside either array leaves that value null.
                if (alertDialogFragment.getDialogTags() != null && alertDialogFragment.getDialogTags().length > which) {
                    relevantValue = alertDialogFragment.getDialogTags()[which];
                }

                String valueTitle = null;
                if (alertDialogFragment.getDialogItems() != null && alertDialogFragment.getDialogItems().length > which) {
                    valueTitle = alertDialogFragment.getDialogItems()[which];
                }

                // The from button shows the chosen title; the builder is updated only once the to
                // end also has a value.
                buttonFrom.setValueText(valueTitle);

                // The other end's title is mapped back to its value by position: if the to button
                // shows the third title, indexOf gives 2 and the value is the entry at index 2 of
                // the values array, so both arrays must list months in the same order.
                if (buttonTo.getValueText() != null) {
                    int index = Arrays.asList(requireContext().getResources().getStringArray(R.array.month_picker_dialog_titles))
                            .indexOf(buttonTo.getValueText());
                    String valueToDate = requireContext().getResources().getStringArray(R.array.month_picker_dialog_values)[index];
                    viewModel.getSource().getBuilder().set(tagBase, relevantValue, valueToDate);
                }

            }

            // Mirror of the from branch: the chosen value becomes the upper end and the from
            // button's title is mapped back to the lower end.
            if (tag.endsWith("_month_picker_to")) {

                String tagBase = tag.replace("_month_picker_to", "");

                View filterItem = filterContainer.findViewWithTag(tagBase);
                SelectionButton buttonFrom = filterItem.findViewById(R.id.filter_module_item_date_from);
                SelectionButton buttonTo = filterItem.findViewById(R.id.filter_module_item_date_to);

                String relevantValue = null;
                if (alertDialogFragment.getDialogTags() != null && alertDialogFragment.getDialogTags().length > which) {
                    relevantValue = alertDialogFragment.getDialogTags()[which];
                }

                String valueTitle = null;
                if (alertDialogFragment.getDialogItems() != null && alertDialogFragment.getDialogItems().length > which) {
                    valueTitle = alertDialogFragment.getDialogItems()[which];
                }

                buttonTo.setValueText(valueTitle);

                if (buttonFrom.getValueText() != null) {
                    int index = Arrays.asList(requireContext().getResources().getStringArray(R.array.month_picker_dialog_titles))
                            .indexOf(buttonFrom.getValueText());
                    String valueFromDate = requireContext().getResources().getStringArray(R.array.month_picker_dialog_values)[index];
                    // Writes the pair as a range under the setting name, lower end first.
                    viewModel.getSource().getBuilder().set(tagBase, valueFromDate, relevantValue);
                }

            }

        }

    }

    /**
     * Appends a full-width line one dp high in the separator color at the end of the container, so
     * calls must come in layout order.
     */
    public final void addDividerLine() {
        View horizontalLine = new View(getContext());
        horizontalLine.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_gray_separator));
        filterContainer.addView(horizontalLine, filterContainer.getChildCount(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPixelSize(requireContext(), 1.0f)));
    }

    /**
     * Appends an empty 16 dp view at the end of the container to separate groups vertically.
     */
    public final void addSpacer() {
        View spacer = new View(getContext());
        filterContainer.addView(spacer, filterContainer.getChildCount(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPixelSize(requireContext(), 16f)));
    }

    /**
     * Bind the provided view which represents a server setting to the supplied filter setting.
     * Use this method whenever a new view for the setting has to be inserted into the dialog.
     *
     * @param filterSetting be careful, not null.
     */
    public final void bindSettingView(@NonNull final FilterSetting filterSetting, @NonNull final View filterItem, LayoutInflater layoutInflater) {
        // The view must be a FilterItem (one of the wrapper layouts inflated in populateFilters);
        // header and secondaryBox are looked up inside it.
        FilterItem filterItem2 = (FilterItem) filterItem;
        final LinearLayout header = (LinearLayout) filterItem.findViewById(R.id.filter_module_item_header);
        final LinearLayout secondaryBox = (LinearLayout) filterItem.findViewById(R.id.filter_module_secondary_box);
        // Group type decides checkbox versus radio behaviour, the parameter type decides whether
        // values become sub rows; both flags are reused by the branches below.
        boolean isMultiSelect = filterSetting.getUI().getGroup().getType() == FilterUIGroup.Type.MULTI_SELECT;
        boolean isMultiValue = (filterSetting.getFilter().getType() == Parameter.Type.MULTI_VALUE);

        // Each UI type builds its own widgets inside secondaryBox and wires listeners that write
        // into the builder.
        switch (filterSetting.getUI().getType()) {
            case SELECT:
                if (isMultiValue) {
                    // A multi-value select becomes one sub row per value, so the header and its
                    // divider are hidden and the rows themselves are the content.
                    final Iterator<FilterValue> filterValueIterator = filterSetting.getUI().getValues().iterator();

                    header.setVisibility(View.GONE);
                    filterItem.findViewById(R.id.divider_line_view).setVisibility(View.GONE);

                    // Any value already selected, including default or inverted fallbacks from
                    // getSelectedValues, marks the group as changed.
                    Set<FilterValue> selectedValues = getSelectedValues(filterSetting);
                    filterChanged = !selectedValues.isEmpty();
                    while (filterValueIterator.hasNext()) {
                        final FilterValue filterValue = filterValueIterator.next();
                        // Each sub row gets a fresh generated id so rows from different settings
                        // never share an id.
                        final int filterValueViewId = View.generateViewId();

                        View subSelectItemContainer;
                        if (isMultiSelect) {
                            subSelectItemContainer = layoutInflater.inflate(R.layout.view_filter_module_multi_select_item, secondaryBox, false);
                            final CheckBox checkbox = subSelectItemContainer.findViewById(R.id.filter_module_item_checkbox);

                            // The box is checked before the listener is attached, so restoring
                            // state does not call onMultiCheckChanged and write the value again.
                            if (selectedValues.contains(filterValue)) {
                                ((CheckBox) subSelectItemContainer.findViewById(R.id.filter_module_item_checkbox)).setChecked(true);
                            }

                            checkbox.setOnCheckedChangeListener((button, isChecked) -> {
                                onMultiCheckChanged(filterValue, filterSetting, button, isChecked);
                            });

                            // Tapping anywhere on the row flips the checkbox, which then fires the
                            // checked listener above.
                            subSelectItemContainer.setOnClickListener((clickedView) -> {
                                toggleCheckBox(checkbox, clickedView);
                            });
                            filterItem2.addChildItem(subSelectItemContainer);

                        } else {
                            // In a single select group the values become radio rows; clicks go to
                            // onRadioClicked, which toggles through the wrapper and writes the
                            // builder.
                            subSelectItemContainer = layoutInflater.inflate(R.layout.view_filter_module_single_select_item, secondaryBox, false);

                            if (selectedValues.contains(filterValue)) {
                                ((RadioButton) subSelectItemContainer.findViewById(R.id.filter_module_item_radio_button)).setChecked(true);
                            }

                            subSelectItemContainer.setOnClickListener((clickedView) -> {
                                onRadioClicked(filterItem, filterValue, filterSetting, clickedView);
                            });
                            filterItem2.addChildItem(subSelectItemContainer);

                        }
                        // The raw filter value is stored as the row tag.
                        subSelectItemContainer.setTag(filterValue.getValue());
                        subSelectItemContainer.setId(filterValueViewId);
                        secondaryBox.addView(subSelectItemContainer);
                        // Inflating with attachToRoot true adds a divider line after every row
                        // directly into secondaryBox.
                        layoutInflater.inflate(R.layout.view_divider_line, secondaryBox, true);

                        if (filterValue.getTitle() != null) {
                            ((TextView) subSelectItemContainer.findViewById(R.id.filter_module_item_label)).setText(filterValue.getTitle());
                        }
                    }
                } else {
                    // A setting that is not multi-value is shown as one toggle row with the
                    // setting title as label.
                    if (filterSetting.getTitle() != null) {
                        ((TextView) header.findViewById(R.id.filter_module_item_label)).setText(filterSetting.getTitle());
                    }

                    // A non-null string value means the setting is present in the current query,
                    // which decides the initial checked state.
                    GetQuery filter = viewModel.getSource().buildQuery();
                    String filterValue = filter.getStringValue(filterSetting.getName());

                    if (filterValue != null) {
                        if (!isMultiSelect) {
                            switch (filterSetting.getFilter().getType()) {
                                // A range counts as selected only when both stored ends equal the
                                // first two UI values; with UI values a and b, a stored range of a
                                // to b checks the row and any other range leaves it unchecked.
                                case RANGE:

                                    Pair<String, String> selectedRange = filter.getStringRange(filterSetting.getName());

                                    if (filterSetting.getUI().getValues().get(0).getValue().equals(selectedRange.getFirst()) &&
                                            filterSetting.getUI().getValues().get(1).getValue().equals(selectedRange.getSecond())) {
                                        filterItem2.setChecked(true);
                                        filterChanged = true;
                                    }
                                    break;
                                // Single values and booleans are checked when the stored value
                                // equals the first UI value.
                                case SINGLE_VALUE:
                                case BOOL:

                                    if (filterSetting.getUI().getValues().get(0).getValue().equals(filterValue)) {
                                        filterItem2.setChecked(true);
                                        filterChanged = true;
                                    }
                                    break;
                            }
                        } else {
                            filterItem2.setChecked(true);
                            filterChanged = true;
                        }
                    }

                    // Multi-select rows carry a checkbox whose changes go through
                    // onSingleCheckChanged.
                    if (isMultiSelect) {
                        ((CheckBox) filterItem.findViewById(R.id.filter_module_item_checkbox)).setOnCheckedChangeListener((button, isChecked) -> {
                            onSingleCheckChanged(filterSetting, button, isChecked);
                        });
                    }

                    // The whole row is clickable; onItemClicked resets the item and writes the
                    // builder for single select groups.
                    filterItem.setOnClickListener((clickedView) -> {
                        onItemClicked(isMultiSelect, filterSetting, clickedView);
                    });
                }

                break;

            case VALUE_SLIDER:
                if (filterSetting.getTitle() != null) {
                    ((TextView) header.findViewById(R.id.filter_module_item_label)).setText(filterSetting.getTitle());
                }
                // Slider positions are indices into the values list, so with four values the bar
                // runs from 0 to 3.
                layoutInflater.inflate(R.layout.view_filter_module_value_slider, secondaryBox, true);
                final SeekBar valueSeekBar = secondaryBox.findViewById(R.id.filter_module_item_value_slider);
                //Calculate min max ids
                valueSeekBar.setMax(filterSetting.getUI().getValues().size() - 1);

                // Moves the thumb to the first value, in UI order, that is currently selected;
                // with none selected the progress stays where the bar starts.
                Set<FilterValue> selectedValues = getSelectedValues(filterSetting);

                if (!selectedValues.isEmpty()) {
                    for (int i = 0; i < filterSetting.getUI().getValues().size(); ++i) {
                        if (selectedValues.contains(filterSetting.getUI().getValues().get(i))) {
                            valueSeekBar.setProgress(i);
                            break;
                        }
                    }
                }

                // A UI title containing {0} is shown with the current value's title in place of
                // the marker, both now and on every change.
                final boolean containsValueMarker = filterSetting.getUI().getTitle() != null && filterSetting.getUI().getTitle().contains("{0}");

                if (containsValueMarker) {
                    if (filterSetting.getUI().getValues().get(valueSeekBar.getProgress()).getTitle() != null) {
                        ((TextView) header.findViewById(R.id.filter_module_item_value)).setText(filterSetting.getUI().getTitle().replace("{0}", filterSetting.getUI().getValues().get(valueSeekBar.getProgress()).getTitle()));
                    }
                }

                // Attached after the initial setProgress, so restoring the position does not write
                // the builder; each later move stores the value at the new index as the setting.
                valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (containsValueMarker) {
                            if (filterSetting.getUI().getValues().get(progress).getTitle() != null) {
                                ((TextView) header.findViewById(R.id.filter_module_item_value)).setText(filterSetting.getUI().getTitle().replace("{0}", filterSetting.getUI().getValues().get(progress).getTitle()));
                            }
                        }

                        viewModel.getSource().getBuilder().set(filterSetting.getName(), filterSetting.getUI().getValues().get(progress).getValue());

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                break;
            case RANGE_SLIDER:
                // A range slider is only built when the setting has a values list.
                if (filterSetting.getUI().getValues() != null) {
                    if (filterSetting.getTitle() != null) {
                        ((TextView) header.findViewById(R.id.filter_module_item_label)).setText(filterSetting.getTitle());
                    }
                    View slider = layoutInflater.inflate(R.layout.view_filter_module_range_slider, secondaryBox, false);
                    secondaryBox.addView(slider);
                    final RangeBar rangeBarSeekBar = (RangeBar) secondaryBox.findViewById(R.id.filter_module_range_bar);
                    // One tick per value, so thumb indices map directly onto the values list.
                    int rangeTickCount = filterSetting.getUI().getValues().size();
                    rangeBarSeekBar.setTickCount(rangeTickCount);
                    // The last value being non-empty decides setAllowLastValueOnly; an empty list
                    // gives false.
                    boolean allowLastValueOnly = rangeTickCount > 0
                            && !Objects.equals(filterSetting.getUI().getValues().get(rangeTickCount - 1).getValue(), "");
                    rangeBarSeekBar.setAllowLastValueOnly(allowLastValueOnly);
                    // In right-to-left layouts the bar is turned by 180 degrees so it runs in
                    // reading direction.
                    if (getContext().getResources().getBoolean(R.bool.is_right_to_left)) {
                        rangeBarSeekBar.setRotation(180f);
                    }

                    GetQuery filter = viewModel.getSource().buildQuery();

                    if (filter.getStringValue(filterSetting.getName()) != null) {
                        Pair<String, String> range = null;

                        // Activity scale ranges are stored per difficulties group id, so the pair
                        // for this setting's group is looked up; other settings store a plain
                        // range.
                        if (filterSetting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE) {
                            Map<String, Pair<String, String>> activityScaleValues = viewModel.getSource().buildQuery().getActivityScaleValues(filterSetting.getName());
                            if (activityScaleValues != null) {
                                String difficultiesGroupId = filterSetting.getFilter().getDifficultiesGroupId();
                                range = activityScaleValues.get(difficultiesGroupId);
                            }
                        } else {
                            range = filter.getStringRange(filterSetting.getName());
                        }

                        if (range != null) {
                            // Each bound is matched against the value list and the last match
                            // wins; a bound that matches nothing leaves minId at 0 or maxId at the
                            // value count. With values 1, 2, 3, 4 and a stored range of 2 to 4,
                            // the thumbs go to 1 and 3.
                            int minId = 0;
                            int maxId = filterSetting.getUI().getValues().size();

                            for (int i = 0; i < maxId; ++i) {
                                if (filterSetting.getUI().getValues().get(i).getValue().equals(range.getFirst())) {
                                    minId = i;
                                }
                                if (filterSetting.getUI().getValues().get(i).getValue().equals(range.getSecond())) {
                                    maxId = i;
                                }
                            }

                            rangeBarSeekBar.setThumbIndices(minId, maxId);
                        } else {
                            Logger2.error(this.getClass().getName(), "There was an error trying to get the range out of: " + filter.getStringValue(filterSetting.getName()));
                        }
                    }

                    // The value label needs both {0} and {1} in the UI title and titles on both
                    // thumb values; the left and right thumb titles replace the markers.
                    if (filterSetting.getUI().getTitle() != null &&
                            filterSetting.getUI().getTitle().contains("{0}") && filterSetting.getUI().getTitle().contains("{1}") &&
                            filterSetting.getUI().getValues().get(rangeBarSeekBar.getLeftIndex()).getTitle() != null &&
                            filterSetting.getUI().getValues().get(rangeBarSeekBar.getRightIndex()).getTitle() != null) {
                        ((TextView) header.findViewById(R.id.filter_module_item_value)).setText(filterSetting.getUI().getTitle().replace("{0}", filterSetting.getUI().getValues().get(rangeBarSeekBar.getLeftIndex()).getTitle()).replace("{1}", filterSetting.getUI().getValues().get(rangeBarSeekBar.getRightIndex()).getTitle()));
                    }

                    // Thumb moves go through onRangeChanged, which updates the label and writes or
                    // removes the range.
                    rangeBarSeekBar.setOnRangeBarChangeListener((seekBar, leftThumbIndex, rightThumbIndex) -> {
                        onRangeChanged(filterSetting, header, seekBar, leftThumbIndex, rightThumbIndex);
                    });


                }
                break;
            case DATE_PICKER:
                if (filterSetting.getTitle() != null) {
                    ((TextView) header.findViewById(R.id.filter_module_item_label)).setText(filterSetting.getTitle() + "Todo");
                }
                break;
            // The label comes from the setting title, or from the group title when the setting has
            // none.
            case DATE_RANGE_PICKER:
                if (filterSetting.getTitle() != null) {
                    ((TextView) header.findViewById(R.id.filter_module_item_label)).setText(filterSetting.getTitle());
                } else {
                    if (filterSetting.getUI().getGroup().getTitle() != null) {
                        ((TextView) header.findViewById(R.id.filter_module_item_label)).setText(filterSetting.getUI().getGroup().getTitle());
                    }
                }
                filterItem.findViewById(R.id.divider_line_view).setVisibility(View.GONE);
                layoutInflater.inflate(R.layout.view_filter_module_date_range_picker, secondaryBox, true);
                final SelectionButton buttonFrom = filterItem.findViewById(R.id.filter_module_item_date_from);
                final SelectionButton buttonTo = filterItem.findViewById(R.id.filter_module_item_date_to);
                int white = ContextCompat.getColor(getContext(), R.color.oa_white);
                ColorDrawable colorDrawableWhite = new ColorDrawable(white);
                buttonFrom.setDividerColor(colorDrawableWhite);
                buttonTo.setDividerColor(colorDrawableWhite);
                // The setting name as tag lets onDateChanged, the button listeners and
                // onButtonClick find this row again later.
                filterItem.setTag(filterSetting.getName());
                // selectable dates range from 1 February 2000 to 1 February two years from now
                Calendar minTime = Calendar.getInstance();
                minTime.set(2000, Calendar.FEBRUARY, 1);
                // The upper bound keeps the current time of day and only replaces year, month and
                // day, with the year taken as the current year plus two.
                Calendar maxTime = Calendar.getInstance();
                int year = maxTime.get(Calendar.YEAR);
                maxTime.set(year + 2, Calendar.FEBRUARY, 1);
                long minSelectableDate = minTime.getTimeInMillis();
                long maxSelectableDate = maxTime.getTimeInMillis();
                // These defaults are what the pickers open on when neither the query nor the
                // button text provides a date.
                long selectedDateFrom = minSelectableDate;
                // by default the selection ends 14 days after the earliest selectable date
                long selectedDateTo = minSelectableDate + TimeUnit.DAYS.toMillis(14);
                try {
                    // the setting's own values limit the selectable range
                    if (filterSetting.getUI().getValues().size() >= 2) {
                        String minDate = filterSetting.getUI().getValues().get(0).getValue();
                        String maxDate = filterSetting.getUI().getValues().get(1).getValue();

                        // Empty values leave the default bound; a non-empty ISO value becomes the
                        // bound and is also shown on its button.
                        if (!minDate.equals("")) {
                            Date parsedDate = isoDateFormat.parse(minDate);
                            buttonFrom.setValueText(dateFormat.format(parsedDate));
                            minSelectableDate = parsedDate.getTime();
                        }

                        if (!maxDate.equals("")) {
                            Date parsedDate = isoDateFormat.parse(maxDate);
                            buttonTo.setValueText(dateFormat.format(parsedDate));
                            maxSelectableDate = parsedDate.getTime();
                        }
                    }

                    GetQuery filter = viewModel.getSource().buildQuery();
                    //Check for provided values if no filters have been changed before as in this case, the current filter settings override these
                    if (!filterChanged && filter.getStringValue(filterSetting.getName()) != null) {
                        Pair<String, String> stringRange = filter.getStringRange(filterSetting.getName());
                        if (stringRange != null) {

                            // The upper end may be null or empty and is then skipped; the lower
                            // end is read without a null check.
                            if (!stringRange.getFirst().equals("")) {
                                Date parsedDate = isoDateFormat.parse(stringRange.getFirst());
                                buttonFrom.setValueText(dateFormat.format(parsedDate));
                                selectedDateFrom = parsedDate.getTime();
                            }

                            if (stringRange.getSecond() != null && !stringRange.getSecond().equals("")) {
                                Date parsedDate = isoDateFormat.parse(stringRange.getSecond());
                                buttonTo.setValueText(dateFormat.format(parsedDate));
                                selectedDateTo = parsedDate.getTime();
                            }
                            // Found values mark the group as changed and check the row, so later
                            // settings in the same group no longer prefill.
                            filterChanged = true;
                            ((FilterItem) filterItem).setChecked(true);
                        } else {
                            Logger2.error(this.getClass().getName(), "Error while parsing the provided selected dates in date range picker: " + filter.getStringValue(filterSetting.getName()));
                        }
                    }
                } catch (ParseException e) {
                    // A parse failure stops the rest of the block; dates parsed before it stay in
                    // effect.
                    Logger2.error(this.getClass().getName(), "Error while parsing the provided dates in date range picker.");
                }

                // Effectively final copies, because the anonymous listeners below can only capture
                // such locals.
                final long finalMinSelectableDate = minSelectableDate;
                final long finalMaxSelectableDate = maxSelectableDate;
                final long finalSelectedDateFrom = selectedDateFrom;
                final long finalSelectedDateTo = selectedDateTo;

                buttonFrom.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The row is looked up again at click time, so the check uses whatever
                        // both buttons show at that moment.
                        View item = filterContainer.findViewWithTag(filterSetting.getName());
                        SelectionButton toSelect = item.findViewById(R.id.filter_module_item_date_to);
                        SelectionButton fromSelect = item.findViewById(R.id.filter_module_item_date_from);
                        long selectedDate = finalSelectedDateFrom;
                        // Long.MAX_VALUE stands for no chosen end date, so Math.min below falls
                        // back to the upper bound; once an end date is shown, the from picker
                        // cannot go past it.
                        long chosenToDate = Long.MAX_VALUE;
                        // Time check for maximum possible selection date
                        try {
                            String maxDateStr = toSelect.getValueText();
                            if (maxDateStr != null && !maxDateStr.equals("")) {
                                chosenToDate = dateFormat.parse(maxDateStr).getTime();
                            }

                            String selectedDateStr = fromSelect.getValueText();
                            if (selectedDateStr != null && !selectedDateStr.equals("")) {
                                selectedDate = dateFormat.parse(selectedDateStr).getTime();
                            }
                        } catch (ParseException e) {
                            Logger2.error(getClass().getName(), "Error while parsing the to date in date range picker.");
                        }
                        // The _from suffix in the dialog tag is how onDateChanged knows which
                        // button to update.
                        DatePickerFragment fragment = DatePickerFragment.newInstanceWithRange(selectedDate, finalMinSelectableDate, Math.min(chosenToDate, finalMaxSelectableDate));
                        showDialog(fragment, filterSetting.getName() + "_from");
                    }
                });

                buttonTo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        View item = filterContainer.findViewWithTag(filterSetting.getName());
                        SelectionButton fromSelect = item.findViewById(R.id.filter_module_item_date_from);
                        SelectionButton toSelect = item.findViewById(R.id.filter_module_item_date_to);
                        long selectedDate = finalSelectedDateTo;
                        // Zero stands for no chosen start date, so Math.max falls back to the
                        // lower bound; a chosen start becomes the earliest date the to picker
                        // offers.
                        long chosenFromDate = 0L;
                        // Time check for minimum possible selection date
                        try {
                            String minDateStr = fromSelect.getValueText();
                            if (minDateStr != null && !minDateStr.equals("")) {
                                chosenFromDate = dateFormat.parse(minDateStr).getTime();
                            }

                            String selectedDateStr = toSelect.getValueText();
                            if (selectedDateStr != null && !selectedDateStr.equals("")) {
                                selectedDate = dateFormat.parse(selectedDateStr).getTime();
                            }
                        } catch (ParseException e) {
                            Logger2.error(getClass().getName(), "Error while parsing the from date in date range picker.");
                        }

                        DatePickerFragment fragment = DatePickerFragment.newInstanceWithRange(selectedDate, Math.max(chosenFromDate, finalMinSelectableDate), finalMaxSelectableDate);
                        // The _to suffix routes the picked date to the to button in onDateChanged.
                        showDialog(fragment, filterSetting.getName() + "_to");
                    }
                });
                // Clicking the row itself resets it and writes or removes the dates through
                // onRangeItemClicked.
                filterItem.setOnClickListener((view) -> {
                    onRangeItemClicked(view);
                });
                break;
            case MONTH_RANGE_PICKER:
                // hide the header radio button
                header.findViewById(R.id.filter_module_item_radio_button).setVisibility(View.GONE);
                if (filterSetting.getTitle() != null) {
                    ((TextView) header.findViewById(R.id.filter_module_item_label)).setText(filterSetting.getTitle());
                } else {
                    if (filterSetting.getUI().getGroup().getTitle() != null) {
                        ((TextView) header.findViewById(R.id.filter_module_item_label)).setText(filterSetting.getUI().getGroup().getTitle());
                    }
                }

                // setup sub buttons
                filterItem.findViewById(R.id.divider_line_view).setVisibility(View.GONE);
                // Month ranges reuse the date range layout, so the same from and to button ids
                // serve both pickers.
                layoutInflater.inflate(R.layout.view_filter_module_date_range_picker, secondaryBox, true);

                final SelectionButton monthSelectionButtonFrom = filterItem.findViewById(R.id.filter_module_item_date_from);
                final SelectionButton monthSelectionButtonTo = filterItem.findViewById(R.id.filter_module_item_date_to);

                int whiteMonthRangePicker = ContextCompat.getColor(requireContext(), R.color.oa_white);
                ColorDrawable colorDrawableWhiteMonthRangePicker = new ColorDrawable(whiteMonthRangePicker);

                monthSelectionButtonFrom.setDividerColor(colorDrawableWhiteMonthRangePicker);
                monthSelectionButtonTo.setDividerColor(colorDrawableWhiteMonthRangePicker);

                // needed for the UI update logic
                filterItem.setTag(filterSetting.getName());

                // update ui at startup

                GetQuery filterForMonthRangePicker = viewModel.getSource().buildQuery();

                //Check for provided values if no filters have been changed before as in this case, the current filter settings override these
                if (!filterChanged && filterForMonthRangePicker.getStringValue(filterSetting.getName()) != null) {
                    // Stored values are month numbers starting at 1 and are turned into titles by
                    // position: a stored 3 shows the title at index 2; only digit-only strings are
                    // used.
                    Pair<String, String> stringRange = filterForMonthRangePicker.getStringRange(filterSetting.getName());
                    if (stringRange != null) {

                        if (stringRange.getFirst() != null && !stringRange.getFirst().equals("") && TextUtils.isDigitsOnly(stringRange.getFirst())) {
                            monthSelectionButtonFrom.setValueText(requireContext().getResources().getStringArray(R.array.month_picker_dialog_titles)[Integer.parseInt(stringRange.getFirst()) - 1]);
                        }

                        if (stringRange.getSecond() != null && !stringRange.getSecond().equals("") && TextUtils.isDigitsOnly(stringRange.getSecond())) {
                            monthSelectionButtonTo.setValueText(requireContext().getResources().getStringArray(R.array.month_picker_dialog_titles)[Integer.parseInt(stringRange.getSecond()) - 1]);
                        }

                        // Like the date picker, a prefilled month range checks the row and stops
                        // later prefills in this group.
                        filterChanged = true;
                        ((FilterItem) filterItem).setChecked(true);
                    } else {
                        Logger2.error(this.getClass().getName(), "Error while parsing the provided selected dates in date range picker: " + filterForMonthRangePicker.getStringValue(filterSetting.getName()));
                    }
                }


                // Both buttons open a list dialog whose result comes back to onButtonClick through
                // the dialog tag.
                monthSelectionButtonFrom.setOnClickListener((view) -> {
                    showMonthPickerFrom(filterSetting, view);
                });

                monthSelectionButtonTo.setOnClickListener((view) -> {
                    showMonthPickerTo(filterSetting, view);
                });

                break;
            default:
                // Unknown UI types are logged and leave the row with just its header.
                Logger2.error(this.getClass().getName(), "Unknown UI render type for server provided filter setting!");
                break;
        }

    }

    /**
     * Gives the values of this setting that count as selected, falling back to a default, inverted
     * or empty value when the query holds none.
     */
    public final Set<FilterValue> getSelectedValues(FilterSetting filterSetting) {
        boolean isMultiSelect = filterSetting.getUI().getGroup().getType() == FilterUIGroup.Type.MULTI_SELECT;
        boolean isSelectType = (filterSetting.getUI().getType() == FilterUI.Type.SELECT);

        GetQuery filter = viewModel.getSource().buildQuery();
        List<String> selectedValues;
        // A select setting in a single select group stores one string, wrapped into a list; every
        // other setting is read as a list of values.
        if (isSelectType && !isMultiSelect) {
            String repositoryQuerySingleFilter = filter.getStringValue(filterSetting.getName());
            selectedValues = CollectionUtils.wrap(repositoryQuerySingleFilter);
        } else {
            selectedValues = filter.getStringValues(filterSetting.getName());
        }

        // A missing list becomes empty and null entries are removed, so the emptiness check below
        // only sees real values.
        selectedValues = selectedValues == null ? new ArrayList<>() : selectedValues;
        CollectionUtils.removeNulls(selectedValues);

        // A setting listed as removed must not fall back to its default value.
        boolean valueRemoved = filter.getRemovedParameters().contains(filterSetting.getName());

        // With stored values, the result is every non-inverted UI value whose raw value is among
        // them.
        if (!selectedValues.isEmpty()) {
            Set<FilterValue> values = new HashSet<>();
            for (FilterValue filterValue : filterSetting.getUI().getValues()) {
                if (selectedValues.contains(filterValue.getValue()) && !filterValue.isInvert()) {
                    values.add(filterValue);
                }
            }
            return values;
        } else {
            // Without stored values a fallback is picked; the loop keeps the last default, last
            // inverted and last empty value it meets.
            FilterValue defaultValue = null;
            FilterValue notInDefaultValue = null;
            FilterValue emptyValue = null;

            for (FilterValue filterValue : filterSetting.getUI().getValues()) {
                if (filterValue.isDefault()) {
                    defaultValue = filterValue;
                }
                if (filterValue.isInvert()) {
                    notInDefaultValue = filterValue;
                }
                if (filterValue.getValue().isEmpty()) {
                    emptyValue = filterValue;
                }
            }


            // Priority is the default value (unless removed), then the inverted value, then the
            // empty one, else nothing; for values x (default) and y (inverted) the result is x, or
            // y once the setting was removed.
            if (defaultValue != null && !valueRemoved) {
                return CollectionUtils.wrapInSet(defaultValue);
            } else if (notInDefaultValue != null) {
                return CollectionUtils.wrapInSet(notInDefaultValue);
            } else if (emptyValue != null) {
                return CollectionUtils.wrapInSet(emptyValue);
            } else {
                return new HashSet<>();
            }
        }
    }

    /**
     * Finds the title of the content type that matches the given ooi type.
     *
     * @param ooiType          the type to filter.
     * @param availableOoiType a list of available types retrieved by the Api which probably
     *                         contains the title of the desired type.
     * @return returns the title of the complete content type or null.
     */
    public final String findContentTypeTitle(OoiType ooiType, List<ContentType> availableOoiType) {
        // Returns the title of the first content type whose name is identical to the ooi type, or
        // null when either argument is null or nothing matches.
        if (ooiType != null) {
            if (availableOoiType != null) {
                for (ContentType contentType : availableOoiType) {
                    if (contentType.getName() == ooiType) {
                        return contentType.getTitle();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onDateChanged(DatePickerFragment fragment, long milliseconds) {
        // The dialog tag is setting name plus _from, _to or _select; empty or missing tags return
        // early, and the name finds the row in the container.
        String tag = fragment.getTag();
        SelectionButton selectionButton = null;
        View item = null;
        if (tag == null || tag.equals("")) {
            return;
        }
        if (tag.endsWith("_from")) {
            item = filterContainer.findViewWithTag(tag.replace("_from", ""));
            selectionButton = item.findViewById(R.id.filter_module_item_date_from);

        } else if (tag.endsWith("_to")) {
            item = filterContainer.findViewWithTag(tag.replace("_to", ""));
            selectionButton = item.findViewById(R.id.filter_module_item_date_to);
        } else if(tag.endsWith("_select")){
            item = filterContainer.findViewWithTag(tag.replace("_select", ""));
            selectionButton = item.findViewById(R.id.filter_module_item_date_select);
        }else {
            //error case
            Logger2.error(this.getClass().getName(), "An error occurred while receiving an onSelectedDateChanged event!");
        }

        if (selectionButton != null) {
            // Shows the picked moment with the medium display format, which applyItemState later
            // parses back into ISO dates.
            selectionButton.setValueText(dateFormat.format(milliseconds));
        }

        // Checks the row, then passes the negated state: a checked item writes both dates from the
        // buttons and an unchecked one removes the setting.
        if (item != null) {
            ((FilterItem) item).setChecked(true);
            applyItemState((FilterItem) item, !((FilterItem) item).getState());
        }
    }

    public final void populateFilters(@NonNull List<FilterSetting> availableFilters) {

        // A null list or missing inflater leaves the container untouched, and the loading view
        // stays visible.
        if (availableFilters == null) {
            return;
        }

        final LayoutInflater inflater = getLayoutInflater();

        if (inflater == null) {
            return;
        }

        loadingView.setVisibility(View.GONE);

        // Groups settings by group name in order of first appearance: settings A in g1, B in g2
        // and C in g1 give g1 with A and C, then g2 with B.
        Map<String, List<FilterSetting>> segmentedValues = new LinkedHashMap<>();
        List<FilterSetting> filterSettingsSlice;

        for (FilterSetting filterSetting : availableFilters) {
            String groupName = filterSetting.getUI().getGroup().getName();
            if ((filterSettingsSlice = segmentedValues.get(groupName)) == null) {
                filterSettingsSlice = new ArrayList<>();
                segmentedValues.put(groupName, filterSettingsSlice);
            }
            filterSettingsSlice.add(filterSetting);
        }

        // The starting title is non-empty, so the first group is treated as if it followed a
        // titled group; every call except the very first then compares against the real previous
        // title.
        String lastGroupTitle = "Initial";
        boolean lastGroupWasButton = false;
        FilterUI.Type lastUIType = null;

        for (List<FilterSetting> currentSlice : segmentedValues.values()) {
            List<FilterItem> uiGroup = new ArrayList<>();
            String groupTitle = currentSlice.size() > 0 && currentSlice.get(0).getUI().getGroup().getTitle() != null
                    ? currentSlice.get(0).getUI().getGroup().getTitle() : "";
            // Cleared per group so date and month range pickers in this group may prefill from the
            // query.
            filterChanged = false;

            boolean singleGroupType = true;
            FilterUIGroup.Type groupType = null;
            boolean isSelectType = true;
            int valueCount = 0;

            //Check if settings can be merged or should have a unique representation
            for (FilterSetting filterSetting : currentSlice) {
                isSelectType = isSelectType && filterSetting.getUI().getType() == FilterUI.Type.SELECT;

                if (filterSetting.getUI().getType() == FilterUI.Type.SELECT) {
                    valueCount += filterSetting.getUI().getValues().size();
                } else {
                    valueCount++;
                }

                if (groupType == null) {
                    groupType = filterSetting.getUI().getGroup().getType();
                } else {
                    singleGroupType = singleGroupType && filterSetting.getUI().getGroup().getType() == groupType;
                }
            }

            // Only titled groups are recorded; uiGroup is filled later by the row branch and stays
            // empty for a condensed group.
            if (!groupTitle.isEmpty()) {
                groupItems.put(currentSlice.get(0).getUI().getGroup().getName(), uiGroup);
            }

            // Worked case: two select settings in one group with 3 and 2 values reach 5, so the
            // group becomes one button opening a tree selection instead of five rows.
            if (singleGroupType && isSelectType && valueCount >= 5) {
                // Without a context no views can be built, so the method stops and the remaining
                // groups are skipped.
                if(getContext() == null){
                    return;
                }
                // Spacing goes before the button when the previous group had a title and was shown
                // as rows, or when the last widget was a range slider.
                if (((!lastGroupTitle.isEmpty()) && !lastGroupWasButton) || lastUIType == FilterUI.Type.RANGE_SLIDER) {
                    addSpacer();
                    addDividerLine();
                }

                final SelectionButton groupSelectButton = new SelectionButton(getContext());
                groupSelectButton.setText(groupTitle);
                int gray = ContextCompat.getColor(getContext(), R.color.oa_gray_separator);
                ColorDrawable colorDrawableWhite = new ColorDrawable(gray);
                groupSelectButton.setDividerColor(colorDrawableWhite);
                int white = ContextCompat.getColor(getContext(), R.color.oa_white);
                groupSelectButton.setBackgroundColor(white);
                FilterUIGroup.Type currentGroupType = currentSlice.get(0).getUI().getGroup().getType();
                lastUIType = currentSlice.get(0).getUI().getType();

                // More than 15 values switches the selection fragment into its mode for many
                // values.
                final boolean manyValues = valueCount > 15;

                final List<AlmeRixFragment.TreeItem> treeItems = new ArrayList<>();
                final List<String> selectedValues = new ArrayList<>();

                for (final FilterSetting currentUISlice : currentSlice) {
                    Set<FilterValue> selectedFilterValues = getSelectedValues(currentUISlice);
                    for (FilterValue filterValue : currentUISlice.getUI().getValues()) {
                        // Encodes setting name, value, parameter type, group type and invert flag
                        // with // separators; onTreeItemSelected splits these strings back apart
                        // to update the builder.
                        String id = currentUISlice.getName() + "//" + filterValue.getValue();
                        String type = currentUISlice.getFilter().getType().mRawValue + "//" + currentGroupType.mRawValue + "//" + filterValue.isInvert();
                        treeItems.add(new AlmeRixFragment.TreeItem(filterValue.getTitle(), id, type, null, -1, null));

                        // Items already selected in the query start selected and their titles feed
                        // the button's sub text.
                        if (selectedFilterValues.contains(filterValue)) {
                            treeItems.get(treeItems.size() - 1).setSelected(true);
                            selectedValues.add(filterValue.getTitle());
                        }

                    }
                }

                // The sub text lists the selected titles with the first letter capitalised, or is
                // cleared when none is selected.
                setSubTextFromList(groupSelectButton, selectedValues);

                final FilterUIGroup.Type finalGroupType = currentGroupType;

                // The click opens the tree selection with the values collected here; this list is
                // built once, when the filters are populated.
                groupSelectButton.setOnClickListener((buttonView) -> {
                    openSubModule(treeItems, finalGroupType, manyValues, groupTitle, groupSelectButton, buttonView);
                });

                filterContainer.addView(groupSelectButton, filterContainer.getChildCount());

                lastGroupWasButton = true;

            } else {

                // A titled group gets a label and divider; an untitled group after a titled one
                // gets a spacer and divider instead.
                if (!groupTitle.isEmpty()) {
                    View labelView = inflater.inflate(R.layout.view_label, filterContainer, false);
                    ((TextView) labelView.findViewById(R.id.text_label)).setText(groupTitle);
                    filterContainer.addView(labelView, filterContainer.getChildCount());
                    addDividerLine();
                } else if (!lastGroupTitle.isEmpty()) {
                    addSpacer();
                    addDividerLine();
                }
                //Iterate over group and the simple representation from the server
                for (FilterSetting currentUISlice : currentSlice) {
                    View uiWrapperContainer;
                    int wrapperViewId = View.generateViewId();

                    // A range slider is always followed by a divider before the next row.
                    if (lastUIType == FilterUI.Type.RANGE_SLIDER) {
                        addDividerLine();
                    }

                    lastUIType = currentUISlice.getUI().getType();
                    FilterUIGroup.Type currentGroupType = currentUISlice.getUI().getGroup().getType();

                    // The wrapper layout depends on the group type; it is added first and then
                    // fetched by id so it can be used as its wrapper class.
                    switch (currentGroupType) {
                        case SINGLE_SELECT:
                            uiWrapperContainer = inflater.inflate(R.layout.view_filter_module_single_select_wrapper, filterContainer, false);
                            uiWrapperContainer.setId(wrapperViewId);
                            filterContainer.addView(uiWrapperContainer, filterContainer.getChildCount());

                            final FilterModuleSingleSelectWrapper filterItem = filterContainer.findViewById(wrapperViewId);
                            // The setting is attached before binding because listeners and
                            // applyItemState read it back through getFilterSetting.
                            filterItem.setFilterSetting(currentUISlice);
                            bindSettingView(currentUISlice, uiWrapperContainer, inflater);
                            uiGroup.add(filterItem);
                            // Single select wrappers share the group's row list so they can work
                            // with their siblings.
                            filterItem.setUiGroup(uiGroup);
                            break;

                        case MULTI_SELECT:
                            uiWrapperContainer = inflater.inflate(R.layout.view_filter_module_multi_select_wrapper, filterContainer, false);
                            uiWrapperContainer.setId(wrapperViewId);
                            filterContainer.addView(uiWrapperContainer, filterContainer.getChildCount());

                            final FilterModuleMultiSelectWrapper filterWrapper = filterContainer.findViewById(wrapperViewId);
                            filterWrapper.setFilterSetting(currentUISlice);
                            bindSettingView(currentUISlice, uiWrapperContainer, inflater);
                            uiGroup.add(filterWrapper);
                            break;

                        default:
                            // Group types other than single and multi select are logged and get no
                            // row.
                            Logger2.error(this.getClass().getName(), "Invalid GroupType: " + currentUISlice.getUI().getGroup().getType());
                            break;
                    }
                }

                lastGroupWasButton = false;
            }
            // Remembered so the next group can decide on spacing and dividers.
            lastGroupTitle = groupTitle;
        }
    }

    /**
     * Resets the row, then negates its state: a now-unchecked row removes the setting, a checked
     * one writes the dates shown on its buttons.
     */
    public final void onRangeItemClicked(View view) {
        FilterItem filterItem = (FilterItem) view;
        filterItem.reset();
        applyItemState(filterItem, !filterItem.getState());
    }

    /**
     * Titles and values come from two resource arrays that must match position for position, since
     * onButtonClick maps between them by index; the result returns through onButtonClick.
     */
    public final void showMonthPickerFrom(FilterSetting filterSetting, View buttonView) {
        AlertDialogFragment monthPicker;
        monthPicker = AlertDialogFragment.builder()
                .title(requireContext().getString(R.string.bestMonthsSelectionFrom))
                .items(Arrays.asList(requireContext().getResources().getStringArray(R.array.month_picker_dialog_titles)))
                .tags(Arrays.asList(requireContext().getResources().getStringArray(R.array.month_picker_dialog_values)))
                .build();
        // The tag is setting name plus _month_picker_from, which onButtonClick strips to find the
        // row.
        showDialog(monthPicker, filterSetting.getName().concat("_month_picker_from"));

    }

    public final void showMonthPickerTo(FilterSetting filterSetting, View buttonView) {
        AlertDialogFragment monthPicker;
        monthPicker = AlertDialogFragment.builder()
                .title(requireContext().getString(R.string.bestMonthsSelectionTo))
                .items(Arrays.asList(requireContext().getResources().getStringArray(R.array.month_picker_dialog_titles)))
                .tags(Arrays.asList(requireContext().getResources().getStringArray(R.array.month_picker_dialog_values)))
                .build();
        showDialog(monthPicker, filterSetting.getName().concat("_month_picker_to"));
    }

    /**
     * Refreshes the label from the thumb titles when the UI title has both markers, then writes or
     * removes the range.
     */
    public final void onRangeChanged(FilterSetting filterSetting, LinearLayout header, RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
        if (filterSetting.getUI().getTitle() != null &&
                filterSetting.getUI().getTitle().contains("{0}") && filterSetting.getUI().getTitle().contains("{1}") &&
                filterSetting.getUI().getValues().get(leftThumbIndex).getTitle() != null &&
                filterSetting.getUI().getValues().get(rightThumbIndex).getTitle() != null) {
            ((TextView) header.findViewById(R.id.filter_module_item_value)).setText(filterSetting.getUI().getTitle().replace("{0}", filterSetting.getUI().getValues().get(leftThumbIndex).getTitle()).replace("{1}", filterSetting.getUI().getValues().get(rightThumbIndex).getTitle()));
        }
        // Thumbs at both ends mean no restriction, so the filter is removed: with five values, 0
        // and 4 remove it while 1 and 4 store the second to last value.
        if (leftThumbIndex == 0 && rightThumbIndex == filterSetting.getUI().getValues().size() - 1) {
            if (filterSetting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE) {
                // Activity scale values are removed for this difficulties group, and the activity
                // key is dropped with them.
                viewModel.getSource().getBuilder().removeActivityScaleParameterValue(filterSetting.getName(), filterSetting.getFilter().getDifficultiesGroupId());
                viewModel.getSource().getBuilder().remove("activity");
            } else {
                viewModel.getSource().getBuilder().remove(filterSetting.getName());
            }
        } else {
            if (filterSetting.getFilter().getDataType() == Filter.DataType.ACTIVITY_SCALE) {
                // activity scale filters also pass the single selected category
                Set<String> categories = viewModel.getSource().buildQuery().getCategories();
                String category = null;
                if (categories != null && categories.size() == 1) {
                    category = categories.iterator().next();
                }
                if (category != null) {
                    viewModel.getSource().getBuilder().set("activity", category);
                }
                // The chosen range is stored per difficulties group id.
                viewModel.getSource().getBuilder().addActivityScaleParameterValue(filterSetting.getName(), filterSetting.getFilter().getDifficultiesGroupId(), filterSetting.getUI().getValues().get(leftThumbIndex).getValue(), filterSetting.getUI().getValues().get(rightThumbIndex).getValue());
            } else {
                // Other settings store the raw values at both thumbs as a range.
                viewModel.getSource().getBuilder().set(filterSetting.getName(), filterSetting.getUI().getValues().get(leftThumbIndex).getValue(), filterSetting.getUI().getValues().get(rightThumbIndex).getValue());
            }
        }
    }

    /**
     * Sets the row's checkbox to the opposite of the given box's state; bindSettingView passes the
     * same checkbox for both, so this simply toggles it.
     */
    public static void toggleCheckBox(CheckBox checkBox, View row) {
        CheckBox checkbox = (CheckBox) row.findViewById(R.id.filter_module_item_checkbox);
        checkbox.setChecked(!(checkBox.isChecked()));
    }

    /**
     * Handles the checkbox of a single setting row in a multi-select group.
     */
    public final void onSingleCheckChanged(FilterSetting filterSetting, CompoundButton button, boolean isChecked) {
        String settingName = filterSetting.getName();

        switch (filterSetting.getFilter().getType()) {
            case RANGE:
                FilterValue firstValue = null;
                FilterValue secondValue = null;

                // A range needs at least two UI values; checking stores them as lower and upper
                // end, unchecking removes the setting, and fewer values change nothing.
                if (filterSetting.getUI().getValues().size() > 0) {
                    firstValue = filterSetting.getUI().getValues().get(0);
                }

                if (filterSetting.getUI().getValues().size() > 1) {
                    secondValue = filterSetting.getUI().getValues().get(1);
                }

                if (firstValue != null && secondValue != null) {
                    if (isChecked) {
                        viewModel.getSource().getBuilder().set(settingName, firstValue.getValue(), secondValue.getValue());
                        filterChanged = true;
                    } else {
                        viewModel.getSource().getBuilder().remove(settingName);
                    }
                }
                break;
            case SINGLE_VALUE:
            case BOOL:
                FilterValue filterValue = null;
                if (filterSetting.getUI().getValues().size() > 0) {
                    filterValue = filterSetting.getUI().getValues().get(0);
                }

                if (filterValue != null) {
                    // Invert flips the meaning: a normal value is stored when checked, an inverted
                    // value when unchecked, and otherwise the setting is removed.
                    if (filterValue.isInvert() != isChecked) {
                        viewModel.getSource().getBuilder().set(settingName, filterValue.getValue());
                        filterChanged = true;
                    } else {
                        viewModel.getSource().getBuilder().remove(settingName);
                    }
                }
                break;
        }
        // The flag is set whenever this runs, even when nothing was written.
        filterChanged = true;
    }

    /**
     * Resets the clicked item and reads its new state; multi-select rows are handled by their
     * checkbox listener, so only single select settings are written here.
     */
    public final void onItemClicked(boolean isMultiSelect, FilterSetting filterSetting, View clickedView) {
        final FilterItem filterItem = (FilterItem) clickedView;
        final FilterSetting itemFilterSetting = filterItem.getFilterSetting();
        filterItem.reset();
        if (!isMultiSelect) {
            // The item's setting and the bound one are the same object, since populateFilters
            // passes the same setting to setFilterSetting and bindSettingView.
            String settingName = itemFilterSetting.getName();
            FilterValue firstValue = null;
            FilterValue secondValue = null;

            switch (itemFilterSetting.getFilter().getType()) {
                case RANGE:

                    if (filterSetting.getUI().getValues().size() > 0) {
                        firstValue = filterSetting.getUI().getValues().get(0);
                    }

                    if (filterSetting.getUI().getValues().size() > 1) {
                        secondValue = filterSetting.getUI().getValues().get(1);
                    }

                    if (firstValue != null && secondValue != null) {
                        // A checked range row stores its first two UI values as lower and upper
                        // end; an unchecked one removes the setting.
                        if (filterItem.getState()) {
                            viewModel.getSource().getBuilder().set(settingName, firstValue.getValue(), secondValue.getValue());
                            filterChanged = true;
                        } else {
                            viewModel.getSource().getBuilder().remove(settingName);
                        }

                    }
                    break;
                case SINGLE_VALUE:
                case BOOL:
                    FilterValue filterValue = null;

                    if (filterSetting.getUI().getValues().size() > 0) {
                        filterValue = filterSetting.getUI().getValues().get(0);
                    }

                    if (filterValue != null) {
                        // As in onSingleCheckChanged, invert and state decide together whether the
                        // value is written or the setting removed.
                        if (filterValue.isInvert() != filterItem.getState()) {
                            viewModel.getSource().getBuilder().set(settingName, filterValue.getValue());
                            filterChanged = true;
                        } else {
                            viewModel.getSource().getBuilder().remove(settingName);
                        }
                    }
                    break;
            }

        }
    }

    public final void onMultiCheckChanged(FilterValue filterValue, FilterSetting filterSetting, CompoundButton button, boolean isChecked) {
        // A normal value joins the multi-value setting when checked; an inverted one joins when
        // unchecked.
        if (filterValue.isInvert() != isChecked) {
            viewModel.getSource().getBuilder().addMultiValueParameterValue(filterSetting.getName(), filterValue.getValue());
        } else {
            viewModel.getSource().getBuilder().removeMultiValueParameterValue(filterSetting.getName(), filterValue.getValue());
        }
    }

    public final void onRadioClicked(View itemToBind, FilterValue filterValue, FilterSetting filterSetting, View itemView) {
        ((FilterModuleSingleSelectWrapper) itemToBind).toggleRadio(itemView);
        // The wrapper toggles the radio first, so the check below sees the new state.
        RadioButton radioButton = (RadioButton) itemView.findViewById(R.id.filter_module_item_radio_button);

        // Removing before adding leaves exactly one value under the setting, which gives radio
        // behaviour on a multi-value parameter.
        if (filterValue.isInvert() != radioButton.isChecked()) {
            viewModel.getSource().getBuilder().remove(filterSetting.getName());
            viewModel.getSource().getBuilder().addMultiValueParameterValue(filterSetting.getName(), filterValue.getValue());
        } else {
            viewModel.getSource().getBuilder().remove(filterSetting.getName());
        }
    }

    public final void openSubModule(List<AlmeRixFragment.TreeItem> treeItems, FilterUIGroup.Type finalGroupType, boolean manyValues, String groupTitle, SelectionButton groupSelectButton, View buttonView) {
        // Single select groups open the selection in single mode; the fragment is shown in the sub
        // module container and added to the back stack so back closes it.
        final SelectionFragment selectionFragment = SelectionFragment.newInstance(treeItems, (finalGroupType == FilterUIGroup.Type.SINGLE_SELECT), manyValues, true, false, groupTitle);
        if (FragmentExtensionsKt.canExecuteTransaction(this)) {
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container_sub_module, selectionFragment).addToBackStack(null).commit();
        }
        // Remembered even when the transaction cannot run, so onTreeItemSelected updates this
        // group's sub text.
        activeSelectionButton = groupSelectButton;
    }

    public final void updateCategoryText(final Set<String> categoryIds, CategoryTree tree) {
        if (tree != null) {
            // Looks up the chosen ids in the tree and lists the matching titles; a null tree
            // leaves the text as it is.
            List<CategoryTree> categoryList = CategoryTreeExtensionsKt.findCategories(tree, categoryIds);
            ooiSelectionButton.setSubText(UriBuilder.joinTokens(", ", categoryList, CategoryTree::getTitle));
        }
    }

    public final void updateOoiTypeText(OoiType ooiType, List<ContentType> availableContentTypes) {
        // Nothing changes when no content type title matches.
        String title = findContentTypeTitle(ooiType, availableContentTypes);

        if (title != null) {
            ooiSelectionButton.setSubText(title);
        }
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful for fragments that use
     * {@link #setRetainInstance(boolean)} to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance.  This is called after {@link #onCreateView}
     * and before {@link #onViewStateRestored(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this
     *                           is the state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The button first offers to choose; with an ooi type it offers a change and shows the
        // current categories or content type title.
        super.onActivityCreated(savedInstanceState);
        ooiSelectionButton.setText(getResources().getString(R.string.choose_category));

        OoiType ooiType = viewModel.getSource().getOoiType();
        if (ooiType != null) {
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));
            updateCategories(ooiType, CollectionUtils.safe(viewModel.getSource().buildQuery().getCategories()));
        }

        // Builds the filter rows for the current source; this needs filterContainer from
        // onCreateView.
        reloadFilters();

        // when all filters are closed, ensure that they get reloaded if categories changed
        // (for example: while closing the activity category picker module filter)
        getChildFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
    }

    @Override
    public void onDestroyView() {
        // Removed before the view goes away so no callback runs against views that no longer
        // exist.
        getChildFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        super.onDestroyView();
    }

    /**
     * Runs on every back stack change of the child fragments but acts only when categories
     * changed, and clears the flag first so each change rebuilds once.
     */
    public final void onBackStackChanged() {
        if (categoriesChanged) {
            categoriesChanged = false;
            // The activity keys depend on the selected category, so they are dropped before
            // filters are rebuilt for new categories.
            viewModel.getSource().getBuilder().remove("activity");
            viewModel.getSource().getBuilder().remove("activityDifficulties");
            reloadFilters();
        }
    }


    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * <p>
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the view model and its source survive configuration changes.
        viewModel = new ViewModelProvider(this).get(FilterViewModel.class);

        // The argument source is set only on first creation; when state is restored, the view
        // model keeps the source it already has.
        if (savedInstanceState == null && getArguments() != null) {
            viewModel.setSource((DataSource2) getArguments().getParcelable("ooi_data_source"));
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the screen layout; all views below are found through the holder.
        final LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_filter_module, inflater, container);

        final Toolbar toolbar = holder.findView(R.id.toolbar);

        setupToolbar(toolbar);

        toolbar.inflateMenu(R.menu.filter_module_menu);
        // Menu clicks go through onMenuItemClicked, which handles the reset entry.
        toolbar.setOnMenuItemClickListener((item) -> onMenuItemClicked(item));

        TextView categoryActivityLabel = holder.findView(R.id.text_label_activity);
        categoryActivityLabel.setText(R.string.category);

        loadingView = holder.findView(R.id.loading_state);
        loadingView.setState(LoadingStateView.State.IDLE);

        final ExtendedFloatingActionButton fab = holder.findView(R.id.floating_action_button);
        fab.setText(R.string.apply_filter);

        // The floating button applies the filters through onApplyClicked.
        fab.setOnClickListener((v) -> {
            onApplyClicked(v);
        });

        final View rootView = holder.getView();

        markInsetsDirty(rootView);

        filterContainer = holder.findView(R.id.filter_module_filter_items_wrapper);
        ooiSelectionButton = holder.findView(R.id.filter_module_ooi_selection);
        // Challenges, images and tasks get no category section, so the button, its label and
        // divider are hidden.
        if (viewModel.getSource().getOoiType() == OoiType.CHALLENGE || viewModel.getSource().getOoiType() == OoiType.IMAGE || viewModel.getSource().getOoiType() == OoiType.TASK) {
            ooiSelectionButton.setVisibility(View.GONE);
            holder.findView(R.id.text_label_activity).setVisibility(View.GONE);
            holder.findView(R.id.divider_ooi_selection).setVisibility(View.GONE);
        } else {
            ooiSelectionButton.setVisibility(View.VISIBLE);
            holder.findView(R.id.text_label_activity).setVisibility(View.VISIBLE);
            holder.findView(R.id.divider_ooi_selection).setVisibility(View.VISIBLE);
        }
        ooiSelectionButton.setOnClickListener((v) -> {
            onOoiSelectionClicked(v);
        });
        return rootView;
    }

    public final void reloadFilters() {
        //reset ui
        filterContainer.removeAllViews();

        FilterType filterType = null;

        if (viewModel.getSource().getOoiType() != null) {
            filterType = FilterType.from(viewModel.getSource().getOoiType());
        }

        if (getContext() == null) {
            return;
        }

        // Without a filter type, the settings come from the search settings; only the first
        // setting of type ALL is used.
        if (filterType == null) {
            LiveData liveData = viewModel.getSearchSettings();
            liveData.observe(getLifecycleOwner(), new Observer<List<SearchSetting>>() {
                @Override
                public void onChanged(List<SearchSetting> searchSettings) {
                    if (searchSettings != null) {
                        for (SearchSetting searchSetting : searchSettings) {
                            if (searchSetting.getType() == SearchSetting.Type.ALL) {
                                applyFilterSettings(FilterModuleFragment.this, searchSetting.getFilterSettings());
                                break;
                            }
                        }
                    }
                    // The observer removes itself after the first delivery, so later emissions do
                    // not append a second set of rows.
                    liveData.removeObserver(this);
                }
            });
        } else {
            FilterQuery.QuantityFormat quantityFormat;
            // Quantities are requested in imperial or metric form to match the distance units
            // resolved for the device.
            if (FormatterFactory.create(getContext()).resolvedDistanceUnits() == UnitSystem.IMPERIAL) {
                quantityFormat = FilterQuery.QuantityFormat.IMPERIAL;
            } else {
                quantityFormat = FilterQuery.QuantityFormat.METRIC;
            }

            // only one category at the same time can be passed here
            Set<String> categories = CollectionUtils.safe(viewModel.getSource().buildQuery().getCategories());
            // Only the first category is passed, since this request takes at most one.
            String category = categories.isEmpty() ? null : categories.iterator().next();

            final FilterType finalFilterType = filterType;
            final FilterQuery.QuantityFormat finalQuantityFormat = quantityFormat;

            LiveData liveData = viewModel.getMainFilterSettings(finalFilterType, category, finalQuantityFormat);
            liveData.observe(getLifecycleOwner(), new Observer<List<FilterSetting>>() {
                @Override
                public void onChanged(List<FilterSetting> filterSettings) {
                    applyFilterSettings(FilterModuleFragment.this, filterSettings);
                    liveData.removeObserver(this);
                    Set<String> categories = CollectionUtils.safe(viewModel.getSource().buildQuery().getCategories());

                    // Extra settings are fetched only for tours, plans and tracks with exactly one
                    // category and when the dms__enabled resource is false; they are appended
                    // below the main settings.
                    if (categories.size() == 1 && (finalFilterType == FilterType.TOUR || finalFilterType == FilterType.PLAN || finalFilterType == FilterType.TRACK)
                            && !getResources().getBoolean(R.bool.dms__enabled)) {
                        String advanceCategory = categories.iterator().next();
                        LiveData additionalLiveData = viewModel.getAdditionalFilterSettings(finalFilterType, advanceCategory, finalQuantityFormat);
                        additionalLiveData.observe(getLifecycleOwner(), new Observer<List<FilterSetting>>() {
                            @Override
                            public void onChanged(List<FilterSetting> filterSettings2) {
                                FilterModuleFragment.applyFilterSettings(FilterModuleFragment.this, filterSettings2);
                                additionalLiveData.removeObserver(this);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Static helper that forwards the list to populateFilters of the given fragment.
     */
    public static void applyFilterSettings(FilterModuleFragment filterModuleFragment, List<FilterSetting> filterSettings) {
        filterModuleFragment.populateFilters(filterSettings);
    }

    /**
     * A null type changes nothing; without category ids the content type title is shown (only when
     * the source is online), otherwise the titles of the categories found in the tree.
     */
    public final void updateCategories(final OoiType ooiType, final Set<String> categoryIds) {
        if (ooiType == null) {
            return;
        }

        if (categoryIds == null || categoryIds.isEmpty()) {
            if (viewModel.getSource().isOnline()) {
                LiveDataExtensionsKt.observeOnce(viewModel.getContentTypes(), getLifecycleOwner(),
                        contentTypes -> updateOoiTypeText(ooiType, contentTypes));
            }
        } else {
            LiveDataExtensionsKt.observeOnce(viewModel.getCategoryTree(ooiType), getLifecycleOwner(),
                    tree -> updateCategoryText(categoryIds, tree));
        }
    }

    public final boolean onMenuItemClicked(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.filter_module_menu_reset) {
            // Missing arguments count as true, so the ooi type is cleared unless the instance was
            // created with resetFilterType false.
            if ((getArguments() == null) || getArguments().getBoolean("reset_filter_type")) {
                viewModel.getSource().setOoiType(null);
            }
            // Clears the builder and rebuilds the filters for whatever ooi type is left.
            resetSelection();
            return true;
        } else {
            return false;
        }
    }

    public final void onApplyClicked(View view) {
        // The original argument must still be present; the listener receives the view model's
        // configured source, not the argument itself.
        DataSource2 dataSource = getArguments() != null ? (DataSource2) getArguments().getParcelable("ooi_data_source") : null;

        if (applyListener != null && dataSource != null) {
            applyListener.onApply(this, viewModel.getSource().getConfiguredDataSource());
        }
    }

    public final void onOoiSelectionClicked(View view) {
        // Online sources first pick a content type, preselecting the current one by its raw value;
        // offline sources go straight to the category picker.
        if (viewModel.getSource().isOnline()) {
            // content type picker
            final OoiType selectedOoiType = viewModel.getSource().getOoiType() != null ? viewModel.getSource().getOoiType() : null;

            OoiTypePickerDialog picker = OoiTypePickerDialog.newInstance(selectedOoiType != null ? CollectionUtils.wrapInSet(selectedOoiType.mRawValue) : null, true, true, new HashSet<>(CollectionUtils.wrap(OoiType.REGION.mRawValue)));

            if (FragmentExtensionsKt.canExecuteTransaction(this)) {
                getChildFragmentManager().beginTransaction().replace(R.id.fragment_container_sub_module, picker).addToBackStack(null).commit();
            }
        } else {
            openCategoryPicker();
        }

    }

    public final void openCategoryPicker() {
        // When no transaction can be run, the picker is not opened at all.
        if (!FragmentExtensionsKt.canExecuteTransaction(this)) {
            return;
        }

        FragmentManager childFragmentManager = getChildFragmentManager();

        OoiType selectedOoiType = viewModel.getSource().getOoiType() != null ? viewModel.getSource().getOoiType() : null;

        if (selectedOoiType != null) {
            // Only ooi types with a category filter type open the picker; all-in elements are
            // offered except for repository query sources.
            if (CategoryFilterType.Companion.from(selectedOoiType) != null) {
                final CategoryPickerFragment picker =
                        CategoryPickerFragment.createBuilder()
                                .setModuleTitle(getResources().getString(R.string.categories))
                                .setPreselectedItems(viewModel.getSource().buildQuery().getCategories())
                                .setSingleSelect(false)
                                .setShowAllInElements(viewModel.getSource().getDataSource().getType() != DataSource2.DataSourceType.REPOSITORY_QUERY)
                                .setShowAssumeButton(false)
                                .build();

                // The picker is shown before the tree has loaded; the tree is handed over through
                // the LiveData below.
                childFragmentManager.beginTransaction().replace(R.id.fragment_container_sub_module, picker).addToBackStack(null).commit();

                LiveData liveData = viewModel.getCategoryTree(selectedOoiType);
                liveData.observe(getLifecycleOwner(), new Observer<CategoryTree>() {
                    @Override
                    public void onChanged(CategoryTree tree) {
                        // A loaded tree is shown and the observer removed; a null tree closes the
                        // picker by popping the child back stack and the observer stays
                        // registered.
                        if (tree != null) {
                            picker.showTree(tree);
                            liveData.removeObserver(this);
                        } else {
                            getChildFragmentManager().popBackStack();
                        }
                    }
                });
            }
        } else {
            Logger2.error(this.getClass().getName(), "The category button should not be enabled in this state!");
        }
    }

    public final void resetSelection() {
        // An online source with an ooi type keeps a change button showing the content type title;
        // otherwise the button goes back to its choose state.
        if (viewModel.getSource().isOnline() && viewModel.getSource().getOoiType() != null) {
            ooiSelectionButton.setText(getResources().getString(R.string.change_category));
            updateCategories(viewModel.getSource().getOoiType(), null);
        } else {
            ooiSelectionButton.setText(getResources().getString(R.string.choose_category));
            ooiSelectionButton.setSubText("");
        }

        // Clears the builder before rebuilding, so every row is bound against an empty query.
        viewModel.getSource().resetBuilder();
        reloadFilters();
    }

    /**
     * Sets the list of sub titles for an element to a list.
     *
     * @param selectionButton The element to set the sub titles to.
     * @param selectedValues  Sub titles to set
     */
    public final void setSubTextFromList(SelectionButton selectionButton, List<String> selectedValues) {
        // Capitalises the first letter of the first entry in the given list itself, then joins
        // with commas: hiking and biking become Hiking, biking; a null or empty list clears the
        // sub text.
        if (selectedValues != null && selectedValues.size() > 0) {
            selectedValues.set(0, selectedValues.get(0).substring(0, 1).toUpperCase() + selectedValues.get(0).substring(1));
            selectionButton.setSubText(TextUtils.join(", ", selectedValues));
        } else {
            selectionButton.setSubText(null);
        }
    }

    /**
     * Removes the setting when asked to, otherwise writes the date range shown on the row's
     * buttons, converted to ISO form.
     */
    public final void applyItemState(FilterItem filterItem, boolean removeSelectedItem) {
        FilterSetting filterSetting = filterItem.getFilterSetting();

        // FilterItem rows are LinearLayouts here, and the date buttons are looked up inside this
        // view.
        View item = (LinearLayout) filterItem;
        if (removeSelectedItem) {
            viewModel.getSource().getBuilder().remove(filterSetting.getName());

        } else {

            // In a single select group, all siblings' settings (this one included) are removed
            // first, so only this row's range remains afterwards.
            if (filterItem.getFilterSetting().getUI().getGroup().getType() == FilterUIGroup.Type.SINGLE_SELECT) {
                List<FilterItem> siblings = groupItems.get(filterItem.getFilterSetting().getUI().getGroup().getName());
                if (siblings != null) {
                    for (FilterItem sibling : siblings) {
                        viewModel.getSource().getBuilder().remove(sibling.getFilterSetting().getName());
                    }
                }
            }

            String parsedDateFrom;
            String parsedDateTo;
            try {
                String dateFrom = ((SelectionButton) item.findViewById(R.id.filter_module_item_date_from)).getValueText();
                String dateTo = ((SelectionButton) item.findViewById(R.id.filter_module_item_date_to)).getValueText();

                // Display text is parsed with dateFormat and stored as ISO; null or empty text is
                // passed on unchanged, so a range with only one end can be stored.
                parsedDateFrom = (dateFrom == null || dateFrom.equals("")) ? dateFrom : isoDateFormat.format(dateFormat.parse(dateFrom));
                parsedDateTo = (dateTo == null || dateTo.equals("")) ? dateTo : isoDateFormat.format(dateFormat.parse(dateTo));

                viewModel.getSource().getBuilder().set(filterSetting.getName(), parsedDateFrom, parsedDateTo);
            } catch (ParseException e) {
                // On a parse failure nothing new is stored, though sibling settings have already
                // been removed by then.
                Logger2.error(this.getClass().getName(), "Error parsing the dates of the date range picker!");
            }
        }
    }

}
