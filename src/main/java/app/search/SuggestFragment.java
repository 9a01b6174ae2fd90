/*
 * Shows suggestions from a SuggestViewModel in a RecyclerView and routes taps to a SuggestListener
 * by suggestion type. onCreate loads the base query and enabled sources from the arguments into
 * the view model and builds the adapter, and onCreateView attaches that adapter. onActivityCreated
 * observes the view model's result and loading data, so new results refill the adapter and loading
 * changes reach the listener. Each pick except entering coordinates is logged to analytics and
 * remembered before the listener hears of it. Queries go to the view model through setQuery and
 * setFilteredQuery.
 */
package app.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AdapterItemDecoration;
import app.viewmodel.SuggestViewModel;
import com.zendelix.gozo.R;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SuggestFragment extends BaseFragment implements SuggestionAdapter.SuggestionListener {

    public interface SuggestListener {

        void onSuggestionPicked(@NonNull SuggestFragment fragment, @NonNull SearchSuggestion suggestion);

        void onOoiPicked(@NonNull SuggestFragment fragment, @NonNull OoiSuggestion ooiSuggestion);

        void onCoordinatePicked(@NonNull SuggestFragment fragment, @NonNull CoordinateSuggestion coordinateSuggestion);

        void onLocationPicked(@NonNull SuggestFragment fragment, @NonNull LocationSuggestion suggestion);

        void onEnterCoordinatesPicked(@NonNull SuggestFragment fragment, @NonNull EnterCoordinatesSuggestion enterCoordinatesSuggestion);

        void onLoadingUpdated(@NonNull SuggestFragment fragment, boolean loading);
    }

    // Data
    public SuggestViewModel viewModel;

    // Views
    public RecyclerView recyclerView;
    public SuggestionAdapter suggestAdapter;
    /**
     * Kept so that updateDecoration can remove the old header decoration before adding a new one;
     * without this, decorations would stack.
     */
    public AdapterItemDecoration decoration;

    /**
     * Null means selections are still logged and remembered but go nowhere.
     */
    @RestoredField
    public SuggestListener listener;

    /**
     * Returns a new instance
     *
     * @param enabledSuggestSources Which sources are supported, i.e. to be searched
     *
     * @return a new SuggestFragment
     */
    public static SuggestFragment newInstance(
            @NonNull Collection<SuggestViewModel.SuggestSource> enabledSuggestSources,
            @Nullable SuggestQuery baseQuery) {
        Bundle args = new Bundle();

        // The base query is optional; onCreate then passes whatever BundleUtils returns for the
        // missing key.
        if (baseQuery != null) {
            BundleUtils.put(args, "base_suggest_query", baseQuery);
        }

        // Sources are stored by enum name. onCreate maps them back with SuggestSource.fromName
        // into a LinkedHashSet, which keeps their order and drops duplicates.
        args.putStringArray("suggest_sources", enabledSuggestSources
                .stream()
                .map(Enum::name)
                .toArray(SuggestFragment::newStringArray));

        final SuggestFragment suggestFragment = new SuggestFragment();
        suggestFragment.setArguments(args);
        return suggestFragment;
    }

    public void resetViewModel() {
        viewModel.reset();
    }

    @Override
    public void onOoiSelected(OoiSuggestion ooiSuggestion) {
        // The current query and the picked title are logged before the suggestion is remembered
        // and forwarded.
        Analytics2.logSuggestionSelected(viewModel.getQuery(), ooiSuggestion.getTitle());

        viewModel.rememberSuggestion(ooiSuggestion);

        if (listener != null) {
            listener.onOoiPicked(this, ooiSuggestion);
        }
    }

    @Override
    public void onCoordinateSelected(CoordinateSuggestion coordinateSuggestion) {
        Analytics2.logSuggestionSelected(viewModel.getQuery(), coordinateSuggestion.getTitle());

        viewModel.rememberSuggestion(coordinateSuggestion);

        if (listener != null) {
            listener.onCoordinatePicked(this, coordinateSuggestion);
        }
    }

    @Override
    public void onLocationSelected(LocationSuggestion suggestion) {
        Analytics2.logSuggestionSelected(viewModel.getQuery(), suggestion.getTitle());

        viewModel.rememberSuggestion(suggestion);

        if (listener != null) {
            listener.onLocationPicked(this, suggestion);
        }
    }

    @Override
    public void onSearchSelected(SearchSuggestion searchSuggestion) {
        Analytics2.logSearchSelected(viewModel.getQuery(), searchSuggestion.getTitle());

        viewModel.rememberSuggestion(searchSuggestion);

        if (listener != null) {
            listener.onSuggestionPicked(this, searchSuggestion);
        }
    }

    @Override
    public void onEnterCoordinatesSelected(EnterCoordinatesSuggestion enterCoordinatesSuggestion) {
        // Only forwarded: this pick is neither logged nor remembered.
        if (listener != null) {
            listener.onEnterCoordinatesPicked(this, enterCoordinatesSuggestion);
        }
    }

    public final void onResultChanged(@Nullable SuggestViewModel.SuggestResult result) {
        // A null result empties the list; otherwise the suggestions are shown with an empty header
        // map.
        if (result == null) {
            suggestAdapter.resetData();
        } else {
            suggestAdapter.setSuggestionsWithHeaders(result.getSuggestions(), java.util.Collections.emptyMap());
        }

        // The header decoration is rebuilt after every data change.
        updateDecoration();
    }

    public final void onLoadingChanged(@NonNull Boolean loading) {
        if (listener != null) {
            listener.onLoadingUpdated(this, loading);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle b) {
        super.onActivityCreated(b);

        // Registered after onCreate has created viewModel, so the observers bind to an existing
        // model.
        viewModel.getResult().observe(getLifecycleOwner(), this::onResultChanged);
        viewModel.getLoading().observe(getLifecycleOwner(), this::onLoadingChanged);
    }

    @Override
    public void onCreate(@Nullable Bundle b) {
        super.onCreate(b);

        SuggestQuery baseQuery = null;
        Set<SuggestViewModel.SuggestSource> sources = new LinkedHashSet<>();
        if (getArguments() != null) {
            baseQuery = BundleUtils.getSuggestQuery(getArguments(), "base_suggest_query");

            final String[] suggestSources = getArguments().getStringArray("suggest_sources");
            if (suggestSources != null) {
                for (String source : suggestSources) {
                    sources.add(SuggestViewModel.SuggestSource.fromName(source));
                }
            }
        }

        // Scoped to this fragment through ViewModelProvider(this); the base query and sources are
        // applied again on every onCreate.
        viewModel = new ViewModelProvider(this).get(SuggestViewModel.class);
        viewModel.setBaseQuery(baseQuery);
        viewModel.setSources(sources);

        // Created before any view exists; onCreateView sets its listener and attaches it.
        suggestAdapter = new SuggestionAdapter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_suggest_list, container, false);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        suggestAdapter.setListener(this);
        recyclerView.setAdapter(suggestAdapter);

        // Runs now that recyclerView exists; earlier calls returned without effect.
        updateDecoration();

        return recyclerView;
    }

    /**
     * Array constructor handed to Stream.toArray for the source names.
     */
    private static String[] newStringArray(int size) {
        return new String[size];
    }

    public void setQuery(String query) {
        viewModel.setQuery(query);
    }

    public void setFilteredQuery(String query, SuggestFilter filter) {
        viewModel.setFilteredQuery(query, filter);
    }

    public final void updateDecoration() {
        // Needs both a context and a created list view; otherwise nothing happens.
        if (getContext() == null) {
            return;
        }

        if (recyclerView != null) {
            if (decoration != null) {
                recyclerView.removeItemDecoration(decoration);
            }

            decoration = suggestAdapter.createHeaderDecoration(getContext());
            recyclerView.addItemDecoration(decoration);
        }
    }
}
