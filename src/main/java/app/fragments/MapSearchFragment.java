/*
 * Drives the map tab's search. The search bar, the search view, picked suggestions and the area
 * chip feed a SearchPreferences store. performSearch and onFilterSearch turn that store into a
 * FilterQuerySource or RepositoryQuerySource, and openOoiList loads it into a child
 * SnippetListFragment that sits on the child back stack. After the user moves the camera, the next
 * camera-idle event re-runs the current filter or repository query with the visible bounding box.
 * computePadding places the start/end-search chip, the travel guide chip, the upgrade button and
 * the no-results card from the sheet, selection and search-view state. Callbacks that need the map
 * go through withMapInteraction, and most methods rely on the views built in onCreateView and the
 * state set up in onCreate.
 */
package app.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.search.SearchView;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.zendelix.gozo.R;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion;
import com.zendelix.sdk.objects.search.GeoRegion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.SearchSuggestion;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.framework.views.CardTextView;
import com.zendelix.showcase.framework.views.ExtendedSearchBar;
import com.zendelix.showcase.framework.views.ExtendedSearchView;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetFragment;
import com.zendelix.showcase.offline.MapSavingDialogFragment;
import com.zendelix.showcase.offline.SaveOfflineService;

import app.occupancy.DataSource2;
import app.occupancy.FilterQuerySource;
import app.occupancy.RepositoryQuerySource;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import app.action2.KnowledgePageSliderDialogFragment;
import app.action2.ActionRequest;

import app.settings.ProButtonAnimation;

import app.common.BackStackListener;
import app.common.Logger;
import app.ui.fragments.SnippetFactory;

import app.models.PagedResult;

import app.live.UserProfileLoader;

import dialog.AlertDialogFragment;
import dialog.BaseDialogFragment;

import app.viewmodel.MapViewModel;
import app.viewmodel.RegionViewModel;
import app.viewmodel.SuggestViewModel;
import app.viewmodel.UserViewModel2;

import app.menu.ActionModel;
import app.menu.Navigator;
import app.menu.PaddingChange;

import app.search.RecentSearches;
import app.search.SearchPreferences;
import app.search.SuggestFilter;
import app.search.SuggestFragment;

import app.gallery2.SnippetAdapter;
import app.gallery2.SnippetListFragment;

import app.adapters.PagingRecyclerViewAdapter;

import app.list.PagerListFragment;

import app.sheet.SheetState;

import app.access.UserAccessGate;

import app.support.PurchaseSettings;

import app.shell.AppConfig;
import app.shell.DeepLinkHandler;

import androidx.core.content.ContextCompat;

import app.display.ConnectivityUtils;
import app.display.DimensionUtils;

import app.location.LocationUtils;

import app.geo.ProjectRegionChecker;

import app.evlanor.SpeedDialOptions;

import androidx.core.view.ViewKt;

import ui.widgets.GradientFab;
import ui.widgets.PlaceholderCard;

import app.extensions.FilterQueryKt;
import app.extensions.FragmentExtensionsKt;
import app.extensions.LocationExtensionsKt2;

import bf.MyPageAction;
import app.mypage2.RepositoryProvider;

/**
 * Fragment class for the map tab with search capabilities.
 */
public class MapSearchFragment
	extends MapListDestination
	implements
		SuggestFragment.SuggestListener,
		AlertDialogFragment.ButtonListener,
		TabLayout.OnTabSelectedListener,
		BaseDialogFragment.DestroyListener

