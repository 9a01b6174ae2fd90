/*
 * Edits an ordered list of favourite region ids held in the fragment arguments and shows each
 * region as a removable row. The ids are passed to OoisViewModel, whose LiveData feeds onChanged;
 * onChanged rebuilds the rows and hands the loaded regions to the delegate. The add button opens a
 * region search child fragment, and its OOI pick comes back through onOoiSelected. Both adding and
 * row clicks go through setRegionSelected, which rewrites the argument array and loads again, so
 * the arguments are the only store of the selection.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.gozo.R;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import app.viewmodel.OoisViewModel;
import app.viewmodel.SuggestViewModel;

import ui.widgets.RegionItemView;

import app.extensions.FragmentExtensionsKt;

import app.binding.LayoutHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RegionPickerFragment extends MapContainerFragment implements Observer<List<OoiDetailed>>, app.fragments.RegionPickerFragment.Listener {

    public interface RegionListener {

        void onRegionsLoaded(RegionPickerFragment fragment, List<OoiDetailed> regions);

    }

    @BaseFragment.Delegation
    public RegionListener listener;

    public LoadingStateView loadingState;
    public LinearLayout favoritesLayout;

    /**
     * Created in onCreate, before onActivityCreated first observes it.
     */
    public OoisViewModel viewModel;

    public static RegionPickerFragment newInstance(List<String> regionIds) {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.regions);

        // regionIds must not be null; an empty list stores an empty array, which loads with no
        // ids.
        args.putStringArray("ooi_id_list", regionIds.toArray(new String[0]));

        RegionPickerFragment fragment = new RegionPickerFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment through ViewModelProvider(this), so every later getOois call
        // here goes to the same view model.
        viewModel = new ViewModelProvider(this).get(OoisViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_favorite_region_module, inflater, container);

        setupToolbar((Toolbar) layoutHolder.findView(R.id.toolbar));

        ((FloatingActionButton) layoutHolder.findView(R.id.fab_add)).setOnClickListener(this::onAddRegionClick);
        loadingState = (LoadingStateView) layoutHolder.findView(R.id.loading_state);
        favoritesLayout = (LinearLayout) layoutHolder.findView(R.id.favorites_layout);

        View view = layoutHolder.getView();
        markInsetsDirty(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays busy until onChanged receives its first value.
        loadingState.setState(LoadingStateView.State.BUSY);

        String[] ooiIds = (getArguments() != null) ? getArguments().getStringArray("ooi_id_list") : null;
        List<String> ooiIdList = ooiIds != null ? Arrays.asList(ooiIds) : new ArrayList<>();

        // The observer is tied to whatever getLifecycleOwner() returns, so LiveData stops
        // delivering when that owner is destroyed.
        viewModel.getOois(ooiIdList).observe(getLifecycleOwner(), this);
    }

    private void onAddRegionClick(View view) {
        // The search is limited to the API source and to region-type suggestions.
        app.fragments.RegionPickerFragment regionSearch = app.fragments.RegionPickerFragment.newInstance(
                java.util.Collections.singletonList(SuggestViewModel.SuggestSource.API),
                SuggestQuery.builder().type(Suggestion.Type.REGION).build(),
                getString(R.string.region_search_placeholder));

        // When a transaction cannot run now, the click does nothing and no search opens.
        if (FragmentExtensionsKt.canExecuteTransaction(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_sub_module, regionSearch)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onOoiSelected(app.fragments.RegionPickerFragment fragment, OoiSuggestion ooiSuggestion) {
        // The id is added first, so the reload starts even when the back stack cannot be popped
        // right now.
        setRegionSelected(ooiSuggestion.getId(), true);

        if (FragmentExtensionsKt.canExecuteTransaction(this)) {
            // Pops the region search that was added to the back stack in onAddRegionClick.
            getChildFragmentManager().popBackStack();
        }
    }

    /**
     * Location and coordinate suggestions are ignored; only OOI suggestions change the favourites.
     */
    @Override
    public void onLocationSelected(app.fragments.RegionPickerFragment fragment, LocationSuggestion locationSuggestion) {
    }

    @Override
    public void onCoordinateSelected(app.fragments.RegionPickerFragment fragment, CoordinateSuggestion coordinateSuggestion) {
    }

    @Override
    public void onChanged(List<OoiDetailed> ooiDetailedList) {
        if (ooiDetailedList != null) {
            loadingState.setState(LoadingStateView.State.IDLE);
            // Clears old rows first, so each emission replaces the list instead of appending to
            // it.
            favoritesLayout.removeAllViews();

            for (OoiDetailed item : ooiDetailedList) {
                RegionItemView checkableInfoRow = new RegionItemView(getContext());
                checkableInfoRow.setTitle(item.getTitle());
                checkableInfoRow.setSubtitle(item.getCategory().getTitle());
                checkableInfoRow.setCheckbox(true);
                checkableInfoRow.setRegionId(item.getId());
                // Every row starts checked, and a click on it removes that region instead of
                // toggling it.
                checkableInfoRow.setOnClickListener(this::onRegionRemoveClick);

                favoritesLayout.addView(checkableInfoRow);
            }

            if (listener != null) {
                listener.onRegionsLoaded(this, ooiDetailedList);
            }
        } else {
            // A null value marks a failed load; the reload button goes to onRetryClick.
            loadingState.setState(LoadingStateView.State.ERRONEOUS);
            loadingState.setMessage(getContext().getString(R.string.action_try_reload));
            loadingState.setOnReloadClickListener(this::onRetryClick);
        }
    }

    private void onRegionRemoveClick(View view) {
        setRegionSelected(((RegionItemView) view).getRegionId(), false);
    }

    public final void setRegionSelected(String id, boolean selected) {
        String[] ooiIds = (getArguments() != null) ? getArguments().getStringArray("ooi_id_list") : null;
        List<String> ooiIdList = ooiIds != null ? Arrays.asList(ooiIds) : new ArrayList<>();
        // Ensure uniqueness in an ordered fashion
        Set<String> modified = new LinkedHashSet<>(ooiIdList);
        // Snapshot taken before the change. A set add or remove changes the size only when it
        // changes the content, so equal sizes mean nothing happened. For example, with ids [a, b],
        // adding b or removing c keeps the size at 2 and returns early.
        Set<String> originals = new LinkedHashSet<>(modified);
        if (selected) {
            modified.add(id);
        } else {
            modified.remove(id);
        }
        // No changes? Stop processing
        if (modified.size() == originals.size()) {
            return;
        }
        // Old rows are cleared at once; the new ones appear when the reload reaches onChanged.
        favoritesLayout.removeAllViews();
        ooiIdList = new ArrayList<>(modified);
        if (getArguments() != null) {
            // Writing back to the arguments makes later calls, and a recreated fragment, start
            // from the new list.
            getArguments().putStringArray("ooi_id_list", ooiIdList.toArray(new String[0]));
        }
        // Reload data
        viewModel.getOois(ooiIdList).observe(getLifecycleOwner(), this);
    }

    private void onRetryClick(View view) {
        loadingState.setState(LoadingStateView.State.BUSY);
        // Only sets the busy state and asks the view model to reload; rows are rebuilt when
        // onChanged gets a list.
        viewModel.reload();
    }

}
