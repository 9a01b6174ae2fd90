/*
 * Shows the map layer list in a bottom sheet. onCreate builds the MapLayerAdapter with a Listener
 * that routes locked entries to purchase, upgrade or help screens. onCreateView lays the rows out
 * on a 12-column grid, and onActivityCreated starts observing the map view model's config
 * provider. Each LocationFix received refills the adapter; a null value switches the loading view
 * to an error with a retry. The offline-only flag goes from newInstance through the arguments to
 * updateItems and also decides whether onPause leaves map fullscreen mode.
 */
package app.maplayers;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.community.mypage.views.ProMembershipUpgradeView;
import com.zendelix.showcase.framework.views.LoadingStateView;

import app.action2.ActionRequest;
import app.access.UserAccessGate;
import app.binding.LayoutHolder;
import app.map2.LocationFix;
import app.menu.ActionModel;
import app.menu.Navigator;
import app.shell.ActivityViewModel;
import app.support.BillingViewModel;
import app.support.PurchaseSettings;
import app.support.SubscriptionProduct;
import app.ui.fragments.Logger2;
import app.units.format.FormatterFactory;
import app.viewmodel.MapViewModel;
import app.viewmodel.UserViewModel2;

import bf.MyPageAction;
import app.mypage2.ActionListener;

import dialog.AppBottomSheetFragment;

/**
 * Displays a list of map layers to select from
 */
public class MapLayersFragment extends AppBottomSheetFragment implements Observer<LocationFix>, ActionListener {

    /**
     * Created in onCreate and attached in onCreateView; the grid's span lookup reads its view
     * types.
     */
    public MapLayerAdapter adapter;

    /**
     * Activity-scoped ActivityViewModel, shared with the adapter's rows and used here to start
     * purchases.
     */
    public BillingViewModel mapViewModel;
    /**
     * Activity-scoped view model whose config provider feeds onChanged and whose refresh the retry
     * button calls.
     */
    public MapViewModel layerViewModel;

    /**
     * Latest observed value; while it is null, a pay feature tap opens the membership screen
     * instead of a purchase.
     */
    public LocationFix mapData;

    /**
     * Created in onCreate, cancelled in onDestroy, and also handed to the upgrade banner.
     */
    public OAX oaClient;

    /**
     * Set in onCreateView; onActivityCreated and onChanged use it afterwards.
     */
    public LoadingStateView loadingView;

    public GridLayoutManager layoutManager;

    /**
     * Portrait height is capped at heightPixels / 1.4, landscape height at the shorter screen
     * side. On a 1080 x 2400 display these are 1714 and 1080.
     */
    public static MapLayersFragment newInstance(final Context context, final boolean onlyMapsAvailableForOffline) {
        final Bundle args = new Bundle();

        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        args.putInt("max_height_portrait", Math.round(displayMetrics.heightPixels / 1.4f));
        args.putInt("max_height_landscape", Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels));

        // Read back in onChanged for the adapter and in onPause for fullscreen handling.
        args.putBoolean("show_only_maps_available_for_offline", onlyMapsAvailableForOffline);

        final MapLayersFragment fragment = new MapLayersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_Dialog_MapLayerSelection;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view exists here because onCreateView runs before this callback; it stays busy until
        // the first value arrives.
        loadingView.setState(LoadingStateView.State.BUSY);
        layerViewModel.getMapConfigProvider().observe(getLifecycleOwner(), this);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with cancel in onDestroy.
        oaClient = new OAX(requireContext());
        // Both view models come from the activity's scope, so other fragments of the same activity
        // get the same instances.
        mapViewModel = new ViewModelProvider(requireActivity()).get(ActivityViewModel.class);
        layerViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
        // The adapter exists from onCreate on, before the view it is attached to.
        adapter = new MapLayerAdapter(this, mapViewModel, new MapLayerAdapter.Listener() {
            @Override
            public void onProUpgradeRequested(final int feature) {
                // With pro upgrades active, features 1 and 2 open the purchase screen, with the
                // last argument true only for 2, and any other feature opens the upgrade screen.
                // With upgrades off, the upgrade screen opens only when the gate reports no
                // logged-in user.
                if (PurchaseSettings.isProAccountUpgradesActive(requireContext())) {
                    Analytics2.trackEvent(Analytics2.Event.MAP_LAYER_PRO_FEATURE);
                    // pro features 1 and 2 lead straight to the purchase screen
                    if (feature == 1 || feature == 2) {
                        Navigator.openProPurchase(MapLayersFragment.this, null, feature == 2);
                    } else {
                        Navigator.openProUpgrade(MapLayersFragment.this);
                    }
                } else {
                    UserAccessGate.whenUserPresentOther(MapLayersFragment.this, isLogged -> {
                        if (!isLogged) {
                            Navigator.openProUpgrade(MapLayersFragment.this);
                        }
                        return null;
                    });
                }
            }

            @Override
            public void onDismissRequested(final boolean dismissBottomSheet) {
                // Only true closes the sheet; the adapter passes false after each change.
                if (dismissBottomSheet) {
                    dismiss();
                }
            }

            @Override
            public void onPayFeatureClicked(@Nullable final PayFeature payFeature) {
                // Nothing happens when purchases are off. The adapter calls this only with a
                // non-null pay feature, whose name selects the subscription product.
                if (PurchaseSettings.arePurchasesActive(MapLayersFragment.this.requireContext())) {
                    SubscriptionProduct product = SubscriptionProduct.forName(payFeature.getName());

                    FragmentActivity activity = getActivity();

                    // A purchase starts only with map data that has a location state, a known
                    // product with a store product, and an attached activity; the sheet closes
                    // first. In any other case the membership screen opens.
                    if (mapData != null &&
                            mapData.getLocationState() != null &&
                            product != null && product.getProduct() != null &&
                            activity != null) {
                        dismiss();
                        mapViewModel.startPurchase(
                                activity,
                                product.getDisplayTitle(activity),
                                product.getDescription(activity),
                                product.getProduct().getProductId(),
                                null,
                                false);
                    } else {
                        Navigator.openMembership(MapLayersFragment.this, ActionModel.COMMUNITY);
                    }
                }
            }

            @Override
            public void onHelpRequested(@Nullable final String url) {
                // The item's help key is passed on as the request URL.
                Navigator.openActionRequest(MapLayersFragment.this, new ActionRequest.Config(url));
            }
        });
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final LayoutHolder binding = LayoutHolder.inflate(R.layout.fragment_map_layers, inflater, container);