{
	/**
	 * Returned by getFragmentName as this fragment's name.
	 */
	public static final String TAG = "dk";

	/**
	 * Scoped to this fragment through ViewModelProvider in onCreate; onActivityCreated observes
	 * its visible region, region and snippets, and onDataLoaded hands it the current data source
	 * after each load.
	 */
	public RegionViewModel searchViewModel;

	/**
	 * Holds the stored filter query and search area. Created in onCreate with the full-text flag,
	 * read by performSearch, onFilterSearch and onCameraIdle, and written back by syncSearchState
	 * whenever a list opens or the sheet changes.
	 */
	public SearchPreferences searchState;

	/**
	 * Rounded map zoom, reset to -1 in onCreate; computePadding skips the travel guide chip while
	 * it is negative, and onCameraIdle compares against it to detect a zoom change.
	 */
	public int zoomLevel;

	/**
	 * Last visible map bounds, used as the bounding box for area reloads in onCameraIdle and for
	 * the travel guide chip's intersection test in computePadding.
	 */
	public BoundingBox visibleBox;

	// Set when a snippet is shown on the map
	public boolean snippetSelected;

	// Set when the user moved the camera, consumed on the next camera idle event
	public boolean cameraMoveRequested;

	/**
	 * Null until onCreateView, so setSearchText and updateClearMenu return early before the view
	 * exists.
	 */
	public ExtendedSearchBar searchBar;

	/**
	 * The expanded search overlay; its content container hosts the suggest fragment, and its SHOWN
	 * and HIDDEN transitions reset queryChanged and run refreshSearch.
	 */
	public ExtendedSearchView searchView;

	/**
	 * Shown or hidden only through updateProgressBar, from shouldShowProgress.
	 */
	public ProgressBar progressBar;

	/**
	 * The end toolbar takes the download menus when split screen is enabled; otherwise everything
	 * goes into the start toolbar.
	 */
	public Toolbar startToolbar, endToolbar;

	/**
	 * Child fragment tagged "suggest_fragment"; onCreateView reuses an existing instance after
	 * recreation instead of adding a second one.
	 */
	public SuggestFragment suggestFragment;

	/**
	 * Styled by updateStartButton as "Start search" or "End search"; its click goes through
	 * hideSearch to onFilterSearch with shouldFilter false.
	 */
	public CardTextView startSearchButton;
	/**
	 * Created only when the travel_guide__enabled resource is true and stays null otherwise, which
	 * is why every use checks for null.
	 */
	public CardTextView travelGuideChip;

	/**
	 * Card that onDataLoaded fills when a load returns nothing; computePadding hides it whenever
	 * the button is hidden or the card is empty.
	 */
	public PlaceholderCard emptyView;

	/**
	 * Floating button whose click opens the pro upgrade (onFabClicked); it is shown only for
	 * non-pro users while pro upgrades are active.
	 */
	public GradientFab locateButton;
	/**
	 * Records the button's first press and whether its attention animation may start.
	 */
	public ProButtonAnimation paywallHelper;

	/**
	 * Set when the user submits text, picks a suggestion, clears the query or an intent sets text,
	 * and reset when the search view is shown. performSearch builds a new query only while it is
	 * true and otherwise just restores the chip and text, so opening and closing the search view
	 * without input runs no search.
	 */
	public boolean queryChanged = false;

	/**
	 * Kept so onDestroyView can remove it from the child fragment manager; a recreated view
	 * registers a fresh one.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;

	/**
	 * Opens with restoreLocation true, index 0, and no tabs or callback.
	 */
	public static MapSearchFragment newInstance(final String location)
	{
		final MapSearchFragment fragment = new MapSearchFragment();
		fragment.setArguments(MapListDestination.createArguments(location, true, 0, null, null));
		return fragment;
	}

	public static MapSearchFragment newInstanceWithCallback(final String location,
			final SnippetListFragment.Builder initialCallback)
	{
		final MapSearchFragment fragment = new MapSearchFragment();
		fragment.setArguments(MapListDestination.createArguments(location, true, 0, null, initialCallback));
		return fragment;
	}

	/**
	 * Delegates to newInstanceFull with full-text mode off and no page action.
	 */
	public static MapSearchFragment newInstanceWithIndex(final String location,
			final boolean restoreLocation, final int lastIndex, final SnippetListFragment.Builder initialCallback)
	{
		return newInstanceFull(location, restoreLocation, lastIndex, null, initialCallback, false, null);
	}

	/**
	 * The only factory that can set full-text search mode and a page action; many methods later
	 * read the "full_text_search_mode" argument it stores.
	 */
	public static MapSearchFragment newInstanceFull(final String location,
			final boolean restoreLocation, final int lastIndex,
			final ViewType[] availableTabs,
			final SnippetListFragment.Builder initialCallback,
			final boolean fullTextSearchMode, final MyPageAction myPageAction)
	{
		final MapSearchFragment fragment = new MapSearchFragment();
		fragment.setArguments(MapListDestination
				.createArgumentsFull(location, restoreLocation, lastIndex, availableTabs, initialCallback, fullTextSearchMode,
						myPageAction));
		return fragment;
	}

	/**
	 * Delegates to newInstanceFull with startSearch in the restoreLocation position, index 0 and
	 * no tabs.
	 */
	public static MapSearchFragment newInstanceWithFlag(final String location, final boolean startSearch,
			final SnippetListFragment.Builder initialCallback)
	{
		return newInstanceFull(location, startSearch, 0, null, initialCallback, false, null);
	}

	public static MapSearchFragment newInstanceWithTabs(
		final String location, final ViewType[] availableTabs,
		final SnippetListFragment.Builder initialCallback)
	{
		final MapSearchFragment fragment = new MapSearchFragment();
		fragment.setArguments(MapListDestination.createArguments(location, true, 0, availableTabs, initialCallback));
		return fragment;
	}

	@Override
	public long getRefreshInterval()
	{
		return 0L;
	}

	@Override
	public String getFragmentName()
	{
		return TAG;
	}

	/**
	 * Repository queries keep the superclass limit; any other source, or none, caps the markers at
	 * 25.
	 */
	@Override
	public int getMarkerLimit()
	{
		DataSource2 dataSource = getDataSource();
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
		{
			return super.getMarkerLimit();
		}
		return 25;
	}

	@Override
	public boolean isSearchFragment()
	{
		return isSearchMode();
	}

	/**
	 * A hidden tab marks both child fragments' views NO_HIDE_DESCENDANTS so accessibility services
	 * skip them, and a visible tab marks them YES; a child without a view is left alone.
	 */
	@Override
	public void onVisibilityChanged(boolean visible)
	{
		super.onVisibilityChanged(visible);

		final int importantForAccessibility = visible ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

		Fragment searchFragment = getChildFragmentManager().findFragmentByTag("search_fragment");

		if (searchFragment != null && searchFragment.getView() != null)
		{
			searchFragment.getView().setImportantForAccessibility(importantForAccessibility);
		}

		Fragment suggestFragment = getChildFragmentManager().findFragmentByTag("suggest_fragment");

		if (suggestFragment != null && suggestFragment.getView() != null)
		{
			suggestFragment.getView().setImportantForAccessibility(importantForAccessibility);
		}
	}

	/**
	 * When the pending data source's type differs from the current one and full-text mode is off,
	 * the map tab is offered only if hasMapViewType allows it. For example, a filter whose single
	 * type is USER yields only LIST.
	 */
	@Override
	public ViewType[] getAvailableViews()
	{
		// Hide Map view type if it was not an explicit choice
		if (!isSearchTypeUnchanged() && (getArguments() == null || !getArguments().getBoolean(
				"full_text_search_mode", false)))
		{
			return hasMapViewType() ? new ViewType[] {ViewType.MAP, ViewType.LIST} : new ViewType[] {ViewType.LIST};
		}

		return super.getAvailableViews();
	}

	/**
	 * Adds the upgrade button, both chips and the placeholder card on top of the superclass
	 * layout, wires the toolbars, search bar, search view and suggest fragment, and registers the
	 * back stack and tab listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		SuggestQuery suggestQuery = null;

		// With no superclass view nothing below runs, and every view field stays null.
		if (v == null)
		{
			return null;
		}

		DataSource2 dataSource = getDataSource();
		// My Page's lists (the user's repositories, downloads and recently viewed) show their title bar, not the search bar.
		boolean myPageEnabled = dataSource != null && (dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY
				|| dataSource.getType() == DataSource2.DataSourceType.OFFLINE_MAPS || dataSource.getType() == DataSource2.DataSourceType.USER_RECENTLY_QUERY);

		ViewGroup vg = (ViewGroup)v;

		// Floating Action Button for location
		locateButton = new GradientFab(requireContext(), null);
		// Margins are passed in left, top, right, bottom order to setMargins, so the button sits
		// 8dp from the left and 80dp from the bottom.
		final int margin = DimensionUtils.dpToPixelSize(requireContext(), 8.0f);
		final int bottomMargin = DimensionUtils.dpToPixelSize(requireContext(), 80.0f);
		ViewGroup.MarginLayoutParams fabParams = createMarginParams(Gravity.START | Gravity.BOTTOM, new int[] {margin, 0, 0, bottomMargin});
		// Stays gone until updateFabVisibility or updateLocateVisibility checks the user's
		// membership.
		locateButton.setVisibility(View.GONE);
		vg.addView(locateButton, fabParams);

		paywallHelper = new ProButtonAnimation(requireContext());

		locateButton.setOnClickListener(this::onFabClicked);

		AppBarLayout startAppBarLayout = (AppBarLayout)v.findViewById(R.id.app_bar_start);
		startToolbar = (Toolbar)startAppBarLayout.findViewById(R.id.toolbar);
		startToolbar.setOnMenuItemClickListener(this::onMenuItemClick);

		endToolbar = (Toolbar)v.findViewById(R.id.app_bar_end).findViewById(R.id.toolbar);
		endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);

		progressBar = (ProgressBar)v.findViewById(R.id.search_progress);

		String placeholder = getString(myPageEnabled ? R.string.where_placeholder_MyPage : R.string.search_placeholder);

		searchBar = (ExtendedSearchBar)v.findViewById(com.huawei.wearengine.R.id.search_bar);
		// In landscape, when this fragment counts as a navigation bar item, the bar gets a 16dp
		// start margin.
		if (ViewLayoutUtils.isActivityLandscape(requireActivity()) && isNavigationBarViewItem())
		{
			searchBar.setSearchBarMarginStart(
				DimensionUtils.dpToPixelSize(requireContext(), 16.0f
			));
		}
		searchBar.setHint(placeholder);

		searchBar.setOnMenuItemClickListener(this::onMenuItemClick);
		// My Page keeps the toolbar with the clear and search menu items because its bar is gone;
		// updateClearMenu then writes the query into the toolbar title.
		if (myPageEnabled)
		{
			// Hide bar and show toolbar instead

			showSearchMenu();

			startToolbar.setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.GONE);
		}
		else
		{
			startToolbar.setVisibility(View.VISIBLE);
			// The bar lies over the toolbar, whose title shows only while the bar is gone (updateClearMenu); the page
			// keeps none, since each change of its child pages sets the toolbar up again with the page's title.
			setToolbarTitle2(null);
			searchBar.setVisibility(View.VISIBLE);
		}

		searchView = (ExtendedSearchView)v.findViewById(R.id.search_view);
		searchView.setStatusBarSpacerEnabled(false);
		searchView.setHint(placeholder);
		// The navigation icon and menu items animate only when the bar is shown, because the
		// search view is linked to the bar only in that case.
		searchView.setAnimatedNavigationIcon(searchBar.getVisibility() == View.VISIBLE);
		searchView.setMenuItemsAnimated(searchBar.getVisibility() == View.VISIBLE);

		if (searchBar.getVisibility() == View.VISIBLE)
		{
			// Without this link (My Page), the search view opens from the toolbar's search item in
			// onMenuItemClick.
			searchView.setupWithSearchBar(searchBar);
		}

		// A submit copies the trimmed text to the bar, marks queryChanged and hides the view; the
		// HIDDEN transition then runs the search.
		searchView.getEditText().setOnEditorActionListener(this::onSearchSubmitted);
		searchView.getEditText().addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (getSuggestFragment(MapSearchFragment.this) != null)
				{
					// Each keystroke re-filters the suggestions with the current text and area
					// chip, falling back to the stored area when the search view field is null.
					getSuggestFragment(MapSearchFragment.this).setFilteredQuery(s.toString(), getSearchView(MapSearchFragment.this) != null ? getSearchView(MapSearchFragment.this).getSearchAreaChip() : getSearchState(MapSearchFragment.this).getSearchArea());
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		// A changed area chip re-filters the suggestions, and view transitions decide when a
		// search runs (onSearchViewStateChanged).
		searchView.addSearchAreaListener(this::onChipChanged);
		searchView.addTransitionListener(this::onSearchViewStateChanged);

		boolean fullTextSearchMode = getArguments() != null &&
			getArguments().getBoolean("full_text_search_mode", false);

		if (fullTextSearchMode)
		{
			// Only a fresh start clears the stored query, so a recreated full-text fragment keeps
			// its text; the area is reset to DefaultArea in both cases.
			if (savedInstanceState == null)
			{
				// Clear actual state
				searchState.clearQuery();
			}
			searchState.setSearchArea(SuggestFilter.DefaultArea.INSTANCE);
		}

		// Runs updateQuery(false): the bar shows the stored area chip and shows the stored query
		// text only for a filter source or no source.
		resetSearchChip();
		suggestFragment = (SuggestFragment)getChildFragmentManager().findFragmentByTag("suggest_fragment");

		if (suggestFragment == null)
		{
			// Direct text is always a source. Full-text mode adds recent searches with a
			// SEARCH-type query, normal mode adds API, recent and coordinate-picker sources, and
			// My Page keeps direct text alone.
			List<SuggestViewModel.SuggestSource> sourceList = new ArrayList<>();
			sourceList.add(SuggestViewModel.SuggestSource.DIRECT_TEXT);

			if (fullTextSearchMode)
			{
				sourceList.add(SuggestViewModel.SuggestSource.RECENT);

				suggestQuery = SuggestQuery.builder()
						.type(Suggestion.Type.SEARCH)
						.build();
			}
			else if (!myPageEnabled)
			{
				sourceList.add(SuggestViewModel.SuggestSource.API);
				sourceList.add(SuggestViewModel.SuggestSource.RECENT);
				sourceList.add(SuggestViewModel.SuggestSource.COORDINATE_PICKER);
			}
			suggestFragment = SuggestFragment.newInstance(sourceList, suggestQuery);

			// When canExecuteTransaction is false the new instance stays in the field without
			// being added.
			if (FragmentExtensionsKt.canExecuteTransaction(this))
			{
				getChildFragmentManager()
						.beginTransaction()
						.add(searchView.getContentContainerId(),
								suggestFragment,
								"suggest_fragment")
						.commit();
			}
		}
		else
		{
			suggestFragment = (SuggestFragment)getChildFragmentManager().findFragmentByTag("suggest_fragment");
		}

		// Restore the list state when the back stack was popped
		backStackListener = new BackStackListener(this)
		{
			@Override
			public void onBackStackUpdated(String fragment, String tag, int backstackCount, int oldBackstackCount)
			{
				// An empty back stack means the result list was popped. Unless the arguments still
				// carry a search to open, the area, text (with the stored query) and empty card are reset.
				if (backstackCount == 0 && !isPendingSearch(MapSearchFragment.this))
				{
					// Restore list tab
					MapSearchFragment.this.markItemListShown();

					resetSearchOf(MapSearchFragment.this);
					searchState.clearQuery();

					// Hide search view
					getSearchView(MapSearchFragment.this).hide();

					// Update snippet data
					getEmptyView(MapSearchFragment.this).clear();
					getEmptyView(MapSearchFragment.this).setVisibility(View.GONE);
					getSearchViewModel(MapSearchFragment.this).setOoiDataSource(MapSearchFragment.this.getDataSource());
				}

				// After every back stack change, whatever the count, the toolbars are rebuilt from
				// the map's offline-saving availability.
				MapSearchFragment.this.withMapInteraction(this::updateToolbarsFor);
			}

			public final void updateToolbarsFor(MapBoxFragment.MapInteraction map)
			{
				updateToolbarsOf(MapSearchFragment.this, map.isOfflineSavingAvailable());
			}
		}.ignoreTag("suggest_fragment");
		// Registered on the child manager, where the result lists are pushed by openOoiList.
		getChildFragmentManager().addOnBackStackChangedListener(backStackListener);

		startSearchButton = createChip(R.string.StartSearch, R.color.customer_colors__group_b, R.color.customer_colors__group_b_text, R.drawable.ic_eye_group_b_24dp);
		// From Android 10, force dark is turned off for this chip so the system does not recolor
		// its colors.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			startSearchButton.setForceDarkAllowed(false);
		}
		// Top centre with a 12dp top margin; computePadding later translates the chip down by the
		// remaining space and sideways by half the start inset.
		ViewGroup.MarginLayoutParams buttonParams = createMarginParams(Gravity.TOP | Gravity.CENTER_HORIZONTAL, new int[] {0, DimensionUtils.dpToPixelSize(requireContext(), 12.0f), 0, 0});
		vg.addView(startSearchButton, buttonParams);
		startSearchButton.setOnClickListener(this::onStartSearchClicked);
		// At 90% opacity and centred, hidden until onDataLoaded gives it a message.
		emptyView = new PlaceholderCard(requireContext());
		emptyView.setAlpha(0.9f);
		emptyView.setVisibility(View.GONE);
		ViewGroup.MarginLayoutParams emptyViewParams = createMarginParams(Gravity.CENTER, new int[] {0, 0, 0, 0});
		vg.addView(emptyView, emptyViewParams);
		if (getResources().getBoolean(R.bool.travel_guide__enabled))
		{
			travelGuideChip = createChip(0, R.color.oa_white, R.color.oa_black, R.drawable.ic_book_black_24dp);
			final int fabSize = DimensionUtils.dpToPixelSize(requireContext(), 56.0f);
			// The text may use the screen width minus four 56dp button widths; at 3x density on a
			// 1080px screen that is 1080 − 4 × 168 = 408px.
			travelGuideChip.setTextMaxWidth(getResources().getDisplayMetrics().widthPixels - Math.round(fabSize * 4f));
			ViewGroup.MarginLayoutParams travelGuideParams = createMarginParams(Gravity.BOTTOM | Gravity.CENTER, new int[] {0, 0, 0, DimensionUtils.dpToPixelSize(requireContext(), 20.0f)});
			vg.addView(travelGuideChip, travelGuideParams);
			travelGuideChip.setOnClickListener(this::onTravelGuideClicked);
		}

		// My Page lists start no searches, so both chips are hidden there.
		if (myPageEnabled)
		{
			if (startSearchButton != null)
			{
				startSearchButton.setVisibility(View.GONE);
			}
			if (travelGuideChip != null)
			{
				travelGuideChip.setVisibility(View.GONE);
			}
		}

		// For pending intents with a data source, hide the StartSearch button
		if (isStandaloneMode() && getArguments() != null
				&& SnippetListFragment.newBuilderFrom(getArguments()).getDataSource() != null)
		{
			if (startSearchButton != null)
			{
				startSearchButton.setVisibility(View.GONE);
			}
			if (travelGuideChip != null)
			{
				travelGuideChip.setVisibility(View.GONE);
			}
		}

		// Tab changes rebuild the start toolbar menu in onTabSelected.
		TabLayout tabLayout = getTabLayout();
		if (tabLayout != null)
		{
			tabLayout.addOnTabSelectedListener(this);
		}

		// The chip is made as "Start search" and the toolbar with no arrow; a list still there when the view is made again
		// (Back to this page) ends its search and goes back.
		updateStartButton(true);
		// Sets the toolbar navigation icon for the current state.
		updateNavigationIcon();

		return v;
	}

	/**
	 * The listener is removed before super.onDestroyView so it cannot run against a view that is
	 * being torn down.
	 */
	@Override
	public void onDestroyView()
	{
		if (backStackListener != null)
		{
			getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
			backStackListener = null;
		}
		super.onDestroyView();
	}

	/**
	 * Builds wrap-content CoordinatorLayout params with the given gravity. margins must hold four
	 * values in left, top, right, bottom order; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final ViewGroup.MarginLayoutParams createMarginParams(int gravity, int[] margins)
	{
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		params.gravity = gravity;
		params.setMargins(margins[0], margins[1], margins[2], margins[3]);
		return params;
	}

	/**
	 * A text or icon of 0 means none. Without an icon the vertical padding is 2dp instead of
	 * 0.75dp. Every chip has 4dp elevation and a 20dp radius, and starts transparent and
	 * unclickable.
	 */
	public final CardTextView createChip(int text, int bgColor, int textColor, int icon)
	{
		CardTextView startSearchButton = new CardTextView(getContext());
		startSearchButton.getTextView().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		if (text != 0)
		{
			startSearchButton.setText(getString(text));
		}
		startSearchButton.setStrokeColor(ContextCompat.getColor(
			requireContext(), R.color.transparent));
		startSearchButton.setCardBackgroundColor(ContextCompat.getColor(requireContext(), bgColor));
		startSearchButton.setTextColor(ContextCompat.getColor(
			requireContext(), textColor));
		startSearchButton.setUseCompatPadding(true);
		startSearchButton.setCardElevation(DimensionUtils.dpToPixelSize(requireContext(), 4.0f));
		startSearchButton.setRadius(DimensionUtils.dpToPixelSize(requireContext(), 20.0f));
		if (icon != 0)
		{
			startSearchButton.setImageResource(icon);
			startSearchButton.setContentPadding(0, DimensionUtils.dpToPixelSize(requireContext(), 0.75f), 0,
				DimensionUtils.dpToPixelSize(requireContext(), 0.75f));
		}
		else
		{
			startSearchButton.setContentPadding(0, DimensionUtils.dpToPixelSize(requireContext(), 2f), 0,
							DimensionUtils.dpToPixelSize(requireContext(), 2f));
		}

		// Made visible by computePadding()
		startSearchButton.setAlpha(0.0f);
		startSearchButton.setClickable(false);
		return startSearchButton;
	}

	/**
	 * Registers the observers on getLifecycleOwner. The filter snippet observer is added only in
	 * search mode with no source or a FILTER source.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getMapViewModel().getState().observe(getLifecycleOwner(), this::onMapStateChanged);

		searchViewModel.getVisibleRegion()
				.observe(getLifecycleOwner(), this::onSearchRegionChanged);

		UserViewModel2.getUserFromFragment(this)
				.observe(getLifecycleOwner(), this::updateFabVisibility);

		searchViewModel.getRegion().observe(getLifecycleOwner(), this::onRegionChanged);

		DataSource2 dataSource = getDataSource();
		if (isSearchMode() && (dataSource == null || dataSource.getType() == DataSource2.DataSourceType.FILTER))
		{
			searchViewModel.getSnippets().observe(getLifecycleOwner(), this::onFilterListChanged);
		}
		// Seeds zoomLevel and visibleBox so computePadding can place the travel guide chip before
		// the first camera-idle event.
		withMapInteraction(this::onCameraUpdated);
	}

	/**
	 * A map state change only updates the progress bar; a BUSY state shows it.
	 */
	public final void onMapStateChanged(MapViewModel.State state)
	{
		updateProgressBar();
	}

	/**
	 * Resets the camera and selection state and builds the search store with the full-text flag.
	 * The map feature is tracked only on a first creation, not when state is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		searchViewModel = new ViewModelProvider(this).get(RegionViewModel.class);
		zoomLevel = -1;
		visibleBox = null;
		snippetSelected = false;
		boolean fullTextSearchMode = getArguments() != null &&
				getArguments().getBoolean("full_text_search_mode", false);
		searchState = SearchPreferences.create(requireContext(),
				fullTextSearchMode);
		cameraMoveRequested = false;
		if (savedInstanceState == null)
		{
			Analytics2.trackFeature(Analytics2.Feature.MAP);
		}
	}

	/**
	 * Runs on each user change: the button shows only when the user is not a pro member and pro
	 * upgrades are active.
	 */
	public final void updateFabVisibility(User user)
	{
		if (!UserAccessGate.isProMember(user) && PurchaseSettings.isProAccountUpgradesActive(requireContext()))
		{
			locateButton.setVisibility(View.VISIBLE);
		}
		else
		{
			locateButton.setVisibility(View.GONE);
		}
	}

	public final void updateProgressBar()
	{
		View progressBar = this.progressBar;
		if (progressBar != null)
		{
			// The bar is null before onCreateView, so the check keeps early calls harmless.
			progressBar.setVisibility(shouldShowProgress()
									  ? View.VISIBLE
									  : View.GONE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Rebuilds the toolbars once the map interaction is available, with its offline-saving
		// availability.
		withMapInteraction(this::onMapStarted);
	}

	/**
	 * Callback from the map content.
	 */
	@Override
	public void onMapEvent(MapFragment origin, MapFragment.MapEvent type)
	{
		super.onMapEvent(origin, type);

		// Offline-saving availability rebuilds the toolbars, and download or fullscreen events
		// close the search view.
		switch (type)
		{
			case OFFLINE_SAVING_AVAILABLE: {
				this.updateToolbars(true);
				break;
			}
			case OFFLINE_SAVING_UNAVAILABLE: {
				this.updateToolbars(false);
				break;
			}
			case DOWNLOAD_SHOW:
			case FULLSCREEN_ENABLED:
			{
				searchView.hide();
				break;
			}
			// User gestures and the locate-me button set cameraMoveRequested, so only the next
			// CAMERA_IDLE after them reloads the list; moves made by code leave the flag unset.
			case MAP_SCROLL_END:
			case MAP_SCALE_END:
			case LOCATE_ME_BUTTON_CLICKED:
			{
				cameraMoveRequested = true;
				break;
			}
			case CAMERA_IDLE:
			{
				// While the map saving dialog is up, idle events are dropped entirely, so
				// zoomLevel and visibleBox are not updated and a pending cameraMoveRequested waits
				// for the next idle.
				if (hasDialog("map_saving_dialog_fragment")) return;
				withMapInteraction(this::onCameraIdle);
				break;
			}
			case MAP_3D_BUTTON_CLICKED:
			{
				// Offline, a toast is shown and the 3D view is not opened.
				if (!ConnectivityUtils.isOnline(requireContext()))
				{
					Toast.makeText(requireContext(),
							R.string.alert_3dflight_failedOffline,
							Toast.LENGTH_LONG).show();
					return;
				}
				withMapInteraction(map -> this.onMap3dClicked(origin, map));
				break;
			}
			default: {
				break;
			}
		}
	}

	private void onFabClicked(View view)
	{
		// Only the first press stops the animation and records the press; every press is tracked
		// and opens the upgrade page.
		if (paywallHelper.isFirstPress())
		{
			locateButton.cancelAnimation();
			paywallHelper.markPressed();
		}
		Analytics2.trackProButtonClick();

		Navigator.openProUpgrade(this);
	}

	private void onStartSearchClicked(View view)
	{
		// hideSearch runs requestSearch(false): an active FILTER source ends its search by popping
		// the child back stack, and otherwise a list opens from the stored query.
		hideSearch();
	}

	private void onTravelGuideClicked(View view)
	{
		// Nothing happens until a visible region is known. The region is shown as an OOI
		// suggestion, centred on its bbox centre when a bbox exists, and is stored as the search
		// area chip.
		GeoRegion region = searchViewModel.getVisibleRegion().getValue();
		if (region == null)
		{
			return;
		}
		getMapViewModel().showOoiSuggestion(OoiSuggestion.builder().id(region.getId()).title(region.getTitle())
				.point(region.getBbox() != null ? region.getBbox().getCenter() : null).bbox(region.getBbox()).build());
		DataSource2 dataSource = getDataSource();
		searchState.setSearchArea(new SuggestFilter.SearchAreaChip(region.getId(), region.getTitle()));
		// A FILTER source is narrowed in place to the region id with no bounding box, and the
		// current list reloads. Any other source opens a new list through requestSearch(true),
		// which applies the area just stored.
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
		{
			SnippetListFragment fragment = getSnippetListFragment();
			Bundle arguments = fragment != null ? fragment.getArguments() : null;
			SnippetListFragment.Builder builder = arguments != null ? SnippetListFragment.newBuilderFrom(arguments) : null;
			if (builder != null)
			{
				// putAll merges the builder's arguments over the existing bundle, so keys the
				// builder does not write are kept.
				arguments.putAll(builder.setFilterQuery(((FilterQuerySource)dataSource).getFilterQuery().newBuilder()
						.region(region.getId()).boundingBox(null).build()).buildArguments());
				fragment.setArguments(arguments);
				fragment.reloadData();
			}
		}
		else
		{
			requestSearch(true);
		}
	}

	@Override
	public void updateStartButton(boolean visible)
	{
		// The visible flag goes only to the superclass; this override also refreshes the progress
		// bar and toolbars, then restyles the chip from the data source.
		super.updateStartButton(visible);
		updateProgressBar();

		// Update toolbar menu
		withMapInteraction(this::refreshToolbars);

		DataSource2 dataSource = getDataSource();
		// An active FILTER source turns the chip into a grey "End search" with a closed eye;
		// otherwise it shows the "Start search" colours again.
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
		{
			startSearchButton.setText(R.string.EndSearch);
			startSearchButton.setTextColor(ContextCompat.getColor(
				requireContext(), R.color.oa_white));
			startSearchButton.setImageResource(R.drawable.ic_eye_closed_white_24dp);
			startSearchButton.setCardBackgroundColor(ContextCompat.getColor(
				requireContext(), R.color.oa_gray_57));
		}
		else
		{
			startSearchButton.setText(R.string.StartSearch);
			startSearchButton.setTextColor(ContextCompat.getColor(
				requireContext(), R.color.customer_colors__group_b_text));
			startSearchButton.setImageResource(R.drawable.ic_eye_group_b_24dp);
			startSearchButton.setCardBackgroundColor(ContextCompat.getColor(
				requireContext(), R.color.customer_colors__group_b));
		}
	}

	public final void requestSearch(boolean doSearch)
	{
		// onFilterSearch runs only once withMapInteraction supplies the map.
		withMapInteraction(map -> onFilterSearch(doSearch, map));
	}

	/**
	 * @param doSearch true if the text of the search view should be used
	 */
	public final void performSearch(boolean doSearch, final MapBoxFragment.MapInteraction map)
	{
		String queryText;
		SuggestFilter suggestFilter;

		final DataSource2 dataSource = getDataSource();

		// With doSearch the text and area come from the search view; otherwise they come from the
		// stored query, and a missing chip always falls back to the stored area.
		queryText = doSearch ? searchView.getText().toString() : searchState.getFilterQuery()
		                                                                   .getQuery();

		suggestFilter = doSearch
				? searchView.getSearchAreaChip()
				: null;

		if (suggestFilter == null)
		{
			suggestFilter = searchState.getSearchArea();
		}

		AppConfig appConfig = OAApplication.getAppConfig(getContext());
		// The search runs only when queryChanged is true and the app config does not handle the
		// text itself. For example, opening and closing the view without typing leaves
		// queryChanged false, so resetSearchChip restores the text and chip instead.
		if (queryChanged && (appConfig == null || !appConfig.handleSearchQuery(queryText, this)))
		{
			if (dataSource == null)
			{
				// With no source yet, the area is stored and applied to a query holding just the
				// text, and the result is saved to recent searches before the list opens.
				searchState.setSearchArea(suggestFilter);

				FilterQueryX filterQuery = suggestFilter.apply(map, FilterQueryX.builder().query(queryText).build());

				RecentSearches.create(requireContext()).saveQuery(filterQuery.getQuery());
				applyFilter(filterQuery,
						getSelectedTab().getSelectedItem());
			}
			else
			{
				FilterQuerySource filterQuerySource;
				// For a FILTER source, markers are reloaded when the area no longer matches the
				// current filter. The new filter reuses the old one with the search view's text
				// and the area, and only a filter that isDifferentFrom the old one is saved and
				// opened.
				if (dataSource.getType() == DataSource2.DataSourceType.FILTER
						&& (filterQuerySource = (FilterQuerySource)dataSource).getFilterQuery() != null)
				{
					searchState.setSearchArea(suggestFilter);

					FilterQueryX originalFilter = filterQuerySource.getFilterQuery();

					if (!suggestFilter.matches(originalFilter))
					{
						// Reload marker
						getMapViewModel().reloadMarkers();
					}

					FilterQueryX newFilter = suggestFilter.apply(map, originalFilter.newBuilder().query(searchView.getText().toString()).build());

					if (FilterQueryKt.isDifferentFrom(newFilter, originalFilter))
					{
						RecentSearches.create(requireContext()).saveQuery(newFilter.getQuery());
						applyFilter(newFilter,
								getSelectedTab().getSelectedItem());
					}
				}
				else if (dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
				{
					// Repository lists follow the same steps on their embedded filter query; a
					// repository query without one only stores the area.
					searchState.setSearchArea(suggestFilter);

					RepositoryQuery repositoryQuery = ((RepositoryQuerySource)dataSource).getQuery();
					FilterQueryX originalFilter = repositoryQuery.mFilterQuery;
					if (originalFilter != null)
					{
						if (!suggestFilter.matches(originalFilter))
						{
							// Reload marker
							getMapViewModel().reloadMarkers();
						}

						FilterQueryX updated = suggestFilter.apply(map, originalFilter.newBuilder().query(searchView.getText().toString()).build());
						if (FilterQueryKt.isDifferentFrom(updated, originalFilter))
						{
							openRepositoryList(repositoryQuery.newBuilder()
													.filterQuery(updated)
													.build(),
									getSelectedTab().getSelectedItem());
						}
					}
				}
			}
		}
		else
		{
			resetSearchChip();
		}
		// Runs on every path: map gestures are turned off while the search view shows and back on
		// otherwise (see disableMapInteraction).
		disableMapInteraction();
	}

	/**
	 * Callback from the suggest fragments.
	 */
	@Override
	public void onSuggestionPicked(SuggestFragment fragment, SearchSuggestion suggestion)
	{
		// queryChanged is set before the view hides, so the HIDDEN transition's
		// refreshSearch(true) searches for the picked title.
		hideSuggestions();
		queryChanged = true;
		setSearchText(suggestion.getTitle());
		searchView.hide();
	}

	public final void onCoordinateSuggestion(CoordinateSuggestion coordinateSuggestion)
	{
		// Runs from a handler post 500 ms after a coordinate pick; it only sets the text, without
		// a new search.
		setSearchText(coordinateSuggestion.getTitle());
	}

	public final void onLocationSuggestion(LocationSuggestion locationSuggestion)
	{
		setSearchText(locationSuggestion.getTitle());
	}

	public final void onOoiSuggestion(OoiSuggestion ooiSuggestion)
	{
		setSearchText(ooiSuggestion.getTitle());
	}

	@Override
	public void onSheetStateChanged(SheetState state)
	{
		// Any sheet movement closes the search view and writes the current source's query back to
		// the stored state.
		super.onSheetStateChanged(state);

		ExtendedSearchView searchView = this.searchView;
		if (searchView != null)
		{
			searchView.hide();
		}
		syncCurrentSearchState();
		updateProgressBar();
	}

	@Override
	public boolean consumeIntentData(final Bundle intentData)
	{
		// A return of true means the intent was handled here; the route search, bbox search and
		// show-snippet branches still consult the superclass.
		String action = intentData.getString("intent_action");

		if ("com.google.android.gms.actions.SEARCH_ACTION".equals(action))
		{
			String query = intentData.getString("query");
			if (query != null && !query.isEmpty())
			{
				// A non-empty query is posted to the handler and searched through onSearchTextSet;
				// an empty query is still reported as handled.
				getHandler().post(() -> onSearchTextSet(query));
			}

			return true;
		}
		else if (Intent.ACTION_VIEW.equals(action))
		{
			// Deep Link

			final String path = URLDecoder.decode(intentData.getString("intent_action_data_string", "UTF-8"));

			// A path containing "wt=" is parsed into a location snippet, with a toast when parsing
			// fails. The camera is parsed separately below, so one link can move the camera and
			// show a location.
			if (path.contains("wt="))
			{
				ApiLocation location = DeepLinkHandler.parseWtLocation(path);

				if (location != null)
				{
					final OoiSnippet locationOoi = SnippetFactory.locationSnippet(requireContext(), location);
					getMapViewModel().showSnippet(locationOoi, false);
				}
				else
				{
					Toast.makeText(requireContext(), R.string.coordinate_link_wrong_format, Toast.LENGTH_SHORT).show();
				}
			}

			CameraPosition camera = DeepLinkHandler.parseZcCamera(path);

			if (camera != null)
			{
				withMapInteraction(map -> moveCamera(camera, map));
			}
			return true;
		}
		else if ("com.zendelix.FORWARDED_TO_NAVIGATION_BAR_VIEW_MENU_ITEM".equals(action))
		{
			DataSource2 dataSource = SnippetListFragment.newBuilderFrom(intentData)
					.getDataSource();
			if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
			{
				// The forwarded bundle carries the filter; the tab is the first forwarded view
				// type, or the current tab when none is given. The list opens with the translation
				// preference applied.
				FilterQueryX filterQuery = ((FilterQuerySource)dataSource).getFilterQuery();

				// get the list item which the user has tapped
				final String currentTab;
				final List<ViewType> forwardedTabs = MapListDestination.getViewTypes(intentData, "navigation_view_items");
				if (forwardedTabs != null && !forwardedTabs.isEmpty())
				{
					// Use the first forwarded tab
					currentTab = forwardedTabs.get(0).getTabName();
				}
				else
				{
					// Use the selected menu item
					currentTab = getSelectedTab().getSelectedItem();
				}

				if (filterQuery != null)
				{
					searchState.setFilterQuery(filterQuery);
				}
				openFilterList(filterQuery, currentTab, true);
			}

			return true;
		}
		else if ("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION".equals(action))
		{
			hideSuggestions();
			// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so with a null name every child
			// entry is popped, closing any open list before the search view opens.
			getChildFragmentManager().popBackStack(null, 1);
			searchView.show();
			return true;
		}
		else if ("com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION".equals(action))
		{
			hideSuggestions();
			getChildFragmentManager().popBackStack(null, 1);
			// The end toolbar holds the download items only in split screen. The inactive item is
			// preferred, and when neither download item is inflated nothing happens.
			Toolbar toolbar = !isSplitScreenEnabled() || endToolbar == null
					? startToolbar
					: endToolbar;
			Menu menu = toolbar.getMenu();
			MenuItem downloadItem = menu
					!= null ? menu.findItem(R.id.item_download_inactive) : null;

			if (downloadItem == null)
			{
				downloadItem = menu != null ? menu.findItem(R.id.item_download) : null;
			}
			if (downloadItem != null)
			{
				onMenuItemClick(downloadItem);
			}
			return true;
		}
		else if ("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION".equals(action))
		{
			// A snippet is shown on the map, so the search view closes and the list tab switches
			// to the map before the superclass handles the intent.
			if (searchView != null && searchView.isShowing())
			{
				searchView.hide();
			}
			if (getSelectedTab().isSelected("item_list"))
			{
				getSelectedTab().select("navigation_item_map", false);
			}

			return super.consumeIntentData(intentData);
		}
		else if ("com.zendelix.showcase.ACTION_TRIGGER_BBOX_SEARCH".equals(action))
		{
			// Searches with the search view's text and area, then falls through to the superclass
			// result.
			requestSearch(true);
		}
		else if ("trigger_dialogs_at_appstart".equals(action))
		{
			getDelegate().triggerAppStartDialogs();
			return true;
		}
		else if ("com.zendelix.showcase.SHOW_ROUTE_SEARCH".equals(action))
		{
			// Try to extract the camera position
			withMapInteraction(map -> onRouteSearch(intentData, map));
			// The route camera is read only once the map interaction is available (onRouteSearch).
			return true;
		}

		return super.consumeIntentData(intentData);
	}

	@Override
	public void onSnippetLoaded(MapSnippetFragment typeFragment, OoiSnippet ooiType)
	{
		// computePadding reads this flag to hide the upgrade button and start chip while a snippet
		// shows.
		snippetSelected = getMapViewModel().isSnippetShown();
		super.onSnippetLoaded(typeFragment, ooiType);
	}

	@Override
	public void onSnippetClosed(MapSnippetFragment typeFragment, OoiSnippet snippet, boolean animated)
	{
		snippetSelected = false;
		super.onSnippetClosed(typeFragment, snippet, animated);
	}

	@Override
	public boolean onBackPressed()
	{
		ExtendedSearchView searchView = this.searchView;
		// Back first closes an open search view, and only then reaches the superclass.
		if (searchView != null && searchView.isShowing())
		{
			this.searchView.hide();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onMapStyleChanged(boolean dark)
	{
		super.onMapStyleChanged(dark);
		// The travel guide chip is recoloured for map styles only on devices that support dark
		// mode.
		if (!ViewLayoutUtils.supportsDarkMode(requireContext()))
		{
			return;
		}
		MaterialCardView travelGuideChip = this.travelGuideChip;
		if (travelGuideChip != null)
		{
			travelGuideChip.setCardBackgroundColor(ContextCompat.getColor(requireContext(),
					dark ? R.color.oa_gray_3f : R.color.oa_white));
		}
	}

	@Override
	public boolean isMapClickable()
	{
		// Map taps are ignored while the search view covers the map.
		return super.isMapClickable() && !searchView.isShowing();
	}

	/**
	 * Callback from the snippet fragment for new snippet data.
	 */
	@Override
	public void onDataLoaded(final SnippetListFragment fragment, final PagedResult<OoiSnippet> data)
	{
		// The card is reset on every load so an old message never outlives new data.
		emptyView.setVisibility(View.GONE);
		emptyView.clear();
		// An empty result with no page alerts the user only on the map tab; the list tab shows
		// nothing extra.
		if (data.getAllElements().isEmpty() && data.getCurrentPage() == null)
		{
			// No content and no page: the server could not be reached
			if (getSelectedTab().isSelected("navigation_item_map"))
			{
				AlertDialogFragment dialog = AlertDialogFragment.builder()
						.setTitle(getString(R.string.no_results)).setMessage(getString(R.string.no_server_connect))
						.setPositiveButton(getString(R.string.ok))
						.build();

				showDialog(dialog, null);
			}

		}
		else if (data.getAllElements().isEmpty())
		{
			DataSource2 dataSource = getDataSource();
			boolean mapSelected = getSelectedTab().isSelected("navigation_item_map");
			Set<String> languages;

			// A filter narrowed to exactly one fully translated language offers to show all
			// languages. For example, a filter on a single language with no results gets the "all
			// languages" button, while a filter on two languages falls to the map-only message.
			if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER
					&& (languages = ((FilterQuerySource)dataSource).getFilterQuery().getFullyTranslatedLanguages()) != null
					&& languages.size() == 1)
			{
				emptyView.getText().setText(R.string.no_results);
				emptyView.getAction().setText(R.string.filter_allLanguages);
				emptyView.getAction().setVisibility(View.VISIBLE);
				emptyView.getAction().setOnClickListener(this::onShowAllLanguagesClicked);
				emptyView.setVisibility(View.VISIBLE);
			}
			else if (mapSelected)
			{
				// No results for map
				int message = hasBoundingBoxFilter()
							  ? R.string.map_generic_option_no_result_message
							  : R.string.no_results;
				emptyView.getText().setText(message);
				emptyView.getAction().setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}

		// Switches to the list tab when the current filter cannot be shown on the map.
		markItemListShown();
		super.onDataLoaded(fragment, data);
		updateProgressBar();

		// The view model's snippets are the list teaser ads; they are shown above the results.
		fragment.getAdapter().setSelectedSnippets(searchViewModel.getSnippets().getValue());
		searchViewModel.setOoiDataSource(getDataSource());
		updateSearchHint(fragment);

	}

	public final void onShowAllLanguagesClicked(View view)
	{
		DataSource2 dataSource = getDataSource();
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
		{
			// Drops the language restriction by setting it to null and reloads without the
			// translation preference step.
			applyFilter(((FilterQuerySource)dataSource).getFilterQuery().newBuilder().fullyTranslatedLanguage(null).build(),
					getSelectedTab().getSelectedItem());
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isNavigationBarViewItem()
	{
		// In portrait without split screen, an open search view stops this fragment from counting
		// as a navigation bar item.
		if (super.isNavigationBarViewItem())
		{
			if (!isSplitScreenEnabled())
			{
				ExtendedSearchView searchView = this.searchView;
				if (searchView != null && searchView.isShowing() && !ViewLayoutUtils.isActivityLandscape(requireActivity()))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the snippets' bounds to move the camera to, or null to keep it. Filters with neither
	 * a bounding box nor regions always use the superclass result. For area-bound searches,
	 * results inside the current view give null, and results entirely off-screen give their bbox.
	 */
	@Override
	public BoundingBox computeSearchBounds(PagedResult<OoiSnippet> data)
	{
		DataSource2 dataSource = getDataSource();

		final FilterQuery filterQuery;
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
		{
			filterQuery = ((FilterQuerySource)dataSource).getFilterQuery();
		}
		else if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
		{
			filterQuery = ((RepositoryQuerySource)dataSource).getQuery().mFilterQuery;
		}
		else
		{
			filterQuery = null;
		}

		if (filterQuery == null)
		{
			return super.computeSearchBounds(data);
		}

		if (filterQuery.getBoundingBox() == null && (filterQuery.getRegions() == null || filterQuery.getRegions().isEmpty()))
		{
			return super.computeSearchBounds(data);
		}

		BoundingBox snippetBbox = super.computeSearchBounds(data);
		if (snippetBbox == null)
		{
			return null;
		}
		// The AtomicReference lets the lambda hand the map back; when withMapInteraction does not
		// call back before returning, map stays null and the method returns null.
		AtomicReference<MapBoxFragment.MapInteraction> mapNullable = new AtomicReference<>();
		withMapInteraction(mapNullable::set);

		MapBoxFragment.MapInteraction map = mapNullable.get();
		BoundingBox actualView = map != null ? map.getBoundingBox() : null;

		if (actualView != null && !actualView.intersects(snippetBbox))
		{
			// The visible area does not show the snippets, use their bbox
			return super.computeSearchBounds(data);
		}

		return null;
	}

	@Override
	public SpeedDialOptions computePadding(PaddingChange change)
	{
		// Selecting a speed dial option closes it unless the bottom sheet is locked.
		SpeedDialOptions.SpeedDialOptionsBuilder params = super.computePadding(change).toBuilder().setCloseOnSelect(!isBottomSheetLocked());

		MapContainerFragment.MapController mapController = getMapController();
		boolean ooiSelected = mapController != null && mapController.hasMapSelection();
		boolean searchMode = searchView != null && searchView.isShowing();
		// The builder uses -1 for an unset inset, which counts as 0 here.
		int endInset = params.getInsetEnd() != -1 ? params.getInsetEnd() : 0;

		// In split-screen filter searches the snippet peek height lifts the chips, and it becomes
		// the end inset unless this is standalone mode with nothing selected.
		if (isFilterSearch() && isSplitScreenEnabled())
		{
			int peekHeight = MapSnippetFragment.getPeekHeight(getContext());
			endInset += peekHeight;
			if ((!isStandaloneMode() || ooiSelected))
			{
				params.setInsetEnd(peekHeight);
			}
		}

		if (travelGuideChip != null && zoomLevel >= 0)
		{
			boolean visible;
			GeoRegion region = searchViewModel.getVisibleRegion().getValue();
			// The chip hides with no known region, a selection, standalone mode, an open search
			// view, a filter search or a covered map.
			if (region == null || ooiSelected || isStandaloneMode() || searchMode || isFilterSearch() || isMapCovered())
			{
				visible = false;
			}
			else
			{
				// Otherwise it shows only when the region's bbox intersects the last visible box;
				// its title is updated either way.
				visible = visibleBox != null && region.getBbox() != null && region.getBbox()
						.intersects(visibleBox);
				travelGuideChip.setText(region.getTitle());
			}

			// Pending animations are cancelled so quick successive calls do not fight; the
			// negative translation lifts the chip above the end inset.
			travelGuideChip.animate().cancel();
			travelGuideChip.setClickable(visible);
			travelGuideChip.animate().alpha(visible ? 1.0f : 0.0f)
							.translationY(-endInset)
							.start();
		}

		if (!isStandaloneMode() && !searchMode)
		{
			// The start inset is dropped unless this is standalone mode or the search view is
			// open.
			params.setInsetStart(0);
		}

		// Membership is checked asynchronously; updateLocateVisibility then sets the button's
		// visibility and animation.
		UserAccessGate.checkProUser(this, isPro -> updateLocateVisibility(ooiSelected, searchMode, isPro));

		float topInset = params.getInsetStart() != -1 ? params.getInsetStart() : 0.0f;

		// The list covers the map only on its own tab (a compact layout shows the map on the map tab; counting
		// it as covered hid the "search this area" chip on every phone); the filter page covers it too.
		boolean visible = searchMode || isMapCovered() || ooiSelected;

		// Example: with the search view closed, the map uncovered and nothing selected, visible
		// and request are false, so both alphas are 1. With a filter search and no selected region
		// snippet, request is true and getRegionId() is null, so the start chip fades to 0 while
		// the button also hides.
		boolean request = isFilterSearch() || snippetSelected;

		float fabAlpha = !visible && !request ? 1.0f : 0.0f;
		float searchAlpha = visible || (request && getRegionId() == null) ? 0.0f : 1.0f;

		// Enforce top padding if no detail page is visible
		int remainingSpace = ooiSelected ? 0 : params.getRemainingSpace(getActivity());
		startSearchButton.animate().cancel();
		startSearchButton.setClickable(searchAlpha > 0);
		// Shifting by half the start inset keeps the top-centred chip centred in the width left
		// beside that inset.
		startSearchButton.animate().alpha(searchAlpha).translationY(remainingSpace)
						 .translationX(topInset / 2f)
						 .start();

		float locationEndInset = ooiSelected ? 0.0f : params.getInsetEnd();
		if (ooiSelected)
		{
			topInset = 0.0f;
		}

		// In landscape without split-screen support, the button sits 6dp lower and 4dp further
		// right.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !ViewLayoutUtils
				.isSplitScreenSupported(requireActivity()))
		{
			locationEndInset -= DimensionUtils.dpToPixels(requireContext(), 6.0f);
			topInset += DimensionUtils.dpToPixels(requireContext(), 4.0f);
		}

		locateButton.animate().cancel();
		locateButton.setClickable(fabAlpha > 0);
		locateButton.animate().alpha(fabAlpha).translationX(topInset).translationY(-locationEndInset)
						.start();
		if (fabAlpha > 0)
		{
			// A 32dp radius is set only while the button shows.
			params.setRadius(DimensionUtils.dpToPixelSize(requireContext(), 32.0f));
		}

		// The speed dial expands only on the map tab.
		params.setExpanded(getSelectedTab().isSelected("navigation_item_map"));
		// The card shows only when the button would be visible and the card has content, so an
		// open search view or a selection hides it.
		emptyView.setVisibility(!(fabAlpha > 0) || emptyView.isEmpty() ? View.GONE : View.VISIBLE);
		return params.build();
	}

	public final Unit updateLocateVisibility(boolean ooiSelected, boolean searchMode, Boolean isPro)
	{
		// Beyond visibility, the attention animation starts only with no dialog, no selection and
		// a closed search view, when paywallHelper allows it, on Android 10 or later.
		if (!isPro && PurchaseSettings.isProAccountUpgradesActive(requireContext()))
		{
			locateButton.setVisibility(View.VISIBLE);
			if (!getDelegate().isDialogShowing() && !ooiSelected && !searchMode && paywallHelper.shouldStartAnimation()
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				locateButton.startAnimation();
			}
		}
		else
		{
			locateButton.setVisibility(View.GONE);
		}
		return null;
	}

	@Override
	public void disableMapInteraction()
	{
		// An open search view always freezes the map; outside standalone mode the map is otherwise
		// interactive, and standalone mode leaves the choice to the superclass.
		if (searchView != null && searchView.isShowing())
		{
			// Map drag and zoom is disabled
			setMapInteractive(false);
		}
		else if (!isStandaloneMode())
		{
			setMapInteractive(true);
		}
		else
		{
			super.disableMapInteraction();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Access for the inner classes

	public static boolean isPendingSearch(MapSearchFragment instance)
	{
		// These static accessors let the anonymous TextWatcher and BackStackListener in
		// onCreateView reach this fragment's state.
		return instance.hasPendingSearch();
	}

	public static void resetSearchOf(MapSearchFragment instance)
	{
		// Resets the chip to no area for filter searches and clears the text.
		instance.clearSearchArea();
	}

	public static ExtendedSearchView getSearchView(MapSearchFragment instance)
	{
		return instance.searchView;
	}

	public static RegionViewModel getSearchViewModel(MapSearchFragment instance)
	{
		return instance.searchViewModel;
	}

	public static PlaceholderCard getEmptyView(MapSearchFragment instance)
	{
		return instance.emptyView;
	}

	public static SearchPreferences getSearchState(MapSearchFragment instance)
	{
		return instance.searchState;
	}

	public static SuggestFragment getSuggestFragment(MapSearchFragment instance)
	{
		return instance.suggestFragment;
	}

	public static void updateToolbarsOf(final MapSearchFragment instance, final boolean hasMarker)
	{
		instance.updateToolbars(hasMarker);
	}

	public static void moveCamera(final CameraPosition position, final MapBoxFragment.MapInteraction map)
	{
		// Jumps the camera without animation.
		map.setCameraPosition(position);
	}

	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * @return true if the arguments contain a data source
	 */
	public final boolean hasPendingSearch()
	{
		return SnippetListFragment.newBuilderFrom(getArguments()).getDataSource() != null;
	}

	public final void onSearchTextSet(String searchText)
	{
		// queryChanged must be set first, or performSearch would only restore the old chip and
		// text.
		queryChanged = true;
		setSearchText(searchText);

		refreshSearch(true);
	}

	/**
	 * True only for FILTER or repository sources whose filter has a bounding box; region-only
	 * filters return false.
	 */
	public final boolean hasBoundingBoxFilter()
	{
		DataSource2 dataSource = getDataSource();
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
		{
			FilterQuery filterQuery = ((FilterQuerySource)dataSource).getFilterQuery();

			return filterQuery != null && filterQuery.getBoundingBox() != null;
		}
		else if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
		{
			FilterQuery filterQuery = ((RepositoryQuerySource)dataSource).getQuery().mFilterQuery;

			return filterQuery != null && filterQuery.getBoundingBox() != null;
		}

		return false;
	}

	public final void resetSearchChip()
	{
		// With enforce false, only a FILTER source or no source keeps a chip and text in the bar
		// (see updateQuery).
		updateQuery(false);
	}

	/**
	 * Sets the search text and chip based on the selected data source.
	 */
	public final void updateQuery(boolean enforce)
	{
		DataSource2 dataSource = getDataSource();
		// A stored area shows as the chip only for no source or a FILTER source, and only when it
		// is a concrete SearchAreaChip; NoArea and DefaultArea leave the view's chip as it is.
		if ((dataSource == null || getDataSource().getType() == DataSource2.DataSourceType.FILTER)
				&& this.searchView != null && searchState.getSearchArea() instanceof SuggestFilter.SearchAreaChip)
		{
			this.searchView.setSearchAreaChip(searchState.getSearchArea());
		}

		FilterQuery filterQuery;
		// Repository searches take their text from the embedded filter query and always drop the
		// chip.
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
		{
			RepositoryQuery repositoryQuery = ((RepositoryQuerySource)dataSource).getQuery();
			if (repositoryQuery != null)
			{
				filterQuery = repositoryQuery.mFilterQuery;
			}
			else
			{
				filterQuery = null;
			}
			// For user data searches it's not possible to keep a chip mode
			ExtendedSearchView searchView = this.searchView;
			if (searchView != null)
			{
				searchView.setSearchAreaChip(null);
			}
		}
		else if (!enforce && (dataSource == null || dataSource.getType() != DataSource2.DataSourceType.FILTER))
		{
			// Without enforce, any non-filter source clears the text. For example, after
			// openOoiList calls updateQuery(true), the text follows the stored query even for
			// these sources.
			filterQuery = null;
		}
		else
		{
			filterQuery = searchState.getFilterQuery();
		}
		setSearchText(filterQuery != null
				? filterQuery.getQuery()
				: null);

		// Full-text mode never shows an area chip, whatever was set above.
		if (getArguments() != null && getArguments().getBoolean(
				"full_text_search_mode", false))
		{
			this.searchView.setSearchAreaChip(null);
		}
	}

	public final FilterQueryX applyTranslationPreference(FilterQueryX filterQuery)
	{
		// Uses the loaded user profile; users who hide untranslated content get the app's system
		// language code as the fully translated language, and any other user, or none loaded, gets
		// the value set in the last line.
		User user = UserProfileLoader.Companion.getInstance(requireActivity().getApplication()).getValue();
		if (user != null && user.getAccountSettings() != null
				&& user.getAccountSettings().getTranslationPreference() == TranslationPreference.HIDE_UNTRANSLATED)
		{
			String languageCode = requireContext().getResources()
					.getString(R.string.app__system_language_code);
			return filterQuery.newBuilder().fullyTranslatedLanguage(languageCode).build();
		}
		return filterQuery.newBuilder().fullyTranslatedLanguage("").build();
	}

	public final void onFilterSearch(final boolean shouldFilter, MapBoxFragment.MapInteraction map)
	{
		DataSource2 dataSource = getDataSource();
		// Only an active FILTER source with shouldFilter false ends the search here; every other
		// call tries to open a list.
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER && !shouldFilter)
		{
			hideSuggestions();

			// Clean backstack for opening of next filter list fragment
			getChildFragmentManager().popBackStack(null, 1);
		}
		else if (ConnectivityUtils.isOnline(requireContext()))
		{
			Analytics2.trackSearch(null);
			// The stored area is applied to the stored query with the map, and the list always
			// opens on the map tab with the translation preference applied.
			FilterQueryX filter = searchState.getFilterQuery();
			FilterQueryX updatedQuery = searchState.getSearchArea().apply(map, filter);
			if (isFilterSearch())
			{
				hideSuggestions();
			}
			openFilterList(updatedQuery, "navigation_item_map", true);
		}
		else
		{
			// Offline, a cancellable dialog is shown and no list opens.
			AlertDialogFragment dialog = AlertDialogFragment.builder()
					.setMessage(getString(R.string.alert_offline_text))
					.setTitle(getString(R.string.alert_offline_head))
					.setPositiveButton(getString(R.string.ok)).setCancelable(true)
					.setCanceledOnTouchOutside(true)
					.build();
			showDialog(dialog, null);
		}
	}

	@Override
	public void onButtonClick(AlertDialogFragment fragment, int which)
	{
		// The search's dialogs only inform; their button just closes them.
	}

	@Override
	public void onTutorialDismissedSnippet(final MapSnippetFragment typeFragment,
			final OoiSnippet snippet)
	{
		// Re-reads the selection after a tutorial so computePadding sees whether a snippet is
		// still shown.
		snippetSelected = getMapViewModel().isSnippetShown();
		super.onTutorialDismissedSnippet(typeFragment, snippet);
	}

	/**
	 * Update the Toolbar menu items content.
	 *
	 * @param hasMarker {@code true} if offline saving is available for the map
	 */
	public final void updateToolbars(boolean hasMarker)
	{
		// Menus are not touched while the fragment is detached or not added.
		if (!isAdded() || isDetached())
		{
			return;
		}
		// First clean old menu elements
		if (endToolbar.getMenu() != null)
		{
			// inflateMenu appends to a toolbar's menu, so both menus are emptied first to avoid
			// duplicate items.
			endToolbar.getMenu().clear();
		}
		if (startToolbar.getMenu() != null)
		{
			startToolbar.getMenu().clear();
		}

		updateSearchBarLayout();

		Fragment snippet = getSelectedFragment();
		DataSource2 dataSource = getDataSource();
		// Repository lists take their extra menu from the "module_toolbar_menu_id" argument, where
		// 0 means none; split screen puts it in the end toolbar.
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
		{
			int searchMenu = getArguments() != null ? getArguments().getInt(
					"module_toolbar_menu_id", 0) : 0;

			if (isSplitScreenEnabled())
			{
				if (searchMenu != 0)
				{
					endToolbar.inflateMenu(searchMenu);
				}
				endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
			}
			else
			{
				// Without split screen the selected child decides: the second list closes the
				// search view, and other tagged children get the search shortcuts and module menu.
				// With no selection or no tag, nothing is inflated.
				if (snippet != null && snippet.getTag() != null)
				{
					if (snippet.getTag().equals("ooi_list_second_fragment"))
					{
						searchView.hide();
					}
					else
					{

						if (searchBar.getVisibility() == View.GONE)
						{
							showSearchMenu();
						}

						if (searchMenu != 0)
						{
							startToolbar.inflateMenu(searchMenu);
						}
					}
				}

				updateSearchBarLayout();
			}
		}
		else if ((isStandaloneMode() && !getSelectedTab().isSelected("navigation_item_map")) || isFilterSearch())
		{
			// Standalone lists off the map tab and filter searches get only the search shortcuts,
			// and only when the bar is gone.
			if (searchBar.getVisibility() == View.GONE)
			{
				showSearchMenu();
			}
		}
		else
		{
			// All other cases wait for the offline-access check, which decides the download items.
			withMapInteraction(map -> requestToolbarUpdate(hasMarker, map));
		}
	}

	public final void requestToolbarUpdate(boolean hasMarker, MapBoxFragment.MapInteraction map)
	{
		UserAccessGate.whenOfflineAllowed(this, offline -> onToolbarAccessChecked(hasMarker, map, offline));
	}

	public final Unit onToolbarAccessChecked(boolean hasMarker, MapBoxFragment.MapInteraction map, Boolean offline)
	{
		// A map with offline saving available gets the active download item. Otherwise the
		// inactive item appears only at download zoom and when offline access is allowed, upgrades
		// are active, offline maps exist, or both the destination and offline flags are set, since
		// && binds tighter than || there. Split screen uses the end toolbar, and the start toolbar
		// otherwise.
		if (isSplitScreenEnabled())
		{
			if (hasMarker)
			{
				endToolbar.inflateMenu(R.menu.map_download_menu);
				endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
			}
			else if (map.isDownloadZoomLevel() && (offline || PurchaseSettings.isProAccountUpgradesActive(requireContext())
					|| map.hasOfflineMaps() || getResources().getBoolean(R.bool.destination_app__enabled)
					&& getResources().getBoolean(R.bool.offline__enabled)))
			{
				endToolbar.inflateMenu(R.menu.map_download_menu_inactive);
				endToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
			}
		}
		else if (hasMarker)
		{
			if (searchBar.getVisibility() == View.GONE)
			{
				showSearchMenu();
			}
			startToolbar.inflateMenu(R.menu.map_download_menu);
			updateSearchBarLayout();
		}
		else if (map.isDownloadZoomLevel() && (offline || PurchaseSettings.isProAccountUpgradesActive(requireContext())
				|| map.hasOfflineMaps() || getResources().getBoolean(R.bool.destination_app__enabled)
				&& getResources().getBoolean(R.bool.offline__enabled)))
		{
			if (searchBar.getVisibility() == View.GONE)
			{
				showSearchMenu();
			}
			startToolbar.inflateMenu(R.menu.map_download_menu_inactive);
			updateSearchBarLayout();
		}
		return Unit.INSTANCE;
	}

	private boolean onMenuItemClick(MenuItem item)
	{
		// Clearing marks queryChanged, empties the stored query and resets the area (DefaultArea
		// in full-text mode, NoArea otherwise), clears the chip and text, then re-searches with
		// the stored, now empty, query.
		if (item.getItemId() == R.id.item_clear)
		{
			hideSuggestions();
			queryChanged = true;
			searchState.clearQuery();

			boolean fullTextSearchMode = getArguments() != null &&
				getArguments().getBoolean(
					"full_text_search_mode", false);

			searchState.setSearchArea(fullTextSearchMode
					? SuggestFilter.DefaultArea.INSTANCE
					: SuggestFilter.NoArea.INSTANCE);

			clearSearchArea();
			refreshSearch(false);

			return true;
		}
		else if (item.getItemId() == R.id.item_search)
		{
			// The toolbar's search item opens the search view for layouts whose bar is hidden.
			searchView.show();
			return true;
		}
		else if (item.getItemId() == R.id.item_download_inactive)
		{
			// The inactive item can only explain why downloading is not possible; the active item
			// starts saving.
			withMapInteraction(this::requestDownload);
			return true;
		}
		else if (item.getItemId() == R.id.item_download)
		{
			withMapInteraction(this::requestSaveOffline);
			return true;
		}
		return super.onMenuItemSelected(item);
	}

	public final void requestDownload(MapBoxFragment.MapInteraction map)
	{
		UserAccessGate.whenOfflineAllowed(this, (offline) -> onDownloadConfirmed(map, offline));
	}

	public final Unit onDownloadConfirmed(MapBoxFragment.MapInteraction map, Boolean offline)
	{
		// With access, the inactive item only shows a top toast: the zoom hint at download zoom,
		// otherwise "not available". Without access, the save-offline upgrade flow opens when
		// upgrades are active, and a debug line is logged otherwise.
		if (map.hasOfflineMaps() || offline || (getResources()
				.getBoolean(R.bool.destination_app__enabled) && getResources()
				.getBoolean(R.bool.offline__enabled)))
		{
			if (map.isDownloadZoomLevel())
			{
				Toast toast = Toast.makeText(getContext(), R.string.alert_offline_download_zoom, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPixelSize(requireContext(), 80f));
				toast.show();
			}
			else
			{
				Toast toast = Toast.makeText(requireContext(), R.string.map_download_not_available, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPixelSize(requireContext(), 80f));
				toast.show();
			}
		}
		else
		{
			if (PurchaseSettings.isProAccountUpgradesActive(requireContext()))
			{
				Navigator.open(this,
						new ActionRequest.Config(Navigator.Target.SAVE_OFFLINE));
			}
			else
			{
				Logger.debug(getClass().getName(),
						"Users should not have the UI option to download items, please check this!");
			}
		}
		return Unit.INSTANCE;
	}

	public final void requestSaveOffline(MapBoxFragment.MapInteraction map)
	{
		UserAccessGate.whenOfflineAllowed(this, (offline) -> onSaveOfflineConfirmed(map, offline));
	}

	public final Unit onSaveOfflineConfirmed(MapBoxFragment.MapInteraction map, Boolean offline)
	{
		// Access is granted by existing offline maps, the offline check, or both the destination
		// and offline flags together.
		if (map.hasOfflineMaps() || offline || (getResources()
				.getBoolean(R.bool.destination_app__enabled) && getResources()
				.getBoolean(R.bool.offline__enabled)))
		{
			if (map.isDownloadZoomLevel())
			{
				// A new save switches the list to the map and opens the saving dialog, whose tag
				// also makes onMapEvent ignore camera-idle events until it closes. A save already
				// in progress opens the offline dialog activity instead.
				if (!SaveOfflineService.isRunning())
				{
					hideSuggestions();
					if (getSelectedTab().isSelected("item_list"))
					{
						getSelectedTab().select("navigation_item_map", false);
					}

					showDialog(MapSavingDialogFragment.newInstance(), "map_saving_dialog_fragment");
				}
				else if (getContext() != null)
				{
					getContext().startActivity(IntentFactory.createOfflineDialogIntent(getContext()));
				}
			}
			else
			{
				Toast toast = Toast.makeText(requireContext(), R.string.map_download_not_available, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPixelSize(requireContext(), 80f));
				toast.show();
			}
		}
		else
		{
			// Without access the same upgrade or log fallback applies as for the inactive download
			// item.
			if (PurchaseSettings.isProAccountUpgradesActive(requireContext()))
			{
				Navigator.open(this,
						new ActionRequest.Config(Navigator.Target.SAVE_OFFLINE));
			}
			else
			{
				Logger.debug(getClass().getName(),
						"Users should not have the UI option to download items, please check this!");
			}
		}
		return Unit.INSTANCE;
	}

	public final void refreshToolbars(final MapBoxFragment.MapInteraction map)
	{
		updateToolbars(map.isOfflineSavingAvailable());
	}

	public final void clearSearchArea()
	{
		// The chip resets to NoArea only for no source or a FILTER source, and only when a
		// concrete area is shown; the text is cleared in every case.
		if ((getDataSource() == null || getDataSource()
				.getType() == DataSource2.DataSourceType.FILTER)
				&& (searchView.getSearchAreaChip() instanceof SuggestFilter.SearchAreaChip))
		{
			// Set default suggest filter source
			searchView.setSearchAreaChip(SuggestFilter.NoArea.INSTANCE);
		}
		setSearchText(null);
	}

	public final void onBboxSearchRequested()
	{
		// Callback after zoomToProjectBounds finishes, searching the stored query with the view's
		// text and area.
		requestSearch(true);
	}

	public final void updateSearchHint(SnippetListFragment fragment)
	{
		PagingRecyclerViewAdapter adapter = fragment != null
				? fragment.getAdapter()
				: null;

		if (adapter == null)
		{
			return;
		}

		DataSource2 dataSource = getDataSource();
		// A header is set only for full-text filter searches. It offers "go to map" when the
		// filter has a single type that can be mapped, because canSearchMap(false) is false for
		// multi-type filters, and otherwise it removes the header.
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
		{
			FilterQueryX filter = ((FilterQuerySource)dataSource).getFilterQuery();
			if (filter == null)
			{
				return;
			}

			if (getArguments() != null && getArguments().getBoolean(
					"full_text_search_mode", false))
			{
				if (canSearchMap(false))
				{
					adapter.setHeaderOptions(getString(R.string.search_button_gotomap), R.drawable.ic_map,
							view -> onGoToMapClicked(filter, view), false, true);
				}
				else
				{
					adapter.setHeaderOptions(null, 0, null, false, true);
				}
			}
		}
	}

	public final void onGoToMapClicked(FilterQueryX filter, View view)
	{
		// The new search fragment's arguments travel as the navigation-bar intent handled in
		// consumeIntentData; when the delegate cannot navigate, the fragment is shown directly.
		MapSearchFragment fragment = Navigator.newSearchFragment(null, filter);

		final Bundle arguments = fragment.getArguments();
		Intent intent;
		if (arguments != null)
		{
			intent = new Intent("com.zendelix.FORWARDED_TO_NAVIGATION_BAR_VIEW_MENU_ITEM");
			intent.putExtras(arguments);
		}
		else
		{
			intent = null;
		}

		if (!getDelegate().navigateTo(ActionModel.SEARCH, intent))
		{
			getDelegate().showFragment(fragment, null);
		}
	}

	public final void applyFilter(final FilterQueryX filterQuery, final String targetMenuItem)
	{
		// Opens the filter unchanged, without the translation preference.
		openFilterList(filterQuery, targetMenuItem, false);
	}

	public final void openFilterList(FilterQueryX filterQuery, String targetMenuItem, boolean applyTranslation)
	{
		FilterQueryX query = applyTranslation ? applyTranslationPreference(filterQuery) : filterQuery;
		DataSource2 current = getDataSource();
		// The new source inherits the current selection and configuration, so a changed query
		// keeps the user's list settings.
		DataSource2 dataSource = new FilterQuerySource(query);
		if (current != null)
		{
			dataSource.setSelection(current.getSelection());
			dataSource.setConfiguration(current.getConfiguration());
		}
		openOoiList(dataSource, targetMenuItem);
	}

	public final void openRepositoryList(RepositoryQuery query, String targetMenuItem)
	{
		DataSource2 current = getDataSource();
		DataSource2 dataSource = new RepositoryQuerySource(query);
		if (current != null)
		{
			dataSource.setSelection(current.getSelection());
			dataSource.setConfiguration(current.getConfiguration());
		}
		openOoiList(dataSource, targetMenuItem);
	}

	public final void openOoiList(DataSource2 dataSource, String targetMenuItem)
	{
		// Nothing happens while fragment transactions cannot run.
		if (!FragmentExtensionsKt.canExecuteTransaction(this))
		{
			return;
		}
		searchView.hide();
		setSearchText(null);
		SnippetListFragment fragment = getSnippetListFragment();
		if (fragment == null)
		{
			// The first list fades in and goes on the back stack; popping that entry later
			// triggers the reset in the back stack listener.
			SnippetListFragment newFragment = SnippetListFragment.newBuilder().setDataSource(dataSource).build();
			newFragment.setEnterTransition(new Fade());
			attachSnippetList(newFragment);
			getChildFragmentManager().beginTransaction()
					.add(R.id.fragment_container_list, newFragment, "ooi_list_fragment").addToBackStack(null).commit();
		}
		else
		{
			Bundle arguments = fragment.getArguments();
			// An existing list is reloaded in place with new arguments, but only when its state is
			// not saved; otherwise it keeps its old data.
			if (arguments != null && !fragment.isStateSaved())
			{
				arguments.putAll(SnippetListFragment.newBuilder().setDataSource(dataSource).buildArguments());
				fragment.setArguments(arguments);
				attachSnippetList(fragment);
				fragment.reloadData();
			}
		}
		if (!getSelectedTab().isSelected(targetMenuItem))
		{
			getSelectedTab().select(targetMenuItem, true);
		}
		updateStartButton(true);
		MapContainerFragment.InsetsProvider insetsProvider = getInsetsProvider();
		if (insetsProvider != null)
		{
			insetsProvider.update();
		}
		// The stored state is synced before updateQuery(true) so the bar shows the new query.
		syncSearchState(dataSource);
		updateQuery(true);
	}

	public final void hideSearch()
	{
		// Requests onFilterSearch with shouldFilter false (see onStartSearchClicked).
		requestSearch(false);
	}

	public final void onChipChanged(SuggestFilter oldItem, SuggestFilter newItem)
	{
		// Suggestions are re-filtered only while the search view is open.
		if (this.searchView.isShowing())
		{
			SuggestFragment suggestFragment = this.suggestFragment;
			if (suggestFragment != null)
			{
				String query = this.searchView.getText().toString();
				ExtendedSearchView searchView = this.searchView;
				suggestFragment.setFilteredQuery(query, searchView != null
						? searchView.getSearchAreaChip()
						: searchState.getSearchArea());
			}
		}
	}

	public final void onSearchViewStateChanged(SearchView searchView, SearchView.TransitionState previousState,
			SearchView.TransitionState newState)
	{
		if (newState == SearchView.TransitionState.SHOWN)
		{
			// Opening the view starts with queryChanged false; suggestions are reset only when no
			// list is on the back stack, and map gestures are turned off.
			queryChanged = false;
			if (FragmentExtensionsKt.canExecuteTransaction(this) && getChildFragmentManager().getBackStackEntryCount() == 0)
			{
				SuggestFragment suggestFragment = this.suggestFragment;
				if (suggestFragment != null)
				{
					suggestFragment.resetViewModel();
				}
			}
			disableMapInteraction();
		}
		else if (newState == SearchView.TransitionState.HIDDEN)
		{
			// Closing the view searches with the view's text and chip, but only when queryChanged
			// was set while it was open.
			refreshSearch(true);
		}
		else
		{
			// showing or hiding
			getInsetsProvider().update();
			updateNavigationIcon();
		}
	}

	public final void onMapStarted(MapBoxFragment.MapInteraction map)
	{
		updateToolbars(map.isOfflineSavingAvailable());
	}

	public final void refreshSearch(final boolean canFilter)
	{
		// Skipped while transactions cannot run, because performSearch may open a list.
		if (!FragmentExtensionsKt.canExecuteTransaction(this))
		{
			return;
		}

		withMapInteraction(map -> performSearch(canFilter, map));
	}

	/**
	 * Location pick from the suggest fragment.
	 */
	@Override
	public void onLocationPicked(SuggestFragment fragment, LocationSuggestion locationSuggestion)
	{
		// An active filter search ends first (hideSearch pops the back stack). The map tab then
		// shows the location, and its title is set 500 ms later without starting a search.
		if (getDataSource() != null && getDataSource().getType() == DataSource2.DataSourceType.FILTER)
		{
			hideSearch();
		}
		hideSuggestions();
		// Switch to map tab
		searchView.hide();
		getSelectedTab().select("navigation_item_map", true);
		getMapViewModel().showLocationSuggestion(locationSuggestion);

		getHandler().postDelayed(() -> onLocationSuggestion(locationSuggestion), 500L);

	}

	/**
	 * Region or ooi pick from the suggest fragment.
	 */
	@Override
	public void onOoiPicked(SuggestFragment fragment, OoiSuggestion ooiSuggestion)
	{
		// A picked region becomes the area chip for no source or a FILTER source, with the text
		// cleared. Because queryChanged is set, hiding the view searches within that region.
		if (ooiSuggestion.getType() == Suggestion.Type.REGION)
		{
			hideSuggestions();
			queryChanged = true;
			if (getDataSource() == null || getDataSource()
					.getType() == DataSource2.DataSourceType.FILTER)
			{
				searchView.setSearchAreaChip(new SuggestFilter.SearchAreaChip(ooiSuggestion.getId(),
						ooiSuggestion.getTitle()));
			}
			setSearchText(null);
			searchView.hide();
			getSelectedTab().select("navigation_item_map", true);
			getMapViewModel().showOoiSuggestion(ooiSuggestion);
			return;
		}

		// Any other OOI ends an active filter search, is shown on the map, and has its title set
		// 500 ms later.
		if (getDataSource() != null && getDataSource().getType() == DataSource2.DataSourceType.FILTER)
		{
			hideSearch();
		}
		hideSuggestions();
		// Switch to map tab
		searchView.hide();
		getSelectedTab().select("navigation_item_map", true);
		getMapViewModel().showOoiSuggestion(ooiSuggestion);

		getHandler().postDelayed(() -> onOoiSuggestion(ooiSuggestion), 500L);
	}

	/**
	 * Coordinate pick from the suggest fragment
	 */
	@Override
	public void onCoordinatePicked(SuggestFragment fragment, CoordinateSuggestion suggestion)
	{
		// Same flow as a location pick, for a coordinate suggestion.
		if (getDataSource() != null && getDataSource().getType() == DataSource2.DataSourceType.FILTER)
		{
			hideSearch();
		}
		hideSuggestions();
		// Switch to map tab
		searchView.hide();
		getSelectedTab().select("navigation_item_map", true);
		getMapViewModel().showCoordinateSuggestion(suggestion);

		getHandler().postDelayed(() -> onCoordinateSuggestion(suggestion), 500L);

	}

	/**
	 * Enter coordinates pick from the suggest fragment
	 */
	@Override
	public void onEnterCoordinatesPicked(SuggestFragment fragment,
			EnterCoordinatesSuggestion enterCoordinatesSuggestion)
	{
		// Waits for the user observed on the suggest fragment before choosing a screen.
		UserAccessGate.observeUser(fragment, this::onEnterCoordinatesUser);
	}

	public final Unit onEnterCoordinatesUser(User user)
	{
		clearFragmentState();

		hideSuggestions();
		searchView.hide();

		// Pro members get the coordinate picker at the last known location; everyone else gets the
		// coordinates upgrade flow.
		if (user != null && user.getMembership() != null && user.getMembership().isProUser())
		{
			getDelegate().showFragment(CoordinatePickerFragment.newInstance(CoordinatePickerFragment.Mode.SHOW_ON_MAP,
					LocationUtils.getLastKnownLocation(requireContext())), null);
		}
		else
		{
			Navigator.open(this,
					new ActionRequest.Config(Navigator.Target.COORDINATES));
		}

		return null;
	}

	@Override
	public void onLoadingUpdated(SuggestFragment fragment, boolean loading)
	{

	}

	public final void onSearchRegionChanged(GeoRegion region)
	{
		// Updating the insets re-runs computePadding, which re-evaluates the travel guide chip for
		// the new region.
		MapContainerFragment.InsetsProvider insetsProvider = getInsetsProvider();
		if (insetsProvider != null)
		{
			insetsProvider.update();
		}
	}

	public final boolean onSearchSubmitted(TextView textView, int actionId, KeyEvent event)
	{
		// The trimmed text goes into the bar, and the view's hide then triggers the search.
		setSearchText(searchView.getText().toString().trim());
		queryChanged = true;
		searchView.hide();

		// Return false if you have not consumed the action.
		return false;
	}

	public final void setSearchText(final String searchText)
	{
		if (searchBar == null)
		{
			return;
		}
		// Text is trimmed and null stays null; the search view is written only when it differs, so
		// its TextWatcher does not re-filter suggestions for the same text.
		String text = searchText != null ? searchText.trim() : null;
		searchBar.setText(text);
		if (searchView != null)
		{
			// Update search view manually if it is not triggered from the view
			if (!searchView.getText().toString().equals(text))
			{
				searchView.setText(text);
			}
		}

		updateClearMenu();
	}

	/**
	 * Shortcut search menu for myPage
	 */
	public final void showSearchMenu()
	{
		if (startToolbar == null)
		{
			return;
		}
		// Both menus are appended; updateClearMenu then shows either the clear item or the search
		// item.
		startToolbar.inflateMenu(R.menu.clear_menu);
		startToolbar.inflateMenu(R.menu.search_menu);
		updateClearMenu();
	}

	public final boolean hasMapViewType()
	{
		// Without a FILTER source the map view is allowed.
		return canSearchMap(true);
	}

	public final boolean canSearchMap(boolean customBounds)
	{
		DataSource2 dataSource = getDataSource();
		// Non-filter sources return customBounds unchanged.
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
		{
			return isMapSearchFilter(((FilterQuerySource)dataSource).getFilterQuery(), customBounds);
		}
		return customBounds;
	}

	public static boolean supportsMapSearch(FilterQueryX query)
	{
		// Filters without exactly one type may use the map.
		return isMapSearchFilter(query, true);
	}

	/**
	 * Checks if a filter with a single type can be shown on the map
	 */
	public static boolean isMapSearchFilter(FilterQueryX query, boolean defaultValue)
	{
		// Only a filter with exactly one type is judged. USER, BASKET, ORGANIZATION, GUIDE, REGION
		// and SOCIAL_GROUP cannot be mapped; a null set or a set of two types returns
		// defaultValue.
		if (query != null && query.getTypes() != null && query.getTypes().size() == 1)
		{
			SearchType type = query.getTypes().iterator().next();
			return type != SearchType.USER && type != SearchType.BASKET && type != SearchType.ORGANIZATION && type != SearchType.GUIDE && type != SearchType.REGION && type != SearchType.SOCIAL_GROUP;

		}
		return defaultValue;
	}

	public final String getRegionId()
	{
		OoiSnippet snippet = getSelectedSnippet();
		// Only a selected snippet of REGION type gives an id; computePadding uses it to keep the
		// start chip during a filter search.
		return snippet != null && snippet.getType() == OoiType.REGION ? snippet.getId() : null;
	}

	public final boolean shouldShowProgress()
	{
		PagerListFragment listFragment = getSnippetListFragment();
		// List refreshes count only on the map tab without split screen; a BUSY map state always
		// shows the bar.
		boolean listLoading = !isSplitScreenEnabled() && getSelectedTab().isSelected("navigation_item_map")
				&& listFragment != null && listFragment.isRefreshing();
		boolean mapBusy = getMapViewModel().getState().getValue() == MapViewModel.State.BUSY;
		return listLoading || mapBusy;
	}

	@Override
	public void updateSearchBarLayout()
	{
		super.updateSearchBarLayout();

		if (searchBar != null)
		{
			// In landscape the bar takes the golden-section width plus its end margin; in portrait
			// it fills the width.
			if (ViewLayoutUtils.isLandscape(requireContext()))
			{
				ViewKt.updateLayoutParams(searchBar, this::applyMarginFromSearchBar);
			}
			else
			{
				ViewKt.updateLayoutParams(searchBar, MapSearchFragment::fillWidth);
			}
		}

	}

	public final Unit applyMarginFromSearchBar(ViewGroup.LayoutParams params)
	{
		int margin = searchBar.getSearchBarMarginEnd();
		params.width = ViewLayoutUtils.getGoldenSectionWidth(requireContext()) + margin;

		return Unit.INSTANCE;
	}

	public static Unit fillWidth(ViewGroup.LayoutParams params)
	{
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;

		return Unit.INSTANCE;
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{
		// Do nothing
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{
		// Reselecting a tab rebuilds its toolbar menu just like a first selection.
		onTabSelected(tab);

	}

	@Override
	public void onTabSelected(final TabLayout.Tab tab)
	{
		// The "no results" card is the map's (onDataLoaded shows it while the map is selected); the list says so itself.
		if (emptyView != null && !"navigation_item_map".equals(tab.getTag()))
		{
			emptyView.setVisibility(View.GONE);
		}

		// The second list's tab clears the start menu and closes the search view.
		if (tab.getTag() != null && tab.getTag().equals("ooi_list_second_fragment"))
		{
			if (startToolbar.getMenu() != null)
			{
				startToolbar.getMenu().clear();
			}
			searchView.hide();
		}
		else
		{
			// Other tabs rebuild the start menu: the search shortcuts come back only when the bar
			// is gone, and the module menu is added when its argument is set.
			if (startToolbar.getMenu() != null)
			{
				// Clear shortcut menu
				startToolbar.getMenu().clear();

				if (searchBar.getVisibility() == View.GONE)
				{
					showSearchMenu();
				}
			}

			int searchMenuResId = getArguments() != null ? getArguments().getInt(
					"module_toolbar_menu_id", 0) : 0;

			if (searchMenuResId != 0)
			{
				startToolbar.inflateMenu(searchMenuResId);
			}
		}
	}

	@Override
	public void onFilterApplied(FilterModuleFragment fragment, DataSource2 dataSource)
	{
		FilterQuerySource filterQuerySource;
		// A filter whose single type cannot be mapped, such as USER, is rebuilt without region and
		// bounding box, keeping its configuration and selection.
		if (dataSource.getType() == DataSource2.DataSourceType.FILTER
				&& !supportsMapSearch((filterQuerySource = (FilterQuerySource)dataSource).getFilterQuery()))
		{
			// Types which can't be shown on the map don't use an area
			FilterQueryX filterQuery = filterQuerySource.getFilterQuery();
			DataSource2 withoutArea = new FilterQuerySource(filterQuery.newBuilder().region(null).boundingBox(null).build());
			withoutArea.setConfiguration(dataSource.getConfiguration());
			withoutArea.setSelection(dataSource.getSelection());
			super.onFilterApplied(fragment, withoutArea);
		}
		else
		{
			super.onFilterApplied(fragment, dataSource);
		}
		// The applied filter is then copied into the stored search state.
		syncCurrentSearchState();
	}

	public final void syncCurrentSearchState()
	{
		syncSearchState(getDataSource());
	}

	public final void syncSearchState(DataSource2 dataSource)
	{
		// FILTER queries go to the search store and repository queries are saved through
		// RepositoryProvider; other sources change nothing.
		if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
		{
			FilterQueryX filterQuery = ((FilterQuerySource)dataSource).getFilterQuery();
			if (filterQuery != null)
			{
				searchState.setFilterQuery(filterQuery);
			}
		}
		else if (dataSource != null && dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
		{
			RepositoryQuery query = ((RepositoryQuerySource)dataSource).getQuery();
			if (query != null)
			{
				RepositoryProvider.obtain(requireContext()).saveFilter(query);
			}
		}
	}

	/**
	 * The camera stopped moving. If the user moved the map, load a new item list for the visible area.
	 */
	public final void onCameraIdle(MapBoxFragment.MapInteraction map)
	{
		// Example: a zoom of 12.6 rounds to 13, so after a stored 12 the insets are updated; the
		// same rounded level leaves them alone.
		boolean zoomedChanged = (int)Math.round(map.getZoom()) != zoomLevel;

		// Store new camera position
		zoomLevel = (int)Math.round(map.getZoom());
		visibleBox = map.getBoundingBox();

		MapContainerFragment.InsetsProvider insetsProvider = getInsetsProvider();
		if (zoomedChanged && insetsProvider != null)
		{
			insetsProvider.update();
		}

		// The reload runs only once per user move, and only on the map tab when no filter search
		// and no snippet are shown.
		if (cameraMoveRequested)
		{
			cameraMoveRequested = false;

			DataSource2 dataSource = getDataSource();

			if ("navigation_item_map".equals(getSelectedTab().getSelectedItem()) && !isFilterSearch()
					&& dataSource != null && !getMapViewModel().isSnippetShown())
			{
				if (dataSource.getType() == DataSource2.DataSourceType.FILTER)
				{
					FilterQueryX filterQuery = ((FilterQuerySource)dataSource).getFilterQuery();

					// A default area gives way to NoArea because the visible box now bounds the
					// search.
					if (searchState.getSearchArea() == SuggestFilter.DefaultArea.INSTANCE)
					{
						searchState.setSearchArea(SuggestFilter.NoArea.INSTANCE);
					}
					applyFilter(filterQuery.newBuilder().boundingBox(visibleBox).build(), getSelectedTab().getSelectedItem());
				}
				else if (dataSource.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY &&
						(getSelectedFragment() == null || !Objects.equals(
								getSelectedFragment().getTag(),
								"ooi_list_second_fragment")))
				{
					RepositoryQuery query = ((RepositoryQuerySource)dataSource).getQuery();
					if (query != null && query.mFilterQuery != null)
					{
						RepositoryQuery updated = query.newBuilder()
									 .filterQuery(query.mFilterQuery.newBuilder()
																	.boundingBox(visibleBox)
																	.build())
									 .build();

						if (searchState.getSearchArea() == SuggestFilter.DefaultArea.INSTANCE)
						{
							searchState.setSearchArea(SuggestFilter.NoArea.INSTANCE);
						}
						openRepositoryList(updated, getSelectedTab().getSelectedItem());
					}
				}
			}

			// The view model receives the box after every user move, even when no list was
			// reloaded.
			searchViewModel.setVisibleBoundingBox(visibleBox);
		}
	}

	public final void onCameraUpdated(MapBoxFragment.MapInteraction map)
	{
		// Reads the camera without touching cameraMoveRequested or reloading anything.
		zoomLevel = (int)Math.round(map.getZoom());
		visibleBox = map.getBoundingBox();
	}

	public final void onMap3dClicked(MapFragment origin, MapBoxFragment.MapInteraction map)
	{
		ApiLocation center = map.getBoundingBox().getCenter();
		// Centres outside the project region get a toast; destination apps open 3D without the
		// access check.
		if (ProjectRegionChecker.isOutsideRegion(getContext(), center))
		{
			Toast.makeText(getContext(), R.string.alert_not_in_project_region, Toast.LENGTH_LONG).show();
			return;
		}
		if (getResources().getBoolean(R.bool.destination_app__enabled))
		{
			origin.getDelegate().showFragment(MapFragment2.newInstanceAt(map.getZoom(),
					LocationExtensionsKt2.toLocation(center), getString(R.string.label_3d_mode)), null);
		}
		else
		{
			UserAccessGate.whenMap3dAllowed(origin, allowed -> on3dAccessChecked(origin, map, center, allowed));
		}
	}

	public final Unit on3dAccessChecked(MapFragment origin, MapBoxFragment.MapInteraction map, ApiLocation location,
			Boolean allowed)
	{
		// Allowed users get the 3D view at the current zoom and centre; others get the 3D upgrade
		// flow.
		if (allowed)
		{
			origin.getDelegate().showFragment(MapFragment2.newInstanceAt(map.getZoom(),
					LocationExtensionsKt2.toLocation(location), getString(R.string.label_3d_mode)), null);
		}
		else
		{
			Navigator.open(origin, new ActionRequest.Config(Navigator.Target.MAP_3D_MODE));
		}
		return null;
	}

	public final void onRouteSearch(Bundle intentData, MapBoxFragment.MapInteraction map)
	{
		CameraPosition position = DeepLinkHandler.cameraFromBundle(map, intentData);
		if (position == null)
		{
			return;
		}
		// The callback runs whatever finished reports; filter suggestions are hidden right away
		// during a filter search.
		map.animateCameraToWithCallback(position, (movedMap, finished) -> onRouteCameraMoved(intentData, movedMap, finished));
		if (isFilterSearch())
		{
			hideSuggestions();
		}
	}

	public final void onRouteCameraMoved(Bundle intentData, MapBoxFragment.MapInteraction map, boolean finished)
	{
		BoundingBox box = map.getBoundingBox();
		// The stored query with the new visible box is merged with the bundle's filter. A missing
		// "display" or "map" opens the map tab, and any other value opens the list.
		openFilterList(DeepLinkHandler.filterFromBundle(searchState.getFilterQuery().newBuilder().boundingBox(box).build(), intentData),
				intentData.getString("display", "map").equals("map") ? "navigation_item_map" : "item_list", true);
	}

	@Override
	public void markItemListShown()
	{
		// When the filter cannot be shown on the map, the list tab is selected first.
		if (!hasMapViewType())
		{
			getSelectedTab().select("item_list", true);
		}

		super.markItemListShown();
	}

	/**
	 * Shows the region published by the {@link RegionViewModel} on the map.
	 */
	public final void onRegionChanged(Region region)
	{
		// A single region is wrapped into a collection for the map; null removes all region
		// outlines.
		if (region != null)
		{
			getMapViewModel().setRegions(CollectionUtils.wrap(region));
		}
		else
		{
			getMapViewModel().clearRegions();
		}
	}

	public final void onFilterListChanged(List list)
	{
		SnippetListFragment fragment = getSnippetListFragment();
		// Before any list exists the snippets are dropped.
		if (fragment == null)
		{
			return;
		}

		fragment.getAdapter().setSelectedSnippets(list);
	}

	public final boolean isSearchTypeUnchanged()
	{
		DataSource2 actualDataSource = getDataSource();
		DataSource2 newDatasource = SnippetListFragment.newBuilderFrom(getArguments()).getDataSource();

		// True when both the current and pending sources are repository queries, or both are
		// filters with equal type sets, two null sets counting as equal; any other pair, or a null
		// source, gives false. For example, the types USER and USER plus GUIDE differ.
		if (actualDataSource != null && actualDataSource
				.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY && newDatasource != null && newDatasource
				.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
		{
			// The type is unchanged if both are repository queries
			return true;
		}
		else if (actualDataSource != null && actualDataSource
				.getType() == DataSource2.DataSourceType.FILTER && newDatasource != null && newDatasource
				.getType() == DataSource2.DataSourceType.FILTER)
		{

			FilterQueryX actual = ((FilterQuerySource)newDatasource).getFilterQuery();
			FilterQueryX queued = ((FilterQuerySource)actualDataSource).getFilterQuery();
			if (actual != null && queued != null)
			{
				Set<SearchType> actualTypes = actual.getTypes();
				Set<SearchType> queuedTypes = queued.getTypes();
				if (actualTypes == null && queuedTypes == null)
				{
					return true;
				}
				return actualTypes != null && actualTypes.equals(queuedTypes);
			}
		}
		return false;
	}

	public final void onTutorialFinished()
	{
		// Zooms to the project area, then searches that area through onBboxSearchRequested.
		withMapInteraction(this::zoomToProjectBounds);
	}

	public final void zoomToProjectBounds(MapBoxFragment.MapInteraction map)
	{
		map.zoomToProjectArea(this::onBboxSearchRequested);
	}

	@Override
	public void onFragmentDestroyed(final BaseDialogFragment dialog)
	{
		// A closed tutorial zooms to the project area. Closed registration, tutorial or paywall
		// dialogs let the button animate again, and a closed map saving dialog re-runs a
		// standalone filter search.
		if (Objects.equals(dialog.getTag(), "tag_tutorial_wizard_dialog"))
		{
			onTutorialFinished();
		}

		if (paywallHelper != null && (Objects.equals(dialog.getTag(), "tag_registration_screen_dialog")
				|| Objects.equals(dialog.getTag(), "tag_tutorial_wizard_dialog")
				|| Objects.equals(dialog.getTag(), "tag_paywall_dialog")))
		{
			paywallHelper.setStartAnimation(true);
		}
		else if (Objects.equals(dialog.getTag(), "map_saving_dialog_fragment"))
		{
			DataSource2 dataSource = getDataSource();
			if (isStandaloneMode() && dataSource != null && dataSource.getType() == DataSource2.DataSourceType.FILTER)
			{
				requestSearch(true);
			}
		}
	}

	@Override
	public void onDialogDismissed(KnowledgePageSliderDialogFragment dialog)
	{
		// Dismissing the tutorial slider also zooms to the project area.
		if ("tag_tutorial_wizard_dialog".equals(dialog.getTag()))
		{
			onTutorialFinished();
		}
		super.onDialogDismissed(dialog);
	}

	public final void updateClearMenu()
	{
		ExtendedSearchBar searchBar = this.searchBar;
		if (searchBar == null)
		{
			return;
		}

		// hasText is true when the bar holds text or the view shows a concrete area chip; for
		// example, empty text with a region chip still shows the clear item.
		boolean hasText = !(searchBar.getText().length() <= 0 && (searchView == null || (
				!(searchView.getSearchAreaChip() instanceof SuggestFilter.SearchAreaChip))));

		if (this.searchBar.getMenu() != null)
		{
			this.searchBar.getMenu().clear();
		}

		if (hasText)
		{
			this.searchBar.getSearchBar().inflateMenu(R.menu.clear_menu);
		}

		// When the bar is gone (My Page), the toolbar title shows the text or the page title, and
		// the clear and search items swap visibility.
		if (this.searchBar.getVisibility() == View.GONE)
		{
			startToolbar.setTitle(hasText ? this.searchBar.getText() : getTitle());
			Menu menu = startToolbar.getMenu();
			if (menu == null)
			{
				return;
			}
			MenuItem clear = menu.findItem(R.id.item_clear);
			if (clear != null)
			{
				clear.setVisible(hasText);
			}

			MenuItem search = menu.findItem(R.id.item_search);
			if (search != null)
			{
				search.setVisible(!hasText);
			}
		}
	}

	@Override
	public void setToolbarSubtitle(final String subTitle)
	{
		super.setToolbarSubtitle(subTitle);

		View searchBar = this.searchBar;
		if (searchBar != null && searchBar.getVisibility() == View.VISIBLE)
		{
			// The search bar is shown instead of the toolbar subtitle
			startToolbar.setSubtitle("");
		}
	}
}
