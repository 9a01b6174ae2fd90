/*
 * Shows a bottom sheet that lists the user's baskets and adds one or more OOI IDs either to a
 * chosen basket or to a new one. The factory methods put the IDs in the arguments. onCreate reads
 * them into a set and gets the view model, onCreateView binds the views and adapter, and
 * onActivityCreated starts loading. Every state the view model emits goes to onChanged, which sets
 * up the create button and fills the adapter once. When a bookmark finishes, onChanged notifies
 * the listener, requests a sync and dismisses. Row clicks and the name dialog both call
 * viewModel.bookmark with the same ID set.
 */
package app.action2;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.RecyclerConfig;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.adapters.DividerDecoration;
import app.binding.LayoutHolder;
import androidx.core.content.ContextCompat;
import app.menu.Navigator;
import app.support.PurchaseSettings;
import app.viewmodel.BasketsViewModel;
import app.viewmodel.UiState;
import dialog.AlertDialogFragment;
import dialog.AppBottomSheetFragment;

/**
 * Acts as its own observer for the basket loading and bookmarking states, and as the button
 * listener for the two alert dialogs it shows.
 */
public class BasketBookmarkDialog extends AppBottomSheetFragment
        implements AlertDialogFragment.ButtonListener,
        Observer<UiState<BasketsViewModel.BasketsState, BasketsViewModel.BasketsPayload>> {

    /**
     * Argument keys written by newInstanceFromIds and read back in onCreate and onCreateView.
     */
    private static final String KEY_MODULE_TITLE_ID = "module_title_id";
    private static final String KEY_OOI_ID_LIST = "ooi_id_list";

    /**
     * Fragment tags passed to showOnce, which let onButtonClick tell the name prompt from the
     * upgrade barrier.
     */
    private static final String TAG_CREATE_LIST_DIALOG = "create_list_dialog";
    private static final String TAG_CREATE_LIST_BARRIER_DIALOG = "create_list_pro_barrier_dialog";

    /**
     * Notified from onChanged once a bookmark finishes; when it stays null, no callback is made.
     */
    @BaseFragment.Delegation
    public BookmarkListener basketListener;

    public BasketsViewModel viewModel;
    /**
     * IDs to bookmark, taken from the arguments in onCreate with duplicates removed and first-seen
     * order kept.
     */
    public Set<String> ooiIds;
    public LoadingStateView loadingView;
    public RecyclerView recyclerView;
    public Button createListButton;
    public BasketAdapter adapter;

    public static BasketBookmarkDialog newInstance(OoiSnippet ooiSnippet) {
        return newInstanceFromIds(ooiSnippet.getId());
    }

    /**
     * An empty list becomes an empty array, which newInstanceFromIds rejects; a null list fails on
     * toArray with a NullPointerException.
     */
    public static BasketBookmarkDialog newInstanceFromList(List<String> ooiIds) {
        return newInstanceFromIds(ooiIds.toArray(new String[0]));
    }

    public static BasketBookmarkDialog newInstanceFromIds(String... ooiIds) {
        // Rejects null or empty input up front, so the dialog never opens with nothing to
        // bookmark.
        if (ooiIds == null || ooiIds.length == 0) {
            throw new IllegalArgumentException("ooiIds must not be null or empty");
        }

        Bundle args = new Bundle();
        // Stores the resource ID of the title rather than the text; onCreateView resolves it with
        // getString.
        args.putInt(KEY_MODULE_TITLE_ID, R.string.copyToList);
        args.putStringArray(KEY_OOI_ID_LIST, ooiIds);
        args.putBoolean("start_expanded", true); // Go directly to expanded state

        BasketBookmarkDialog result = new BasketBookmarkDialog();
        result.setArguments(args);

        return result;
    }

    public final void onCreateListClick(View view) {
        showOnce(AlertDialogFragment.builder()
                .title(getString(R.string.list_create))
                .showInput(true)
                .inputHint(getString(R.string.poi_title))
                .positiveButton(getString(R.string.create))
                .build(), TAG_CREATE_LIST_DIALOG);
    }

    public final void onCreateListProClick(View view) {
        showOnce(AlertDialogFragment.builder()
                .title(getString(R.string.alert_createlist_nopro_head))
                .message(getString(R.string.alert_createlist_nopro_text))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .build(), TAG_CREATE_LIST_BARRIER_DIALOG);
    }

    @Override
    public void onButtonClick(AlertDialogFragment dialog, int type) {
        // Both checks run independently, and only the positive button of each dialog does
        // anything, so a negative click or a dismiss leaves the state unchanged.
        if (TAG_CREATE_LIST_DIALOG.equals(dialog.getTag()) && type == DialogInterface.BUTTON_POSITIVE) {
            String basketName = dialog.getInputText();
            // Sends a null basket ID with the typed name, unlike onBasketClick, which sends an
            // existing basket ID and a null name.
            viewModel.bookmark(null, basketName, ooiIds);
        }
        if (TAG_CREATE_LIST_BARRIER_DIALOG.equals(dialog.getTag()) && type == DialogInterface.BUTTON_POSITIVE) {
            Navigator.open(this, new ActionRequest.Config(Navigator.NavigationTarget.CREATE_LIST));
        }
    }

    public final void onRetryClick(View view) {
        // Reuses this fragment as the observer, so reload results go through the same onChanged
        // handling as the first load.
        viewModel.reloadBaskets().observe(getLifecycleOwner(), this);
    }

    @Override
    public void onChanged(@Nullable UiState<BasketsViewModel.BasketsState, BasketsViewModel.BasketsPayload> uiState) {
        if (null == uiState)
            return;

        // The button setup below runs for every state, before the switch, using whatever user the
        // state carries.
        User user = null;
        if (uiState.getData() != null) {
            user = uiState.getData().getUser();
        }

        // PRO users get the name prompt; other users see the upgrade barrier only when upgrades
        // are active, and otherwise the button is hidden.
        if (user != null && user.getMembership() != null && user.getMembership().isProUser()) {
            createListButton.setActivated(true);
            createListButton.setCompoundDrawablesWithIntrinsicBounds(null, null, requireContext().getDrawable(R.drawable.ic_pro_checked), null);
            createListButton.setOnClickListener(this::onCreateListClick);
         } else if (PurchaseSettings.isProAccountUpgradesActive(requireContext())) {
            createListButton.setActivated(false);
            createListButton.setCompoundDrawablesWithIntrinsicBounds(null, null, requireContext().getDrawable(R.drawable.ic_pro_group_b_24dp), null);
            createListButton.setOnClickListener(this::onCreateListProClick);
        } else {
            createListButton.setVisibility(View.GONE);
        }

        switch (uiState.getState()) {
            case LOADING_BASKETS:
                loadingView.setState(LoadingStateView.State.BUSY);
                break;
            case LOADED_BASKETS:
                loadingView.setState(LoadingStateView.State.IDLE);
                if (uiState.getData() != null) {
                    // Fills the list only the first time; later calls leave the rows as they are,
                    // as updateBasketList explains.
                    updateBasketList(uiState.getData().getUser(), uiState.getData().getBasketSnippets());
                }
                break;
            case BOOKMARKING:
                loadingView.setState(LoadingStateView.State.BUSY);
                if (uiState.getData() != null) {
                    updateBasketList(uiState.getData().getUser(), uiState.getData().getBasketSnippets());
                }
                break;
            case BOOKMARKED:
                loadingView.setState(LoadingStateView.State.IDLE);
                if (uiState.getData() != null) {
                    Basket basket = uiState.getData().getBasket();
                    // The listener is told before the sync request and the dismiss, and only when
                    // both the listener and the basket exist.
                    if (basketListener != null && basket != null) {
                        basketListener.onBasketBookmarked(this, basket, ooiIds);
                    }
                    // Request a sync of the baskets, and also of My Map when the basket is the My Map one.
                    if (basket != null && basket.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId())) {
                        RepositoryManager.instance(getContext()).requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
                    } else {
                        RepositoryManager.instance(getContext()).requestSync(Repository.Type.BASKETS);
                    }
                }
                // Dismisses even when the state carries no data; in that case the listener call
                // and the sync request are skipped.
                dismiss();
                break;
            case ERROR:
                loadingView.setState(LoadingStateView.State.ERRONEOUS);
                // Lets the user retry through onRetryClick, which reloads with the same observer.
                loadingView.setOnReloadClickListener(this::onRetryClick);
        }
    }

    public final void updateBasketList(User user, List<BasketSnippet> loadedBaskets) {
        // Rows are submitted only while the adapter is empty, so later LOADED_BASKETS or
        // BOOKMARKING states neither rebuild the list nor add a second divider decoration.
        if (adapter.getItemCount() == 0) {
            adapter.submitBaskets(user, ooiIds, loadedBaskets);
            // Adds a divider only when there are more rows than the number of BasketId values
            // minus one; DividerDecoration receives that same count.
            if (adapter.getItemCount() > BasketsRepository.BasketId.values().length - 1) {
                recyclerView.addItemDecoration(new DividerDecoration(
                        requireContext(),
                        RecyclerConfig.newBuilder().showDivider(true).inset(32).build(),
                        BasketsRepository.BasketId.values().length - 1));
            }
            applyBottomSheetArguments();
        }
    }

    // ## LIFECYCLE

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the first load; each state it produces arrives in onChanged through this fragment
        // as observer.
        viewModel.loadBaskets().observe(getLifecycleOwner(), this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a missing array is rejected here; the factory methods already refuse empty ones.
        final String[] ooiIdsArgs = getArguments() != null ? getArguments().getStringArray(KEY_OOI_ID_LIST) : null;
        if (ooiIdsArgs == null) {
            throw new IllegalArgumentException("ooi id list must not be null");
        }
        // LinkedHashSet drops duplicates and keeps first-seen order, so ["a","b","a"] becomes {a,
        // b}.
        ooiIds = new LinkedHashSet<>(Arrays.asList(ooiIdsArgs));

        // Scoped to this fragment, so the same view model instance survives configuration changes
        // of this fragment.
        viewModel = new ViewModelProvider(this).get(BasketsViewModel.class);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_bookmark_bottom_sheet_dialog, inflater, container);
        // Without arguments the layout is returned unbound, which leaves loadingView,
        // recyclerView, adapter and createListButton null.
        if (getArguments() == null) {
            return holder.getView();
        }

        // Resolves the title resource ID that newInstanceFromIds put in the arguments.
        final String title = getString(getArguments().getInt(KEY_MODULE_TITLE_ID));
        ((TextView) holder.findView(R.id.title)).setText(title);
        loadingView = (LoadingStateView) holder.findView(R.id.loading_state);
        recyclerView = (RecyclerView) holder.findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new BasketAdapter();
        recyclerView.setAdapter(adapter);

        createListButton = (Button) holder.findView(R.id.button_create_list);
        return holder.getView();
    }

    // ## BASKET ADAPTER

    public class BasketAdapter extends RecyclerView.Adapter<BasketViewHolder> {

        /**
         * Rows in display order, rebuilt by submitBaskets.
         */
        public final List<BasketSnippet> basketSnippets = new ArrayList<>();
        /**
         * IDs of the baskets that already contain the single OOI; onBindViewHolder tints the icons
         * of those rows.
         */
        public final Set<String> bookmarkedIds = new HashSet<>();

        public BasketAdapter() {
        }

        @Override
        public int getItemCount() {
            return basketSnippets.size();
        }

        /**
         * Clears and rebuilds both collections, then refreshes every row; the baskets parameter
         * holds the OOI IDs being bookmarked, not basket IDs.
         */
        public void submitBaskets(User user, Set<String> baskets, List<BasketSnippet> loadedBaskets) {
            bookmarkedIds.clear();

            // The My Map basket is only listed for PRO users.
            final boolean customerProBasketAllowed = user != null && user.getMembership() != null
                    && user.getMembership().isProUser();

            // Containing baskets are only marked when a single ooi is bookmarked.
            if (baskets.size() == 1) {
                // Asks the basket repository which baskets already hold that one OOI; with several
                // OOIs, bookmarkedIds stays empty and no row is tinted.
                bookmarkedIds.addAll(RepositoryManager.instance(requireContext()).getBaskets().getContainingBaskets(baskets.iterator().next()));
            }

            basketSnippets.clear();
            if (loadedBaskets != null) {
                // Baskets with a known "BasketId" come first, in their loaded order.
                final Set<String> sortedBasketIds = new HashSet<>();
                for (BasketsRepository.BasketId basketId : BasketsRepository.BasketId.values()) {
                    sortedBasketIds.add(basketId.getLocalId());
                }
                // keep unknown baskets separate, to add them at the end
                final List<BasketSnippet> unknownBasketSnippets = new ArrayList<>();

                // For example, a loaded list [custom, DONE, MY_MAP, DEFAULT] for a non-PRO user
                // yields [DONE, DEFAULT, custom].
                for (BasketSnippet basketSnippet : loadedBaskets) {
                    if (sortedBasketIds.contains(basketSnippet.getId())) {
                        if (basketSnippet.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId()) && !customerProBasketAllowed) {
                            continue;
                        }
                        basketSnippets.add(basketSnippet);
                    } else {
                        unknownBasketSnippets.add(basketSnippet);
                    }
                }
                basketSnippets.addAll(unknownBasketSnippets);
            }

            // Refreshes the whole list, since any row may have changed.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public BasketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BasketViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.list_item_bookmark_bottom_sheet_dialog, parent, false
                    ));
        }

        public final void onBasketClick(BasketSnippet basketSnippet, View view) {
            // Bookmarks into the tapped existing basket; the outcome comes back through onChanged.
            viewModel.bookmark(basketSnippet.getId(), null, ooiIds);
        }

        @Override
        public void onBindViewHolder(@NonNull BasketViewHolder holder, int position) {
            final BasketSnippet basket = basketSnippets.get(position);
            holder.getTitleView().setText(basket.getTitle());
            // Each of the four known basket IDs gets its own icon; any other basket gets the
            // generic list icon.
            if (basket.getId().equals(BasketsRepository.BasketId.DEFAULT.getLocalId())) {
                holder.getIconView().setImageResource(R.drawable.ic_bookmark_24dp);
            } else if (basket.getId().equals(BasketsRepository.BasketId.DONE.getLocalId())) {
                holder.getIconView().setImageResource(R.drawable.ic_checkmark_24dp);
            } else if (basket.getId().equals(BasketsRepository.BasketId.PLANNED.getLocalId())) {
                holder.getIconView().setImageResource(R.drawable.ic_eye_24dp);
            } else if (basket.getId().equals(BasketsRepository.BasketId.MY_MAP.getLocalId())) {
                holder.getIconView().setImageResource(R.drawable.ic_my_map_24dp);
            } else {
                holder.getIconView().setImageResource(R.drawable.ic_list_24dp);
            }

            if (bookmarkedIds.contains(basket.getId())) {
                final int baseColor = ContextCompat.getColor(requireContext(), R.color.customer_colors__group_b);
                // Keeps the RGB of the group color but sets alpha to 200 out of 255, so the tint
                // is slightly translucent.
                final int overlayColor = Color.argb(200, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
                holder.getIconView().setColorFilter(overlayColor);
            } else {
                // Clears the filter, because a recycled holder would otherwise keep the tint from
                // a previous basket.
                holder.getIconView().setColorFilter(null);
            }
            // Captures this row's basket, so the click handler targets the right basket even after
            // the holder is rebound.
            holder.itemView.setOnClickListener(view -> onBasketClick(basket, view));
        }
    }

    /**
     * Looks up the title and icon views once per inflated row, so binding needs no repeated
     * findViewById.
     */
    public static class BasketViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView iconView;

        public BasketViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text);
            iconView = view.findViewById(R.id.image);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public ImageView getIconView() {
            return iconView;
        }
    }

    /**
     * Callback for hosts that need to know which basket received the OOI IDs.
     */
    public interface BookmarkListener {
        void onBasketBookmarked(BasketBookmarkDialog source, BasketSnippet basket, Set<String> ooiIds);
    }
}
