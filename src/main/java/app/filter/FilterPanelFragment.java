/*
 * Shows a horizontal strip of filter chips with an optional result count and a filter button.
 * Callers supply data through setData or setFilters. Both store fields and call refreshContent
 * only once the fragment is added, so onCreateView's own refreshContent call picks up anything set
 * earlier. refreshContent updates the count, builds the item list, reapplies cached titles and
 * hands the list to the adapter. Adapter callbacks are forwarded to the listener, and toggled
 * titles are cached by query string in a map that is saved and restored with the instance state.
 */
package app.filter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.RecyclerConfig;
import com.zendelix.showcase.framework.views.ChipView;

import app.adapters.DividerDecoration;
import app.binding.LayoutHolder;
import app.display.DimensionUtils;
import app.duration.ResourceTextBuilder;
import app.models.PagedResult;
import app.occupancy.DataSource2;
import app.ui.fragments.Logger2;
import app.extensions.FragmentExtensionsKt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with the adapter as the FilterChangeListener, so chip toggles and removals
 * arrive in onItemToggled and onItemRemoved.
 */
public class FilterPanelFragment extends BaseFragment implements FilterAdapter.FilterChangeListener
{
	public TextView countText;
	public ChipView filterButton;
	public RecyclerView recyclerView;
	public FilterAdapter adapter;

	/**
	 * When null, clicks and adapter callbacks are ignored.
	 */
	@Nullable
	@BaseFragment.Delegation
	public Listener listener;
	// Needed for the filter button padding code
	public boolean hideFilterButton;
	/**
	 * Passed to the adapter and, when true, makes a toggle clear direct items before notifying; it
	 * reads as true when arguments exist but lack the key.
	 */
	public boolean removeOthers;

	// Static header text; when set, it is shown instead of the result count
	public String headerText;
	/**
	 * Used only while ooiDataSource is null.
	 */
	public List<FilterItem> filterItems;
	public boolean hideOoiTypeFilterButtons;
	public DataSource2 ooiDataSource;
	public PagedResult<OoiSnippet> snippetSource;
	// Caches item titles by their query string
	public HashMap<String, String> itemTextCache;

	public interface Listener
	{
		void onFilterUpdated(FilterItem item);

		void onFilterPanelRequested();
	}

