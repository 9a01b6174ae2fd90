/*
 * Search screen for picking a region, place or coordinate: a SearchFragment in the app bar sends
 * queries to a SuggestFragment below it, and each pick is forwarded to a delegated Listener after
 * the search collapses. newInstance puts the base query, hint and suggest source names into the
 * arguments; onCreateView builds and commits both children from them, or finds existing children
 * again by tag. Closing the search or opening its menu navigates back, and the enter-coordinates
 * suggestion first loads the user: no user goes to login, a pro member opens the coordinate picker
 * and anyone else sees the paywall.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.gozo.R;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import app.access.UserAccessGate;
import app.binding.LayoutHolder;
import paywall.PaywallDialogFragment;
import app.location.LocationUtils;
import app.menu.Navigator;
import app.search.SearchFragment;
import app.search.SuggestFragment;
import app.viewmodel.SuggestViewModel;

import kotlin.Unit;

import app.extensions.FragmentExtensionsKt;

public class RegionPickerFragment extends MapContainerFragment
        implements SearchFragment.SearchFragmentListener, SuggestFragment.SuggestListener {

    public interface Listener {

        void onLocationSelected(RegionPickerFragment fragment, LocationSuggestion locationSuggestion);

        void onOoiSelected(RegionPickerFragment fragment, OoiSuggestion ooiSuggestion);

        void onCoordinateSelected(RegionPickerFragment fragment, CoordinateSuggestion coordinateSuggestion);
    }

    @BaseFragment.Delegation
    public Listener listener;

    public SearchFragment searchFragment;
    public SuggestFragment suggestFragment;

    public static RegionPickerFragment newInstance(
            Collection<SuggestViewModel.SuggestSource> suggestSources, SuggestQuery baseQuery, String hint) {

        Bundle args = new Bundle();
        BundleUtils.put(args, "base_query", baseQuery);
        args.putString("hint", hint);
        // Sources are stored by enum name and turned back into values with fromName in
        // onCreateView.
        args.putStringArray("suggest_sources", suggestSources.stream().map(SuggestViewModel.SuggestSource::name).toArray(String[]::new));

        RegionPickerFragment regionPickerFragment = new RegionPickerFragment();
        regionPickerFragment.setArguments(args);

        return regionPickerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_region_picker_module, inflater, container);
        searchFragment = (SearchFragment) getChildFragmentManager().findFragmentByTag("search_fragment");

        // Children are created only when none exist yet and a transaction can run; otherwise the
        // suggest fragment is looked up by its tag.
        if (searchFragment == null && getArguments() != null && FragmentExtensionsKt.canExecuteTransaction(this)) {
            SuggestQuery baseQuery = BundleUtils.getSuggestQuery(getArguments(), "base_query");

            // Without a base query in the arguments, suggestions default to region type.
            if (baseQuery == null) {
                baseQuery = SuggestQuery.builder()
                        .type(Suggestion.Type.REGION)
                        .build();
            }

            String hint = getArguments().getString("hint", getString(R.string.search_placeholder));

            searchFragment = SearchFragment.newInstance(hint, null, !isNavigationBarViewItem(), false, false);
            // A LinkedHashSet keeps the saved order of sources and drops duplicates.
            Set<SuggestViewModel.SuggestSource> suggestSources = new LinkedHashSet<>();
            String[] suggestSourcesNames = getArguments().getStringArray("suggest_sources");

            if (suggestSourcesNames != null) {
                for (String suggestSource : suggestSourcesNames) {
                    suggestSources.add(SuggestViewModel.SuggestSource.fromName(suggestSource));
                }
            }
            // commitNow below makes both children attached before onCreateView returns, so onStart
            // can expand the search straight away.
            suggestFragment = SuggestFragment.newInstance(suggestSources, baseQuery);

            // Add fragments.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_app_bar, searchFragment, "search_fragment")
                    .replace(R.id.fragment_container, suggestFragment, "suggest_fragment")
                    .commitNow();
        } else {
            suggestFragment = (SuggestFragment) getChildFragmentManager().findFragmentByTag("suggest_fragment");
        }

        View view = holder.getView();
        markInsetsDirty(view);

        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return Navigator.handleMenuItemClick(this, item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The search is expanded again on every start.
        searchFragment.expandSearch();
    }

    @Override
    public void onQuerySubmitted(SearchFragment searchFragment, String query) {
        suggestFragment.setQuery(query);
    }

    @Override
    public void onCoordinatePicked(SuggestFragment suggestFragment, CoordinateSuggestion coordinateSuggestion) {
        searchFragment.collapseSearch();

        if (listener != null) {
            listener.onCoordinateSelected(this, coordinateSuggestion);
        }
    }

    @Override
    public void onOoiPicked(SuggestFragment suggestFragment, OoiSuggestion ooiSuggestion) {
        searchFragment.collapseSearch();

        if (listener != null) {
            listener.onOoiSelected(this, ooiSuggestion);
        }
    }

    @Override
    public void onLocationPicked(SuggestFragment suggestFragment, LocationSuggestion locationSuggestion) {
        searchFragment.collapseSearch();

        if (listener != null) {
            listener.onLocationSelected(this, locationSuggestion);
        }
    }

    @Override
    public void onSuggestionPicked(SuggestFragment suggestFragment, SearchSuggestion searchSuggestion) {
        // Use the suggestion's title as the search query.
        searchFragment.submitQuery(searchSuggestion.getTitle());
    }

    @Override
    public void onLoadingUpdated(SuggestFragment suggestFragment, boolean isLoading) {
        // Progress is shown only while loading and while the suggest list is not hidden.
        searchFragment.showProgress(isLoading && !suggestFragment.isHidden());
    }

    @Override
    public void onSearchStateChanged(SearchFragment searchFragment, SearchFragment.SearchState searchState) {
        // CLOSE and MENU both leave the picker; other states are ignored.
        switch (searchState) {
            case CLOSE:
                handleNavigationBack();
                break;
            case MENU:
                handleNavigationBack();
                break;
            default:
                break;
        }
    }

    /**
     * Returns Unit as a Kotlin callback and hides the keyboard before choosing among login, the
     * coordinate picker and the paywall.
     */
    public final Unit onUserLoaded(SuggestFragment suggestFragment, User user) {
        hideKeyboard();
        if (user == null) {
            searchFragment.collapseSearch();
            Navigator.showLogin(suggestFragment);
        } else if (user.getMembership() != null && user.getMembership().isProUser()) {
            searchFragment.collapseSearch();
            getDelegate().openFragment(CoordinatePickerFragment.newInstance(CoordinatePickerFragment.Mode.TOUR_PLANNER_SEGMENT,
                    LocationUtils.getLastKnownLocation(requireContext())), null);
        } else {
            showDialog(PaywallDialogFragment.newInstance(null, false, false, false), null);
        }
        return null;
    }

    @Override
    public void onEnterCoordinatesPicked(SuggestFragment suggestFragment, EnterCoordinatesSuggestion suggestion) {
        // The choice waits until the user has been loaded and then runs onUserLoaded.
        UserAccessGate.observeUser(suggestFragment,
                (user) -> onUserLoaded(suggestFragment, user));
    }

}
