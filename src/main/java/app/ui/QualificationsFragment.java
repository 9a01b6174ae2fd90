/*
 * Shows a three-level tree of outdoor qualifications (country, group, type) in a child tree picker
 * and reports the picked types to a delegate. Preselected ids travel in the fragment arguments and
 * are read into preselectedIds in onCreateView. They are applied when the loader's result reaches
 * onResult, where buildTree marks the matching leaves. On each selection change the picker's whole
 * selection is mapped back to qualification objects, using the countries list kept from the last
 * result. onCreateView has to run before loadCountries, because loadCountries uses loadingState.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.gozo.R;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationGroup;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.framework.AlmeRixFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import app.binding.LayoutHolder;

import app.loader.LoaderHelper;

import app.extensions.FragmentExtensionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QualificationsFragment extends MapContainerFragment implements ResultListener<List<OutdoorQualificationCountry>>, AlmeRixFragment.AlmeRixListener {

    public interface QualificationsListener {

        void onQualificationsSelected(List<OutdoorQualification> outdoorQualificationList);

    }

    /**
     * Receives the rebuilt qualification list on every selection change; while it is null,
     * selection changes are not reported.
     */
    @BaseFragment.Delegation
    public QualificationsListener listener;

    public LoadingStateView loadingState;

    public AlmeRixFragment almeRix;

    /**
     * Last non-null result from the loader; getSelectedQualifications walks it to turn selected
     * ids back into objects.
     */
    public List<OutdoorQualificationCountry> countries;
    /**
     * Ids to show as selected when the tree is first built; an empty set when the arguments carry
     * none.
     */
    public Set<String> preselectedIds;

    public static QualificationsFragment newInstance(Set<String> selectedIds) {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.qualifications);

        // An empty or null set stores no key at all, so onCreateView reads null and falls back to
        // an empty set.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            args.putStringArray("preselected_items", selectedIds.toArray(new String[selectedIds.size()]));
        }

        QualificationsFragment fragment = new QualificationsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);

        setupToolbar((Toolbar) layoutHolder.findView(R.id.toolbar));

        loadingState = (LoadingStateView) layoutHolder.findView(R.id.loading_state);

        String[] preselectedIdArray = (getArguments() != null) ? getArguments().getStringArray("preselected_items") : null;
        preselectedIds = (preselectedIdArray != null) ? new HashSet<>(Arrays.asList(preselectedIdArray)) : new HashSet<>();

        // Looks up the picker by tag first, so a picker restored by the child fragment manager is
        // reused instead of a second one being added.
        almeRix = (AlmeRixFragment) getChildFragmentManager().findFragmentByTag("tree_picker_fragment");
        if (almeRix == null) {
            // If the transaction is not allowed, almeRix stays null, and onResult and
            // onRetryClick would then fail on it.
            if (FragmentExtensionsKt.canExecuteTransaction(this)) {
                almeRix = AlmeRixFragment.newInstance();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, almeRix, "tree_picker_fragment")
                        .commit();
            }
        }

        View view = layoutHolder.getView();
        markInsetsDirty(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so loadingState is already set when loadCountries marks it
        // busy.
        loadCountries();
    }

    public final void loadCountries() {
        loadingState.setState(LoadingStateView.State.BUSY);
        // This fragment is passed as the ResultListener, so the result comes back through
        // onResult.
        LoaderHelper.loadQualifications(this, getArguments(), this);
    }

    @Override
    public void onResult(List<OutdoorQualificationCountry> countryList) {
        // A null list means loading failed. The error view is set only while the fragment still
        // has a context; otherwise the result is dropped.
        if (countryList != null) {
            loadingState.setState(LoadingStateView.State.IDLE);
            this.countries = countryList;

            List<AlmeRixFragment.TreeItem> countryItems = buildTree(countryList, preselectedIds);

            almeRix.setItems(countryItems);
        } else if (getContext() != null) {
            loadingState.setState(LoadingStateView.State.ERRONEOUS);
            loadingState.setMessage(getContext().getString(R.string.action_try_reload));
            // The reload button routes to onRetryClick, which asks the loader for a forced load.
            loadingState.setOnReloadClickListener(this::onRetryClick);
        }
    }

    public final void onRetryClick(View view) {
        // Clears the old tree before the forced load; the new tree is set again in onResult when
        // the result arrives.
        almeRix.clearItems();
        LoaderHelper.loadQualificationsForce(this, getArguments(), true, this);
    }

    @Override
    public void onItemSelected(AlmeRixFragment.TreeItem item, boolean selected, List<AlmeRixFragment.TreeItem> selectionPath) {
        // The item and selected arguments are not used. The full selection is read from the picker
        // each time, so the delegate always gets the complete current list rather than a single
        // change.
        if (this.listener != null) {
            // Extract ids
            Set<String> selectedQualificationIds = new HashSet<>();
            List<AlmeRixFragment.TreeItem> selectedItems = almeRix.getSelectedItems();
            for (AlmeRixFragment.TreeItem treeItem : selectedItems) {
                selectedQualificationIds.add(treeItem.getId());
            }
            // Rebuild qualifications
            List<OutdoorQualification> selectedQualifications = getSelectedQualifications(selectedQualificationIds);
            this.listener.onQualificationsSelected(selectedQualifications);
        }
    }

    public final List<OutdoorQualification> getSelectedQualifications(Set<String> ids) {
        List<OutdoorQualification> selectedQualificationList = new ArrayList<>();

        // Only leaf types are matched against the ids. Results come in country, then group, then
        // type order, and a type id that appears under two groups yields two entries.
        for (OutdoorQualificationCountry country : countries) {
            List<OutdoorQualificationGroup> groups = country.getSubTypes();
            for (OutdoorQualificationGroup group : groups) {
                List<PlatformDataObject> types = group.getSubTypes();
                for (PlatformDataObject type : types) {
                    String typeId = type.getId();
                    if (ids.contains(typeId)) {
                        OutdoorQualification qualification = OutdoorQualification.builder()
                                .title(type.getTitle())
                                .id(type.getId())
                                .build();
                        selectedQualificationList.add(qualification);
                    }
                }
            }
        }

        return selectedQualificationList;
    }

    public static List<AlmeRixFragment.TreeItem> buildTree(List<OutdoorQualificationCountry> countries, Set<String> preselection) {
        List<AlmeRixFragment.TreeItem> countryItems = new ArrayList<>();

        for (OutdoorQualificationCountry country : countries) {
            List<AlmeRixFragment.TreeItem> groupItems = new ArrayList<>();
            for (OutdoorQualificationGroup group : country.getSubTypes()) {
                List<AlmeRixFragment.TreeItem> typeItems = new ArrayList<>();
                for (PlatformDataObject type : group.getSubTypes()) {
                    // Leaves carry the type id, which is what getSelectedQualifications later
                    // looks up.
                    AlmeRixFragment.TreeItem typeItem = new AlmeRixFragment.TreeItem(type.getTitle(), type.getId(), null, -1, null);
                    // Preselection is applied only to leaves; group and country nodes get no
                    // selected flag here.
                    typeItem.setSelected(preselection.contains(type.getId()));
                    typeItems.add(typeItem);
                }
                // Group and country nodes use their title both as label and as id.
                groupItems.add(new AlmeRixFragment.TreeItem(group.getTitle(), group.getTitle(), null, -1, typeItems));
            }
            countryItems.add(new AlmeRixFragment.TreeItem(country.getTitle(), country.getTitle(), null, -1, groupItems));
        }

        return countryItems;
    }

}