	/**
	 * The options go into the argument Bundle so they survive recreation; a null headerText means
	 * the result count is shown instead.
	 */
	public static FilterPanelFragment newInstance(boolean hideFilterButton, boolean removeOthers, @Nullable String headerText, boolean hideOoiTypeFilterButtons)
	{
		Bundle args = new Bundle();
		args.putBoolean("hide_filter_button", hideFilterButton);
		args.putBoolean("remove_others", removeOthers);
		args.putString("static_header_text", headerText);
		args.putBoolean("hide_ooi_type_filter_buttons", hideOoiTypeFilterButtons);

		FilterPanelFragment fragment = new FilterPanelFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title cache comes back from saved state after recreation and otherwise starts empty.
		itemTextCache = (savedInstanceState == null ? new HashMap<>() : (HashMap<String, String>) savedInstanceState.getSerializable("item_text_cache"));

		if (getArguments() != null)
		{
			headerText = getArguments().getString("static_header_text", null);
			hideFilterButton = getArguments().getBoolean("hide_filter_button", false);
			removeOthers = getArguments().getBoolean("remove_others", true);
			hideOoiTypeFilterButtons = getArguments().getBoolean("hide_ooi_type_filter_buttons", false);
		}
		else
		{
			headerText = null;
			hideFilterButton = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		LayoutHolder binding = LayoutHolder.inflate(R.layout.fragment_filter_panel, inflater, container);

		// On API 29 and newer, each layout pass marks the whole view, in its own coordinates, as
		// excluded from system gestures; e.g. bounds 0..1080 by 0..96 give Rect(0, 0, 1080, 96),
		// so horizontal swipes reach the list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			binding.getView().addOnLayoutChangeListener(
				(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
					view.setSystemGestureExclusionRects(CollectionUtils.wrap(new Rect(0, 0, right - left, bottom - top)))
			);
		}

		countText = (TextView) binding.findView(R.id.filter_panel_text_count);
		filterButton = (ChipView) binding.findView(R.id.filter_panel_filter_button);
		filterButton.setOnClickListener(view -> onFilterButtonClick(view));
		filterButton.setVisibility(View.VISIBLE);

		recyclerView = (RecyclerView) binding.findView(R.id.filter_panel_recycler_view);
		adapter = new FilterAdapter(removeOthers);
		adapter.setListener(this);

		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		// Keeps no spare holders for view type 0, so chips scrolled off screen are discarded
		// rather than reused.
		recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		recyclerView.addItemDecoration(new DividerDecoration(requireContext(), RecyclerConfig.newBuilder()
			.setSpacing(8)
			.build()
		));

		// An empty header hides the count view, a non-empty one replaces it, and null leaves the
		// count to refreshContent.
		if (headerText != null)
		{
			if (headerText.isEmpty())
			{
				countText.setVisibility(View.GONE);
			}
			else
			{
				countText.setVisibility(View.VISIBLE);
				countText.setText(headerText);
			}
		}

		// Without the button, the row loses its start padding and the list gets the horizontal
		// margin as start padding with no start margin.
		if (hideFilterButton)
		{
			filterButton.setVisibility(View.GONE);
			View rowView = (View) filterButton.getParent();
			rowView.setPaddingRelative(0, rowView.getPaddingTop(), rowView.getPaddingEnd(), rowView.getPaddingBottom());

			recyclerView.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), recyclerView.getPaddingTop(), recyclerView.getPaddingEnd(), recyclerView.getPaddingBottom());
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
			layoutParams.setMarginStart(0);
			recyclerView.setLayoutParams(layoutParams);
		}
		else
		{
			filterButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// The button may not be measured yet; returning keeps the listener registered
					// for the next layout pass.
					if (filterButton.getWidth() == 0)
					{
						return;
					}

					// Removed once a width is known so the padding is applied only once; e.g. a
					// 120px button and 5dp = 10px at density 2 give 110px of left padding.
					filterButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					// Skip when the fragment can no longer execute transactions
					if (!FragmentExtensionsKt.canExecuteTransaction(FilterPanelFragment.this))
					{
						return;
					}

					// The filter button is laid out now, so pad the list by its width
					recyclerView.setPadding(filterButton.getWidth() - DimensionUtils.dpToPixelSize(requireContext(), 5.0f),
						recyclerView.getPaddingTop(),
						recyclerView.getPaddingEnd(),
						recyclerView.getPaddingBottom());

					// The padding shifts the content, so the last non-direct chip is brought back
					// into view.
					scrollToLastItem();
				}
			});
		}

		// Runs after every view field is set, because refreshContent writes to countText and the
		// adapter.
		refreshContent();
		return binding.getView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The cache is a HashMap, so it can be stored as a Serializable.
		outState.putSerializable("item_text_cache", itemTextCache);
	}

	private void onFilterButtonClick(View view)
	{
		if (listener != null)
		{
			listener.onFilterPanelRequested();
		}
	}

	/**
	 * Scrolls so that item countNonDirect() - 1 sits at the start; e.g. 3 non-direct items target
	 * position 2, and none targets 0.
	 */
	public final void scrollToLastItem()
	{
		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

		if (layoutManager != null)
		{
			layoutManager.scrollToPositionWithOffset(Math.max(0, adapter.countNonDirect() - 1), 0);
		}
	}

	/**
	 * Before the fragment is added only the fields change; onCreateView applies them later.
	 */
	public void setData(DataSource2 source, PagedResult<OoiSnippet> result)
	{
		ooiDataSource = source;
		snippetSource = result;

		if (isAdded())
		{
			refreshContent();
		}
	}

	public void setFilters(List<FilterItem> items)
	{
		filterItems = items;

		if (isAdded())
		{
			refreshContent();
		}
	}

	/**
	 * Returns when detached, since a Context is needed for texts and suggestions.
	 */
	public final void refreshContent()
	{
		Context context = getContext();
		if (context == null)
		{
			return;
		}

		if (headerText == null)
		{
			if (snippetSource == null)
			{
				countText.setVisibility(View.GONE);
				countText.setText("");
				// With no result yet, suggestions wait for one; only a plain filter list is shown
				// without it.
				if (ooiDataSource != null || filterItems == null)
				{
					return;
				}
			}
			else if (snippetSource.getPager().getTotalCount() == 0)
			{
				countText.setVisibility(View.GONE);
				countText.setText("");
			}
			else
			{
				countText.setVisibility(View.VISIBLE);
				// Uses the plural resource with the pager's total, e.g. 12 results select the
				// plural form for 12.
				countText.setText(ResourceTextBuilder.createWithQuantity(context, R.plurals.results_quantity, snippetSource.getPager().getTotalCount()).getText());
			}
		}

		// A data source takes precedence over a plain filter list, and its suggestions are built
		// from the current results.
		if (ooiDataSource != null)
		{
			List<FilterItem> items = FilterItems.buildSuggestions(context, ooiDataSource, snippetSource, hideOoiTypeFilterButtons);
			restoreItemTexts(items);
			adapter.replaceItems(items);
			scrollToLastItem();
		}
		else if (filterItems != null)
		{
			restoreItemTexts(filterItems);
			adapter.replaceItems(filterItems);
		}
		else
		{
			// With neither source, the adapter keeps its previous items.
			Logger2.error(getClass().getName(), "FilterPanelFragment#setData() was called with a null OoiDataSource");
		}
	}

	/**
	 * Gives each item whose query string is a cache key the cached title, and drops keys that
	 * match no item, so the cache only holds keys from the latest list; e.g. a cache of type=a and
	 * type=b with only type=a items keeps just type=a.
	 */
	public final void restoreItemTexts(List<FilterItem> items)
	{
		for (Iterator<Map.Entry<String, String>> iterator = itemTextCache.entrySet().iterator(); iterator.hasNext(); )
		{
			Map.Entry<String, String> queryTextEntry = iterator.next();
			boolean remove = true;

			for (FilterItem item : items)
			{
				// Only the first matching item receives the title.
				if (queryTextEntry.getKey().equals(item.toQueryString()))
				{
					item.setTitle(queryTextEntry.getValue());
					remove = false;
					break;
				}
			}

			if (remove)
			{
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the loop.
				iterator.remove();
			}
		}
	}

	@Override
	public void onItemToggled(FilterItem item)
	{
		// Without a listener, nothing is cleared or cached.
		if (listener != null)
		{
			if (removeOthers)
			{
				adapter.removeDirectItems();
			}

			// Cache the item's title
			itemTextCache.put(item.toQueryString(), item.title);

			listener.onFilterUpdated(item);
		}
	}

	@Override
	public void onItemRemoved(FilterItem item)
	{
		// Removal notifies the listener but leaves the title cache untouched.
		if (listener != null)
		{
			listener.onFilterUpdated(item);
		}
	}

	public FilterAdapter getAdapter()
	{
		return adapter;
	}
}