        Toolbar toolbar = (Toolbar) binding.findView(R.id.toolbar);
        toolbar.setTitle(R.string.map_and_layers);

        RecyclerView recyclerView = (RecyclerView) binding.findView(R.id.map_layers_recycler_view);

        // With 12 columns, headers fill a row, base maps take 4 columns (three per row) and all
        // other entries take 3 (four per row).
        layoutManager = new GridLayoutManager(getActivity(), 12);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == MapListItem.ItemType.HEADER.getId()) {
                    return 12;
                }
                if (adapter.getItemViewType(position) == MapListItem.ItemType.BASE_MAP.getId()) {
                    return 4;
                }
                return 3;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadingView = (LoadingStateView) binding.findView(R.id.loading_state);

        ProMembershipUpgradeView proUpgradeView = (ProMembershipUpgradeView) binding.findView(R.id.pro_upgrade_view);
        proUpgradeView.setActionListener(this);
        // The banner is rebound each time the observed user changes.
        UserViewModel2.getUserFromFragment(this).observe(getLifecycleOwner(), user -> bindProUpgrade(proUpgradeView, user));

        return binding.getView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        oaClient.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Fullscreen is turned off only when the sheet is being removed and was not opened in
        // offline-only mode; a plain pause keeps it on.
        if (isRemoving() && getArguments() != null && !getArguments().getBoolean("show_only_maps_available_for_offline")) {
            getDialogHost().setMapFullscreen(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume turns map fullscreen on again.
        getDialogHost().setMapFullscreen(true);
    }

    public final void bindProUpgrade(final ProMembershipUpgradeView proUpgradeView, final User user) {
        // Sync status is read once from the current LiveData value, so later sync changes alone do
        // not rebind; a null value becomes a default-built status.
        SyncStatus syncStatus = RepositoryManager.instance(requireContext()).getSyncManager().getSyncStatusLiveData().getValue();
        proUpgradeView.bindUser(oaClient, OAGlide.with(this), FormatterFactory.create(requireContext()),
                user, syncStatus == null ? SyncStatus.builder().build() : syncStatus);
    }

    // OBSERVE MAPS

    @Override
    public void onChanged(@Nullable final LocationFix locationFix) {
        // Stored before the null check, so the pay feature handler also sees a failed load as
        // null.
        mapData = locationFix;

        if (mapData != null) {
            loadingView.setState(LoadingStateView.State.IDLE);

            // Without arguments the list is not filled, though the loading view already shows
            // idle.
            if (getArguments() == null) {
                return;
            }

            adapter.updateItems(mapData, getArguments().getBoolean("show_only_maps_available_for_offline"));
        } else {
            loadingView.setState(LoadingStateView.State.ERRONEOUS);
            // The retry listener is set on each failed value.
            loadingView.setOnReloadClickListener(this::onRetryClicked);
        }
    }

    /**
     * Retry only calls refreshMapConfig on the view model; any reload has to come from its location
     * stream.
     */
    private void onRetryClicked(View view) {
        layerViewModel.refreshMapConfig();
    }

    @Override
    public void onAction(@NonNull final MyPageAction action) {
        // Only OPEN_PRO_LANDING is handled; any other action is logged as a warning.
        switch (action) {
            case OPEN_PRO_LANDING:
                Navigator.openProLanding(this);
                break;
            default:
                Logger2.logWarning(MapLayersFragment.class.getName(), "Missing implementation for action " + action);

        }
    }
}
