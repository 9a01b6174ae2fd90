/*
 * Shows content related to one item as a paged, swipe-to-refresh list and mixes locally loaded
 * items into it. Paged results arrive in onChanged and are kept in latestResult. Local items come
 * from the view model's loadRelated observer through setLocalItems and are kept in localItems.
 * Both paths call mergeItems, which combines whatever is present and hands the result to the base
 * list. Options are read from the arguments Bundle that Builder writes, so the keys in
 * buildArguments must match the keys the readers use. Row clicks pass from the adapter to
 * itemListener with this fragment added, and finished loads go to contentListener.
 */
package app.related;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.RecyclerConfig;

import app.adapters.DividerDecoration;
import app.display.DimensionUtils;
import app.list.PagerListFragment;
import app.list.EmptyViewConfiguration;
import app.models.PagedResult;
import app.occupancy.CommentSource;
import app.occupancy.DataSource2;
import app.occupancy.IdListSource;
import app.occupancy.RelatedQuerySource;
import app.task.ui.CommentItemView;
import transitions.ImageUrls.SharedElementProvider;
import app.viewmodel.PagerListViewModel;
import app.viewmodel.RelatedOoiViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RelatedContentFragment extends PagerListFragment<OoiDetailed, RelatedContentAdapter> implements SharedElementProvider {

    /**
     * Set by createViewModel; onActivityCreated loads no local items while it is null.
     */
    @Nullable
    public RelatedOoiViewModel viewModel;

    @BaseFragment.Delegation
    @Nullable
    public ItemActionListener itemListener;

    @BaseFragment.Delegation
    @Nullable
    public ContentLoadedListener contentListener;

    /**
     * Last paged result from the view model, kept so mergeItems can run again when the local items
     * change.
     */
    public PagedResult<OoiDetailed> latestResult;

    /**
     * Null until the first local delivery; while it is null, mergeItems passes latestResult on
     * unchanged.
     */
    @Nullable
    public List<OoiDetailed> localItems;

    @Override
    public void releaseViewModel() {
        // Refreshes the view model instead of clearing it, and only while the fragment is attached
        // and its state is not yet saved.
        if (!this.isDetached() && !this.isStateSaved() && getViewModelInstance() != null) {
            getViewModelInstance().refresh();
        }
    }

    @Override
    public PagerListViewModel<OoiDetailed> createViewModel() {
        viewModel = new ViewModelProvider(this).get(RelatedOoiViewModel.class);
        return viewModel;
    }

    @Override
    public boolean shouldShowAd() {
        return true;
    }

    @Override
    public RelatedContentAdapter createAdapter() {
        // Without arguments the answer buttons are hidden. When arguments exist but lack the key,
        // they are shown, because the Bundle default here is true.
        boolean showAnswers = false;

        if (getArguments() != null) {
            showAnswers = getArguments().getBoolean("show_answer_buttons", true);
        }

        RelatedContentAdapter relatedContentAdapter = new RelatedContentAdapter(this, showAnswers);
        relatedContentAdapter.setClickListener(new RelatedContentAdapter.ItemClickListener() {
            @Override
            public void onImageClicked(OoiDetailed item, int index) {
                if (itemListener != null) {
                    itemListener.onImageClicked(RelatedContentFragment.this, item, index);
                }
            }

            @Override
            public void onAuthorClicked(OoiDetailed item, Author author) {
                // Author clicks with no author, or with an author that has no id, are dropped.
                if (itemListener != null && author != null && author.getId() != null) {
                    itemListener.onAuthorClicked(RelatedContentFragment.this, item, author);
                }
            }

            @Override
            public void onEditClicked(OoiDetailed item) {
                if (itemListener != null) {
                    itemListener.onEditClicked(RelatedContentFragment.this, item);
                }
            }

            @Override
            public void onAnswerClicked(OoiDetailed item) {
                if (itemListener != null) {
                    itemListener.onAnswerClicked(RelatedContentFragment.this, item);
                }
            }

            @Override
            public void onShowAnswersClicked(OoiDetailed item) {
                if (itemListener != null) {
                    itemListener.onShowAnswersClicked(RelatedContentFragment.this, item);
                }
            }
        });

        // A negative value means no limit. Builder writes -1 by default, so setMaxItems runs only
        // when a limit of 0 or more was set.
        int maxVisibleItems = -1;

        if (getArguments() != null) {
            maxVisibleItems = getArguments().getInt("max_visible_items", -1);
        }

        if (maxVisibleItems >= 0) {
            relatedContentAdapter.setMaxItems(maxVisibleItems);
        }

        return relatedContentAdapter;
    }

    @Override
    public void onChanged(PagedResult<OoiDetailed> result) {
        // Stored before merging so that a later setLocalItems can merge against the same page.
        latestResult = result;

        mergeItems();
    }

    @Override
    public void onDataLoaded(PagedResult<OoiDetailed> result) {
        // Stops the spinner only when onCreateView wrapped the list in a SwipeRefreshLayout.
        if (getRecyclerViewInstance() != null && getRecyclerViewInstance().getParent() instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) getRecyclerViewInstance().getParent();

            refresh.setRefreshing(false);
        }

        if (contentListener != null) {
            contentListener.onContentLoaded(this, result);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        if (args == null) {
            return;
        }

        // The id comes from the ooi_id argument or, when that is missing, from the query of a
        // RelatedQuerySource data source.
        String ooiId = args.getString("ooi_id");

        if (ooiId == null) {
            DataSource2 dataSource = args.getParcelable("ooi_data_source");

            if (dataSource instanceof RelatedQuerySource && ((RelatedQuerySource) dataSource).getQuery() != null) {
                ooiId = ((RelatedQuerySource) dataSource).getQuery().getId();
            }
        }

        int[] contentTypes = args.getIntArray("related_content_types");

        // Local items load only when related_content_types exists, and buildArguments writes that
        // key only when a data source was set.
        if (viewModel == null || ooiId == null || contentTypes == null) {
            return;
        }

        final Set<RelatedQuery.Type> types = ParcelableUtils.setFromIntArray(contentTypes, RelatedQuery.Type.class);

        // Each emission goes to setLocalItems, which replaces the previous local items.
        viewModel.loadRelated(ooiId, types).observe(getLifecycleOwner(), ooiDetailedList -> setLocalItems(ooiDetailedList));
    }

    public final void setLocalItems(List<OoiDetailed> items) {
        boolean update;

        boolean insertAtTop = getArguments() != null && getArguments().getBoolean("insert_local_items_at_top", true);

        // When local items are appended at the bottom, a reversed copy is used and the caller's
        // list stays untouched. For example, [a, b, c] is added after the paged items as [c, b,
        // a].
        if (!insertAtTop && items != null) {
            List<OoiDetailed> reversedItems = new ArrayList<>(items);

            Collections.reverse(reversedItems);

            items = reversedItems;
        }

        // The list scrolls only when a previous local list existed and the new one is non-empty
        // and different. The first delivery, and any null, empty or equal list, leave the scroll
        // position alone.
        update = localItems != null && items != null && !items.isEmpty() && !items.equals(localItems);
        localItems = items;

        mergeItems();

        if (update && getRecyclerViewInstance() != null && getAdapter() != null) {
            // Scroll to the end where the local items were inserted
            final int position = insertAtTop ? 0 : getAdapter().getContentCount() - 1;

            getRecyclerViewInstance().scrollToPosition(position);
        }
    }

    public final void reload() {
        // Called by the swipe gesture to have the view model refresh.
        getViewModelInstance().refresh();
    }

    public final void mergeItems() {
        // With only a paged result, that result is passed on unchanged. With only local items,
        // nothing is passed on until the first page arrives, because a PagedResult needs its
        // pager.
        if (latestResult == null || localItems == null) {
            if (latestResult != null) {
                super.onChanged(latestResult);
            }

            return;
        }

        // The lists are copied and only the copies are changed, so latestResult keeps only the
        // paged items and can be merged again.
        final List<OoiDetailed> allItems = new ArrayList<>(latestResult.getAllElements());
        final List<OoiDetailed> pageItems = latestResult.getCurrentPage() != null ? new ArrayList<>(latestResult.getCurrentPage()) : null;
        final boolean insertAtTop = getArguments() != null && getArguments().getBoolean("insert_local_items_at_top", true);

        if (pageItems != null) {
            if (insertAtTop) {
                // The two sizes match on the first page. For example, a first page of 10 plus 2
                // local items gives 12 in both lists. After a second page of 10, allItems is 22
                // while the page stays at 10, so the local items are not added to the page again.
                if (allItems.size() == pageItems.size()) {
                    // Add the local items only once when loading the first page only.
                    pageItems.addAll(0, localItems);
                }
            } else {
                // When appending, the local items go in once too, at the end of the first page only.
                if (allItems.size() == pageItems.size()) {
                    pageItems.addAll(localItems);
                }
            }
        }

        if (insertAtTop) {
            // allItems always gets the local items, at the front or the back according to
            // insert_local_items_at_top.
            allItems.addAll(0, localItems);
        } else {
            allItems.addAll(localItems);
        }

        // The merged result keeps latestResult's pager, so later paging works on the same pager.
        super.onChanged(new PagedResult<>(latestResult.getPager(), allItems, pageItems));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        RecyclerView recycler = getRecyclerViewInstance();
        // Nested scrolling and swipe-to-refresh are on when there are no arguments or the key is
        // absent.
        boolean nestedScrollingEnabled = getArguments() == null || getArguments().getBoolean("nested_scrolling_enabled", true);

        recycler.setNestedScrollingEnabled(nestedScrollingEnabled);

        if (getArguments() == null || getArguments().getBoolean("swipe_to_refresh", true)) {
            // Layout params are read before the list is moved, so the refresh layout and the list
            // get the same params.
            ViewGroup.LayoutParams layoutParams = recycler.getLayoutParams();

            SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(requireContext());

            // 600 is the drag distance, in pixels, needed to start a refresh.
            refreshLayout.setDistanceToTriggerSync(600);

            refreshLayout.setOnRefreshListener(this::reload);

            // The list must leave its parent before addView, which throws for a child that already
            // has a parent. The refresh layout then goes in at index 0 of the empty container.
            getEmptyContainer().removeView(recycler);

            refreshLayout.addView(recycler, layoutParams);

            getEmptyContainer().addView(refreshLayout, 0, layoutParams);
        }

        recycler.addItemDecoration(new DividerDecoration(requireContext(), RecyclerConfig.newBuilder()
                                                                         .setSpacing(32)
                                                                         .setTopPadding(16)
                                                                         .showDivider(true)
                                                                         .build()));

        // 16dp converted to pixels for the screen density and applied above and below the list.
        int padding = DimensionUtils.dpToPixelSize(requireContext(), 16f);

        recycler.setPadding(0, padding, 0, padding);

        return view;
    }

    @NonNull
    @Override
    public List<Pair<View, String>> getSharedElements(final Object... args) {
        List<Pair<View, String>> elements = new ArrayList<>();

        // Returns an empty list unless exactly one OoiDetailed argument is given.
        if (getRecyclerViewInstance() == null || args == null || args.length != 1 || !(args[0] instanceof OoiDetailed)) {
            return elements;
        }

        final OoiDetailed ooi = (OoiDetailed) args[0];
        final String id = ooi.getId();

        // findViewByPosition returns null for a row that is not laid out, so an off-screen item
        // gives no shared elements.
        int position = getAdapter().findPositionById(id);

        if (position != RecyclerView.NO_POSITION) {
            final RecyclerView.LayoutManager layoutManager = getRecyclerViewInstance().getLayoutManager();
            final View itemView = layoutManager != null ? layoutManager.findViewByPosition(position) : null;

            if (itemView instanceof CommentItemView) {
                elements.addAll(((CommentItemView) itemView).getSharedElements(ooi));
            }
        }

        return elements;
    }

    public List<ImageSnippet> getImages(OoiDetailed item) {
        // Returns a new list, or an empty one for a null item or an item without images, so
        // changes to it leave the item's images untouched.
        return item != null && item.getImages() != null ? new ArrayList<ImageSnippet>(item.getImages()) : new ArrayList<ImageSnippet>();
    }

    public static ItemActionListener getItemListener(final RelatedContentFragment instance) {
        return instance.itemListener;
    }

    public interface ContentLoadedListener {
        void onContentLoaded(RelatedContentFragment fragment, PagedResult<OoiDetailed> result);
    }

    public interface ItemActionListener {
        void onImageClicked(RelatedContentFragment fragment, OoiDetailed item, int index);

        void onAuthorClicked(RelatedContentFragment fragment, OoiDetailed item, Author author);

        void onEditClicked(RelatedContentFragment fragment, OoiDetailed item);

        void onAnswerClicked(RelatedContentFragment fragment, OoiDetailed item);

        void onShowAnswersClicked(RelatedContentFragment fragment, OoiDetailed item);
    }

    /**
     * Collects options and writes them into the arguments Bundle that the fragment reads; build
     * uses buildArguments, so both produce the same keys.
     */
    public static class Builder {

        public String ooiId;

        public DataSource2 dataSource = null;

        public boolean nestedScrollingEnabled = true;

        public boolean swipeToRefresh = true;

        public EmptyViewConfiguration emptyViewConfiguration = null;

        public boolean showAnswerButtons = true;

        public boolean insertLocalItemsAtTop = true;

        public int maxVisibleItems = -1;

        public RelatedContentFragment build() {
            RelatedContentFragment fragment = new RelatedContentFragment();
            fragment.setArguments(buildArguments());

            return fragment;
        }

        public Bundle buildArguments() {
            Bundle args = new Bundle();

            args.putString("ooi_id", ooiId);

            if (dataSource != null) {
                args.putParcelable("ooi_data_source", dataSource);

                Set<RelatedQuery.Type> types;

                // Types come from the query when the source is a related query; other sources
                // default to reviews, questions and community images. A null or empty set widens
                // to every RelatedQuery.Type.
                if (dataSource.getType() == DataSource2.DataSourceType.RELATED_QUERY) {
                    RelatedQuerySource querySource = (RelatedQuerySource) dataSource;
                    types = querySource.getQuery() != null ? querySource.getQuery().getTypes() : null;
                } else {
                    types = new LinkedHashSet<>(Arrays.asList(RelatedQuery.Type.REVIEWS,
                                                              RelatedQuery.Type.QUESTIONS,
                                                              RelatedQuery.Type.COMMUNITY_IMAGES));
                }

                if (types == null || types.isEmpty()) {
                    types = new LinkedHashSet<>(Arrays.asList(RelatedQuery.Type.values()));
                }

                // Stored as ints; onActivityCreated turns them back into a set with
                // setFromIntArray.
                args.putIntArray("related_content_types", ParcelableUtils.asIntArray(types));
            }

            args.putBoolean("nested_scrolling_enabled", nestedScrollingEnabled);
            args.putBoolean("swipe_to_refresh", swipeToRefresh);
            args.putBoolean("show_answer_buttons", showAnswerButtons);
            args.putBoolean("insert_local_items_at_top", insertLocalItemsAtTop);

            if (emptyViewConfiguration != null) {
                args.putParcelable("empty_view_configuration", emptyViewConfiguration);
            }

            // Always written; the default of -1 tells createAdapter to set no limit.
            args.putInt("max_visible_items", maxVisibleItems);

            return args;
        }

        public Builder withOoiId(String ooiId, int startIndex) {
            this.ooiId = ooiId;
            // Replaces any data source set earlier with a CommentSource that starts at startIndex.
            this.dataSource = new CommentSource(ooiId);
            ((CommentSource) this.dataSource).setStartIndex(startIndex);

            return this;
        }

        public Builder setEmptyViewConfiguration(EmptyViewConfiguration emptyViewConfiguration) {
            this.emptyViewConfiguration = emptyViewConfiguration;

            return this;
        }

        public Builder withOoiIds(List<String> ids) {
            // Leaves ooiId as it is; without an id, here or from a related query, the fragment
            // loads no local items.
            this.dataSource = new IdListSource(ids);

            return this;
        }

        public Builder setInsertLocalItemsAtTop(boolean insertLocalItemsAtTop) {
            this.insertLocalItemsAtTop = insertLocalItemsAtTop;

            return this;
        }

        public Builder setMaxVisibleItems(int maxVisibleItems) {
            this.maxVisibleItems = maxVisibleItems;

            return this;
        }

        public Builder setNestedScrollingEnabled(boolean nestedScrollingEnabled) {
            this.nestedScrollingEnabled = nestedScrollingEnabled;

            return this;
        }

        public Builder setOoiId(String ooiId) {
            this.ooiId = ooiId;

            return this;
        }

        public Builder setShowAnswerButtons(boolean showAnswerButtons) {
            this.showAnswerButtons = showAnswerButtons;

            return this;
        }

        public Builder setDataSource(DataSource2 dataSource) {
            // A RelatedQuerySource also supplies the content types and, when ooiId is unset, the
            // id.
            this.dataSource = dataSource;

            return this;
        }

        public Builder setSwipeToRefresh(boolean swipeToRefresh) {
            this.swipeToRefresh = swipeToRefresh;

            return this;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
