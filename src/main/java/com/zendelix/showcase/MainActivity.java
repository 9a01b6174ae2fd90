/*
 * Hosts the app's main screen: a map fragment underneath, a container of menu-driven pages above
 * it, a drawer with header controls, and a bottom bar that is swapped for a side rail in
 * landscape. Menu taps, deep links and feature requests all go through the menu fragment
 * controller. syncSelectedItem then mirrors the choice onto the bar with its listener detached, so
 * the selection does not fire again. update() recomputes bar visibility, page padding and status
 * bar look whenever the page or map fullscreen changes. Map callbacks are fanned out to registered
 * listeners, and startup passes through splash, registration and a chain that shows one dialog at
 * a time.
 */
package com.zendelix.showcase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.api.sync.workmanager.queue.Queue;
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager;
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.incentives.ProfileBanner;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences;
import com.zendelix.showcase.trackrecorder.TrackTemplates;

import androidx.appcompat.view.ActionMode;
import app.access.UserAccessGate;
import app.action2.ActionRequest;
import app.auth.ForceLoginDialogFragment;
import app.auth.ForceRegistrationPrefs;
import app.auth.SessionInitializer;
import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;
import app.extensions.FragmentExtensionsKt;
import app.extensions.UserExtensionsKt;
import app.fragments.ChristmasPresentDialog;
import app.fragments.GdprConsentFragment;
import app.fragments.MapListDestination;
import app.fragments.MapSearchFragment;
import app.fragments.TrackRecorderFragment2;
import app.live.UserProfileLoader;
import app.map2.MapConfig;
import app.evlanor.MapLocationStatus;
import app.evlanor.SpeedDialOptions;
import app.menu.ActionModel;
import app.menu.MenuBuilder;
import app.menu.MenuFragmentController;
import app.menu.Navigator;
import app.menu.PaddingChange;
import app.menu.RemoteMenuFragment;
import app.navigation.NavigationSupport;
import app.review.ReviewDialogHelper;
import app.routing.split.IdFormatter;
import app.settings.DialogSettings;
import app.settings.NewInstall;
import app.settings.PaywallAppStart;
import app.settings.ProButtonAnimation;
import app.settings.SplashScreenSettings;
import app.settings.SubscriptionReminder;
import app.settings.Upgrade;
import app.settings.VersionInfo;
import app.settings.VersionState;
import app.shell.AppLogger;
import app.shell.BillingViewModelImpl;
import app.shell.DeepLinkHandler;
import app.shell.ShellTracker;
import app.support.BillingViewModel;
import app.support.PurchaseSettings;
import app.support.SubscriptionProduct;
import app.ui.fragments.ColorUtils;
import app.viewmodel.ConsentViewModel;
import app.viewmodel.ProfileBannerViewModel;
import app.viewmodel.UserViewModel2;
import app.viewmodel.VersionEventViewModel;
import com.google.android.material.badge.BadgeDrawable;
import ui.BaseActivity2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dialog.AlertDialogFragment;
import dialog.BaseDialogFragment;
import dialog.DialogReceiver;
import location.TrackRecorderStates;
import app.permissions.PermissionUtils;
import fragment.ProWelcomeFragment;
import app.resources2.IconResolver;
import splash.SplashScreenDialog;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Unit;

/**
 * Implements the host interfaces of the map and page framework, so pages reach navigation,
 * fullscreen, dialogs and the map only through this activity.
 */
public class MainActivity
    extends BaseActivity2
    implements MapContainerFragment.InsetsProvider,
    MapContainerFragment.MapController,
    NavigationView.OnNavigationItemSelectedListener,
    BaseFragment.HostDelegate,
    MapFragment.MapFragmentListener,
    MapFragment.PanelListener,
    MapFragment.FullscreenListener,
    NavigationBarView.OnItemSelectedListener,
    RemoteMenuFragment.OnMenuClickListener
{
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Holds whichever bar is in use: the BottomNavigationView in portrait or the
     * NavigationRailView in landscape, as chosen in setupNavigation. Every later selection, badge
     * and animation call goes to this one field.
     */
    public NavigationBarView bottomNavigationView;
    public MenuLayout activitiesMenuLayout;
    /**
     * Header copy of the bar menu, hidden unless the mirror resource flag is set; syncSelectedItem
     * keeps its checked item in step with the bar.
     */
    public MenuLayout mirrorMenuLayout;
    public ConstraintLayout proMembershipLayout;
    public LinearLayout headerLayout;
    public View statusBarPlaceholder;
    public ImageView headerImageView;
    public StandardButton loginButton;
    public TextView organizationLabel;
    public TextView subscriptionTierLabel;

    /**
     * Supplies the profile banners that drive the community badge in updateCommunityBadge.
     */
    public ProfileBannerViewModel bannerModel;
    /**
     * Created only when in-app purchases are enabled and null otherwise, so onResume and
     * checkInAppPurchaseState check it before use.
     */
    public BillingViewModel purchaseManager;
    /**
     * Receives the version state computed in trackAppOpen on each fresh launch.
     */
    public VersionEventViewModel appVersionModel;

    /**
     * Owns the pages in main_fragment_container and the mapping between menu items and feature
     * types; most navigation methods here delegate to it.
     */
    public MenuFragmentController menuNavigator;
    public ProButtonAnimation proStatusHandler;

    /**
     * Kept so the bar's listener can be detached and re-attached around programmatic selection
     * without being lost.
     */
    public NavigationBarView.OnItemSelectedListener navigationItemListener;

    public MapFragment mapFragment;
    /**
     * The action mode opened through createMenu; dismissActionMode finishes it before each
     * navigation step and clears the field.
     */
    public ActionMode actionMode;

    /**
     * Map callbacks are forwarded to these in insertion order; addMapListener keeps each listener
     * at most once.
     */
    public final List<MapFragment.MapFragmentListener> mapListeners = new ArrayList<>();
    public @Nullable DeepLinkHandler intentHandler;

    /**
     * Menu type that was selected before the latest syncSelectedItem call; saved with instance
     * state and restored in onCreate.
     */
    public ActionModel previousMenuType;

    /**
     * Set only when onCreate shows the splash, so it stays null after recreation even if a
     * restored splash is on screen.
     */
    public SplashScreenDialog splashDialog;

    /**
     * Current slide distance of the bar in pixels: 0 while shown, the bar height or rail width
     * while hidden. It is saved across recreation so setupNavigation can place the bar where it
     * was.
     */
    public int navigationBarOffset;

    /**
     * Set when the profile sync finishes while a splash is shown but no splash reference is held;
     * written to and read from instance state.
     */
    public boolean forceRegistrationAfterSplash;

    /**
     * Refreshes the track recorder menu item on any track recorder preference change, but only
     * while navigation is enabled; registered in onStart and removed in onStop.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> {
        if (NavigationSupport.isNavigationEnabled(getApplicationContext())) {
            updateTrackRecorderMenuItem();
        }
    };

    /**
     * Reacts to the splash dialog being dismissed by refreshing location access on the map and
     * then starting the startup dialog chain. With the DMS flag on it does nothing at all.
     */
    public final DialogReceiver dialogEventListener = new DialogReceiver()
    {

        @Override
        public void onDialogDismissed()
        {
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }

            // Don't start rest of the flow while the registration dialog is showing
            if (getParentDelegate() != null && getParentDelegate().hasDialog("tag_registration_screen_dialog")) {
                return;
            }

            // Location access is refreshed through the map interaction before any startup dialog
            // is shown.
            mapFragment.runWithMapBox(MapBoxFragment.MapInteraction::refreshLocationAccess);

            // Splash / intro
            showStartupDialogs();
        }
    };

    /**
     * Resumes the startup chain when the dialog tagged tag_registration_screen_dialog closes; that
     * is the same tag that makes dialogEventListener stop early.
     */
    public final DialogReceiver registrationEventListener = new DialogReceiver()
    {
        @Override
        public void onDialogDismissed()
        {
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }

            showStartupDialogs();
        }
    };

    /**
     * Builds the screen in a fixed order: theme, window colors, layout, view models, drawer
     * header, bar or rail, menu controller with all menus, then state restore or first selection.
     * Observers, deep-link handling and first-launch work follow, and the remote menu fragment is
     * added after the header's first layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // setTheme has to run before the layout is inflated, otherwise the views are built with
        // the default theme.
        applyAppTheme();

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        ViewLayoutUtils.setStatusBarColor(window, getApplicationContext());
        ViewLayoutUtils.setWindowBarColors(window, getApplicationContext());

        setContentView(R.layout.activity_main);

        // Dashboard / pro status
        proStatusHandler = new ProButtonAnimation(this);
        // Read only from saved state; a fresh launch starts with false.
        forceRegistrationAfterSplash =
            savedInstanceState != null && savedInstanceState.getBoolean("state_show_force_registration_after_splash_screen", false);

        // Activity view models
        appVersionModel = new ViewModelProvider(this).get(VersionEventViewModel.class);
        bannerModel = new ViewModelProvider(this).get(ProfileBannerViewModel.class);

        // Restored so setupNavigation can put the bar back at its saved slide; 0 means fully
        // shown.
        navigationBarOffset = (savedInstanceState != null ?
            savedInstanceState.getInt("state_translation_navigation_bar_view") :
            0);

        // Fragment references
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        navigationView = findViewById(R.id.nav_view);
        // IconResolver returns 0 when no resource of that name and type exists; in that case the
        // drawer gets no main menu and keeps only the static footer added later.
        int navigationMenu = IconResolver.getResourceId(this, "appbuilder__menu__main", "menu");
        if (navigationMenu != 0) {
            navigationView.inflateMenu(navigationMenu);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        headerLayout = (LinearLayout) navigationView.getHeaderView(0);
        statusBarPlaceholder = headerLayout.findViewById(R.id.status_bar_placeholder);

        // header menu
        mirrorMenuLayout = headerLayout.findViewById(R.id.header_layout_navigation_bar_view_mirror_menu);
        mirrorMenuLayout.setOnNavigationItemSelectedListener(this);
        // Hidden by a resource flag only; the mirror still has this activity as its listener even
        // when hidden.
        if (!getResources().getBoolean(R.bool.menu__mirror_bottom_bar_to_main_menu) && mirrorMenuLayout != null) {
            mirrorMenuLayout.setVisibility(View.GONE);
        }

        activitiesMenuLayout = headerLayout.findViewById(R.id.header_layout_activities_menu);

        // The same 0 check applies: without an activities menu resource the header menu stays
        // empty and is not populated below.
        int activitiesMenuId = IconResolver.getResourceId(this, "appbuilder__menu__activities", "menu");
        if (activitiesMenuId != 0) {
            activitiesMenuLayout.inflateMenu(activitiesMenuId);
        }
        activitiesMenuLayout.setOnNavigationItemSelectedListener(this);

        // login button
        loginButton = headerLayout.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this::onLoginClick);

        organizationLabel = headerLayout.findViewById(R.id.label_organization);
        organizationLabel.setVisibility(View.GONE);

        subscriptionTierLabel = headerLayout.findViewById(R.id.label_subscription_tier);
        subscriptionTierLabel.setVisibility(View.GONE);

        // header ui
        headerImageView = headerLayout.findViewById(R.id.image_view_visual);
        // The header image appears only when a drawable named menu__header exists; otherwise GONE
        // removes its space.
        int headerDrawableId = IconResolver.getResourceId(this, "menu__header", "drawable");
        if (headerDrawableId != 0) {
            headerImageView.setImageResource(headerDrawableId);
            headerImageView.setVisibility(View.VISIBLE);
        } else {
            headerImageView.setVisibility(View.GONE);
        }

        // The DMS flag overrides that choice: the header image is hidden and the hamburger footer
        // is given its own drawable.
        if (getResources().getBoolean(R.bool.dms__enabled)) {
            this.headerImageView.setVisibility(View.GONE);

            ImageView footer = findViewById(R.id.hamburger_footer);
            footer.setImageResource(R.drawable.zendelix_dms_hamburger);
        }

        // start search edit text
        EditText editTextStartSearch = headerLayout.findViewById(R.id.edit_text_start_search);
        editTextStartSearch.setOnClickListener(this::openSearch);
        // Focus arriving by keyboard or accessibility opens search in the same way as a tap does.
        editTextStartSearch.setOnFocusChangeListener((v, hasFocus) -> performClickOnFocus(editTextStartSearch, v, hasFocus));

        // Pro button
        proMembershipLayout = headerLayout.findViewById(R.id.btn_layout_start_pro_membership);
        Button proButton = headerLayout.findViewById(R.id.btn_start_pro_membership);
        proButton.setOnClickListener(this::onProButtonClick);
        // Shows a hand pointer over the pro button for mouse users; returning true consumes the
        // hover event.
        proButton.setOnHoverListener((v, event) -> {
            v.setPointerIcon(PointerIcon.getSystemIcon(v.getContext(), PointerIcon.TYPE_HAND));
            return true;
        });

        navigationView.setNavigationItemSelectedListener(this);

        // Navigation
        setupNavigation(findViewById(R.id.bottom_navigation_view), findViewById(R.id.navigation_rail_view));

        // Menu fragment controller
        menuNavigator = new MenuFragmentController(this, getSupportFragmentManager(), R.id.main_fragment_container);
        menuNavigator.setMapDelegate(this);
        // bottomNavigationView is already assigned here, because setupNavigation ran just before.
        menuNavigator.populateMenu(R.menu.appbuilder__menu__bottom_bar, bottomNavigationView.getMenu());

        // Main menu
        if (navigationMenu != 0) {
            menuNavigator.populateMenu(navigationMenu, navigationView.getMenu());
        }

        // Always show this menu
        Menu mainStaticFooterMenu = new MenuBuilder(this)
            .inflateMenu(R.menu.menu_main_static_footer)
            .getMenu();
        // The footer menu is inflated twice: the controller populates a detached copy built with
        // MenuBuilder, while the drawer shows its own inflated copy.
        menuNavigator.populateMenu(R.menu.menu_main_static_footer, mainStaticFooterMenu);
        navigationView.inflateMenu(R.menu.menu_main_static_footer);

        // When the footer has an emergency call item, the drawer's shared icon tint is removed so
        // this item can take the oa_red_delete tint; the other drawer icons then show their own
        // colors.
        MenuItem emergencyCallItem = navigationView.getMenu().findItem(R.id.menu_main_static_footer_emergency_call);
        if (emergencyCallItem != null) {
            navigationView.setItemIconTintList(null);
            ViewLayoutUtils.tintMenuItem(this, emergencyCallItem, R.color.oa_red_delete);
        }

        // Header menu
        if (activitiesMenuId != 0) {
            menuNavigator.populateMenu(activitiesMenuId, activitiesMenuLayout.getMenu());
        }

        // Observe menu changes
        menuNavigator.setMenuListener(this::invalidateMatchingMenu);

        // Restore state
        if (savedInstanceState != null) {
            // Each key read here matches the one written in onSaveInstanceState.
            Parcelable adapterState = savedInstanceState.getParcelable("state_fragment_adapter");
            menuNavigator.restoreState(adapterState, getClassLoader());

            // Set previously selected item (if any).
            int selectedItem = savedInstanceState.getInt("state_selected_navigation_bar_view_item", -1);
            // -1 is what getCheckedItemId saves when no bar item was checked; in that case the bar
            // is left as it is.
            if (selectedItem != -1) {
                MenuItem menuItem = bottomNavigationView.getMenu().findItem(selectedItem);
                syncSelectedItem(menuItem);
            }
            previousMenuType = (ActionModel) savedInstanceState.getSerializable("state_previous_selected_navigation_bar_view_item");
        } else {
            // On a fresh start the first bar item's page is opened, and the bar and mirror menu
            // are set to it. The bar must therefore have at least one item.
            menuNavigator.selectMenuItem(bottomNavigationView.getMenu().getItem(0));

            syncSelectedItem(bottomNavigationView.getMenu().getItem(0));
        }

        // User changes drive the header buttons, labels and search permissions through
        // updateUserUi; banner changes drive the community badge.
        new ViewModelProvider(this).get(UserViewModel2.class)
            .getUser()
            .observe(this, this::updateUserUi);

        bannerModel
            .getBanners()
            .observe(this, this::updateCommunityBadge);

        // In-app purchases
        if (getResources().getBoolean(R.bool.in_app_purchases__enabled)) {
            // Billing is wired up only when in-app purchases are enabled: purchase state controls
            // the progress dialog, and a purchased product opens the welcome dialog.
            purchaseManager = new ViewModelProvider(this).get(BillingViewModelImpl.class);
            purchaseManager
                .getPurchaseState()
                .observe(this, this::onPurchaseStateChanged);
            purchaseManager
                .getPurchasedProduct()
                .observe(this, this::onPurchaseSuccess);
        }

        intentHandler = new DeepLinkHandler(this, this);
        // A launch from recents counts as handled without looking at the intent. Otherwise a deep
        // link is tried, then a click action, and each step runs only if the one before returned
        // false.
        boolean splashSkipped = DeepLinkHandler.hasFlag(getIntent(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        boolean splashSkipped2 = splashSkipped || intentHandler.handleIntent(this, getIntent(), mapFragment);
        boolean splashSkipped3 = splashSkipped2 || intentHandler.handleClickAction(this, getIntent(), mapFragment);

        // Analytics keeps a resumed session (a history launch or a handled intent) apart from a
        // plain start.
        if (splashSkipped3) {
            AnalyticsEvents.trackActivityResumed(this);
        } else {
            AnalyticsEvents.trackActivityCreated(this);
        }

        // First-launch work runs only when there is no saved state, so a rotation or a restore
        // does not repeat permission requests, prefetching, app-open tracking or the splash.
        if (savedInstanceState == null) {
            PermissionUtils.requestNotificationPermission(this);

            OAApplication.prefetchAppData(this);
            PurchaseSettings.refreshSettings(this);

            trackAppOpen();

            TrackRecorderPreferences trackRecorderPreferences = new TrackRecorderPreferences(this);
            // The cleanup is given the running track id and runs asynchronously; the null listener
            // means its result is not observed.
            RepositoryManager.instance(this).utils()
                .cleanupPendingSyncData(trackRecorderPreferences.getRunningTrackId())
                .async((ResultListener<Unit>) null);

            // A recording that is not stopped takes priority over the splash. Its menu page is
            // opened, or the recorder fragment is pushed onto the back stack when no menu item
            // handles TRACK_RECORDER.
            if (trackRecorderPreferences.getRecordingState() != TrackRecorderStates.RecordingState.STOPPED) {
                if (!handleFeatureNow(ActionModel.TRACK_RECORDER)) {
                    openFragmentWithTransitions(
                        TrackRecorderFragment2.newInstance(this),
                        null
                    );
                }
            } else if (!splashSkipped3 && getResources().getBoolean(R.bool.splash__enabled) && getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") == null) {
                // Shown only when no intent was handled, the splash is enabled and no fragment
                // with its tag exists yet. The reference is kept so onUserProfileSynced can mark
                // the splash directly.
                splashDialog = SplashScreenDialog.newInstance();
                splashDialog.show(getSupportFragmentManager(), "tag_splash_screen_dialog");

                if (forceRegistrationAfterSplash) {
                    splashDialog.markForceRegistration();
                }
            }
        }

        // Runs on every creation, so the recorder icon and title match the stored recording state
        // after recreation too.
        updateTrackRecorderMenuItem();

        // Setup remote menu fragment
        headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            // Fires after the header's layout pass and unregisters itself, so its body runs once
            // per activity instance.
            @Override
            public void onGlobalLayout()
            {
                // Changing the height field alone does not request a layout; the new height takes
                // effect on the header's next layout.
                statusBarPlaceholder.getLayoutParams().height = DimensionUtils.dpToPixelSize(MainActivity.this, 20);

                // Removal comes before the early return below, so the listener is unregistered on
                // either path.
                headerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // When canExecuteTransaction is false the remote menu fragment is not added, and
                // because the listener is already gone, this is not retried.
                if (!FragmentExtensionsKt.canExecuteTransaction(MainActivity.this)) {
                    return;
                }

                // commitNow adds the fragment synchronously, so it is attached by the time this
                // callback returns.
                getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.remote_menu_fragment_container, RemoteMenuFragment.createForContext(MainActivity.this))
                    .commitNow();
            }
        });
    }

    /**
     * Uses the same handler chain as onCreate but without the history check; setIntent is not
     * called, so getIntent keeps returning the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        boolean intentHandled = intentHandler.handleIntent(this, intent, mapFragment);
        boolean handled = intentHandled || intentHandler.handleClickAction(this, intent, mapFragment);

        if (handled) {
            AnalyticsEvents.trackActivityResumed(this);
        } else {
            AnalyticsEvents.trackActivityCreated(this);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Skipped during configuration changes, so a rotation does not start a content reach sync.
        if (!isChangingConfigurations()) {
            // Sync content reach report queue
            QueueManager.Companion.getInstance(this).sync(Queue.Type.CONTENT_REACH_REPORT);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the billing state on every resume when billing is set up.
        if (purchaseManager != null) {
            purchaseManager.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("state_translation_navigation_bar_view", navigationBarOffset);
        outState.putParcelable("state_fragment_adapter", menuNavigator.saveState());
        // -1 is saved when no bar item is checked.
        outState.putInt("state_selected_navigation_bar_view_item", getCheckedItemId());
        outState.putSerializable("state_previous_selected_navigation_bar_view_item", previousMenuType);
        outState.putBoolean("state_show_force_registration_after_splash_screen", forceRegistrationAfterSplash);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The receivers live only between onStart and onStop, so a dialog dismissed while the
        // activity is stopped does not start the flow.
        LocalBroadcastManager.getInstance(getApplicationContext())
            .registerReceiver(dialogEventListener, DialogReceiver.createFilter(SplashScreenDialog.class));
        LocalBroadcastManager.getInstance(getApplicationContext())
            .registerReceiver(registrationEventListener, DialogReceiver.createTaggedFilter(ForceLoginDialogFragment.class, "tag_registration_screen_dialog"));

        // Registered through the application context; onStop removes it again.
        TrackRecorderPreferences.registerPreferenceListener(getApplicationContext(), preferenceListener);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dialogEventListener);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(registrationEventListener);

        TrackRecorderPreferences.unregisterPreferenceListener(getApplicationContext(), preferenceListener);
    }

    /**
     * Adds a '{@link MapFragment.MapFragmentListener}' to receive map events.
     *
     * @param listener The listener.
     */
    @Override
    public void addMapListener(@NonNull MapFragment.MapFragmentListener listener)
    {
        // The contains check keeps one entry per listener, so a listener added twice still gets
        // each event once; the check walks the whole list.
        if (!this.mapListeners.contains(listener)) {
            mapListeners.add(listener);
        }
    }

    /**
     * Removes a previously added '{@link MapFragment.MapFragmentListener}'.
     *
     * @param listener The map listener.
     */
    @Override
    public void removeMapListener(@NonNull MapFragment.MapFragmentListener listener)
    {
        // Removing a listener that was never added does nothing.
        this.mapListeners.remove(listener);
    }

    public final void openSearch(View view)
    {
        // Hide the overlay
        drawerLayout.closeDrawer(GravityCompat.START, true);

        // The search page opens only once runWithMapBox provides the map interaction.
        mapFragment.runWithMapBox(this::openSearchResults);
    }

    public final void openSearchResults(MapBoxFragment.MapInteraction mapInteraction)
    {
        // Search starts with an empty filter query and offers only the list view.
        MapSearchFragment searchFragment = Navigator.createSearchFragment(
            mapInteraction,
            FilterQueryX.builder().build(),
            new MapListDestination.ViewType[]{MapListDestination.ViewType.LIST}
        );

        Bundle arguments;
        // Existing arguments from createSearchFragment are kept; the full-text flag is added to
        // them instead of replacing the bundle.
        if (searchFragment.getArguments() != null) {
            arguments = searchFragment.getArguments();
        } else {
            arguments = new Bundle();
        }
        arguments.putBoolean("full_text_search_mode", true);
        searchFragment.setArguments(arguments);

        // Pushed onto the main back stack under its class name, because no tag is passed.
        openFragmentWithTransitions(searchFragment, null);
    }

    /**
     * Static so it can serve as a focus-change lambda; losing focus does nothing.
     */
    public static void performClickOnFocus(EditText editText, View view, boolean hasFocus)
    {
        if (hasFocus) {
            editText.performClick();
        }
    }

    @Override
    public void setMapFullscreen(boolean value)
    {
        // toggleFullscreen flips the state, so it is called only when the current state differs
        // from the wanted one. Calling this twice with true therefore leaves the map fullscreen,
        // and a null map fragment is ignored.
        if (mapFragment != null && (mapFragment.isFullscreen() != value)) {
            mapFragment.toggleFullscreen();
        }
    }

    @Override
    public void enterFullscreen()
    {
        setMapFullscreen(true);
    }

    @Override
    public void exitFullscreen()
    {
        setMapFullscreen(false);
    }

    @Override
    public void openNavigationDrawer()
    {
        drawerLayout.openDrawer(GravityCompat.START, true);
    }

    @Override
    public MapContainerFragment getParentDelegate()
    {
        // Null until menuNavigator is created in onCreate, and also whenever the controller has no
        // current page, which onBackPressed treats as being at the root.
        return menuNavigator != null ? menuNavigator.getCurrentFragment() : null;
    }

    @Override
    public void popToRoot()
    {
        // The action mode is finished even when nothing is popped.
        dismissActionMode();

        // The back stack is cleared only when a transaction is allowed; the root screen stays.
        if (FragmentExtensionsKt.canExecuteTransaction(this) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Applies the theme declared for the application in the manifest.
    public final void applyAppTheme()
    {
        try {
            // Reads the theme from this app's own manifest entry; only the theme is used from the
            // application info.
            ApplicationInfo appInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            setTheme(appInfo.theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The lookup targets the app's own package; a NameNotFoundException is rethrown
            // unchecked, which aborts onCreate.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void requestMapResult(ResultListener<MapBoxFragment.MapInteraction> listener)
    {
        // Passes the listener straight to runWithMapBox, so callers get the map interaction on the
        // same terms as uses inside this class.
        mapFragment.runWithMapBox(listener);
    }

    @Override
    public void onCollapse()
    {
        // Panel collapse and expand go only to the current page; at the root nothing happens.
        MapContainerFragment fragment = menuNavigator.getCurrentFragment();
        if (fragment != null) {
            fragment.onCollapse();
        }
    }

    @Override
    public void onExpand()
    {
        MapContainerFragment fragment = menuNavigator.getCurrentFragment();
        if (fragment != null) {
            fragment.onExpand();
        }
    }

    @Override
    public boolean handleFeatureNow(ActionModel featureType)
    {
        // The Now variants select at once through selectType and sync the bar; the other variants
        // leave both steps to selectItemForType.
        return handleFeatureWithIntentNow(featureType, null);
    }

    @Override
    public boolean handleFeatureWithIntent(ActionModel featureType, Intent intent)
    {
        return menuNavigator.selectItemForType(featureType, intent);
    }

    @Override
    public boolean handleFeatureWithIntentNow(ActionModel featureType, Intent intent)
    {
        // selectType returns null when the controller has no item for the type. Nothing changes
        // then, and the false result lets callers fall back, as onCreate does by pushing the
        // recorder fragment.
        MenuItem menuItem = menuNavigator.selectType(featureType, intent);
        if (menuItem != null) {
            dismissActionMode();
            setMapFullscreen(false);

            MenuItem item = bottomNavigationView.getMenu().findItem(menuItem.getItemId());
            // The bar is touched only when the item is on it and unchecked; an item found only in
            // the drawer changes the page but not the bar.
            if (item != null && !item.isChecked()) {
                // Workaround: Disable listener temporarily to allow setting the selected item ID again.
                bottomNavigationView.setOnItemSelectedListener(null);
                bottomNavigationView.setSelectedItemId(item.getItemId());
                bottomNavigationView.setOnItemSelectedListener(navigationItemListener);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean handleFeature(ActionModel featureType)
    {
        return handleFeatureWithIntent(featureType, null);
    }

    @Override
    public boolean canHandleFeature(ActionModel featureType)
    {
        // A feature counts as available when the controller has a menu item for its type.
        return menuNavigator.getMenuItem(featureType) != null;
    }

    @Override
    public void dismissDialogs()
    {
        // Reaches dialogs on the activity's own fragment manager only, not dialogs inside child
        // managers. dismissAllowingStateLoss lets this run after state has been saved.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void showDialogFragment(BaseDialogFragment dialog, String tag)
    {
        // Dialogs are shown through the current page; with no page the dialog is dropped without
        // an error.
        BaseFragment baseFragment = getParentDelegate();
        if (baseFragment != null) {
            baseFragment.showDialog(dialog, tag);
        }
    }

    @Override
    public void popBackStackTo(String name)
    {
        // With nothing to pop, or no transaction allowed, it returns before touching action mode
        // or fullscreen.
        if (!FragmentExtensionsKt.canExecuteTransaction(this) || getSupportFragmentManager().getBackStackEntryCount() < 1) {
            return;
        }
        dismissActionMode();
        setMapFullscreen(false);

        if (name != null) {
            // Flags 0 pops down to the named entry and keeps it; a null name pops only the top
            // entry.
            getSupportFragmentManager().popBackStack(name, 0);
        } else {
            getSupportFragmentManager().popBackStack();
        }

        // popBackStack is queued, not run at once, so the page refreshed here is whatever the
        // controller reports right after the call.
        MapContainerFragment currentFragment = getParentDelegate();
        if (currentFragment != null) {
            currentFragment.refreshToolbarState();
        }
    }

    @Override
    public boolean canNavigateBack()
    {
        BaseFragment fragment = getParentDelegate();
        // True only while the current page shows a dialog; update() uses this to keep the status
        // bar from turning transparent over a fullscreen map.
        return fragment != null && fragment.hasShowingDialog();
    }

    // region Activity Actions

    @Override
    public void onBackPressed()
    {
        // Decides in this order: close the drawer; leave when there is no page; let the page
        // consume the press; return to the first bar item; and on the first item, exit directly or
        // through the route planner's exit dialog.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Close the overlay on home button press.
            drawerLayout.closeDrawer(GravityCompat.START, true);
        } else {
            BaseFragment fragment = menuNavigator.getCurrentFragment();
            if (fragment == null) {
                // We were already on root.
                // Leave this activity and return back to the home screen.
                super.onBackPressed();
            } else if (fragment.consumeBackPress()) {
                // Fragment decided what to do with the back button
            } else {
                // Item 0 of the bar acts as home. Menu.getItem throws for an index that is out of
                // range, so an empty bar would fail here.
                MenuItem todayMenuItem = bottomNavigationView.getMenu().getItem(0);

                // No backstack, but we are not on the first menu item.
                if (menuNavigator.getBackStackCount() == 0 && todayMenuItem != null && bottomNavigationView.getSelectedItemId() != todayMenuItem.getItemId()) {
                    // Setting the id goes through the bar's listener, so the first page opens as
                    // if it were tapped.
                    bottomNavigationView.setSelectedItemId(todayMenuItem.getItemId());
                } else if (menuNavigator.getBackStackCount() == 0 && todayMenuItem != null && bottomNavigationView.getSelectedItemId() == todayMenuItem.getItemId()) {
                    // At this point the first item is selected, so the comparison below asks
                    // whether the home item is itself the route planner; if so, back leaves at
                    // once.
                    MenuItem routePlannerItem = menuNavigator.getMenuItem(ActionModel.ROUTE_PLANNER);

                    if (routePlannerItem != null && bottomNavigationView.getSelectedItemId() == routePlannerItem.getItemId()) {
                        super.onBackPressed();
                    } else {
                        // Show confirmation dialog before exiting the app
                        IdFormatter idFormatter = new ViewModelProvider(this).get(IdFormatter.class);
                        // Exit confirmation applies only below Android 12 and when IdFormatter
                        // enables it; on newer versions back always leaves here.
                        if (!idFormatter.isExitConfirmationEnabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            super.onBackPressed();
                        } else {
                            // The route planner page is opened with show_exit_dialog in its
                            // intent, and that page handles the confirmation.
                            Intent intent = new Intent();
                            intent.putExtra("show_exit_dialog", true);

                            handleFeatureWithIntentNow(ActionModel.ROUTE_PLANNER, intent);
                        }
                    }
                } else {
                    // Default
                    super.onBackPressed();
                }
            }
        }
    }

    @NonNull
    @Override
    public ActionMode createMenu(@NonNull ActionMode.Callback callback)
    {
        // Stored so dismissActionMode can finish it on the next navigation.
        actionMode = startSupportActionMode(callback);
        return actionMode;
    }

    @Override
    public void clearBackStack()
    {
        // A null name reaches popBackStack() in popBackStackTo, so this pops only the top entry,
        // and only when the back stack is not empty.
        popBackStackTo(null);
    }

    public void dismissActionMode()
    {
        if (actionMode != null) {
            // Clearing the field makes a second call do nothing.
            actionMode.finish();
            actionMode = null;
        }
    }

    // endregion

    // region View Actions

    @Override
    public void openFragmentWithTransitions(MapContainerFragment fragment, List<androidx.core.util.Pair<View, String>> sharedElements)
    {
        // The three open methods all end in startActivityWithTransition; this one passes a null
        // tag and no intent.
        startActivityWithSharedElements(fragment, null, sharedElements);
    }

    @Override
    public void startActivityWithTransition(
        MapContainerFragment fragment,
        String tag,
        Intent syncIntent,
        List<androidx.core.util.Pair<View, String>> sharedElements
    )
    {
        // A null fragment or a blocked transaction makes the call do nothing, without closing
        // action mode or fullscreen.
        if (fragment == null || !FragmentExtensionsKt.canExecuteTransaction(this)) {
            return;
        }

        dismissActionMode();
        setMapFullscreen(false);

        // Fragment shared element transitions need reordering allowed on the transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);

        if (sharedElements != null && !sharedElements.isEmpty()) {
            // Shared elements must always have a unique name, otherwise
            // the system will crash trying to build the shared element
            // data.
            Set<String> names = new HashSet<>();
            for (androidx.core.util.Pair<View, String> pair : sharedElements) {
                // Pairs with a null view or name are skipped, and for a repeated name the first
                // pair wins; for example, names a, b, a add only the first two.
                if (pair != null && pair.first != null && pair.second != null && !names.contains(pair.second)) {
                    transaction.addSharedElement(pair.first, pair.second);
                    names.add(pair.second);
                }
            }
        }

        if (syncIntent != null) {
            // Intent extras are stored under intent_data, merged into any existing arguments;
            // setArguments is called only when extrasWithAction returns a bundle.
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }

            Bundle extras = DeepLinkHandler.extrasWithAction(syncIntent);
            if (extras != null) {
                args.putBundle("intent_data", extras);
                fragment.setArguments(args);
            }
        }

        // By default the back stack name is the fragment's class name, which popBackStackTo can
        // later target.
        String backstackTag = tag != null ? tag : fragment.getClass().getName();

        // replace swaps the page in main_fragment_container; commit runs the transaction
        // asynchronously.
        transaction.replace(R.id.main_fragment_container, fragment).addToBackStack(backstackTag).commit();
    }

    @Override
    public void startActivityWithSharedElements(
        MapContainerFragment fragment,
        Intent intent,
        List<androidx.core.util.Pair<View, String>> sharedElements
    )
    {
        // The null tag makes the back stack entry fall back to the fragment's class name.
        startActivityWithTransition(fragment, null, intent, sharedElements);
    }

    /**
     * For each of the four types FACILITY, POI, OFFER and EVENT in turn, sets the visibility of
     * the SEARCH entry that matches a one-type filter, based on whether the profile has VIEW_OF
     * for that type.
     */
    public final void updateSearchPermissions(@Nullable User profile)
    {
        Set<Permission> permissions = UserExtensionsKt.getPermissions(profile, OoiType.FACILITY);
        // The filter has the shape {"parameters":[{"name":"type","value":<type raw
        // value>,"type":<multi-value raw value>}]} and is passed to setItemVisible together with
        // the visibility.
        ObjectNode filters = ObjectMappers.getSharedMapper().createObjectNode().set("parameters", ObjectMappers.getSharedMapper().createArrayNode()
            .add(ObjectMappers.getSharedMapper().createObjectNode()
                .put("name", "type")
                .put("value", OoiType.FACILITY.mRawValue)
                .put("type", Parameter.Type.MULTI_VALUE.mRawValue)
            ));
        menuNavigator.setItemVisible(ActionModel.SEARCH, filters, permissions.contains(Permission.VIEW_OF));

        // The same steps follow for POI, then OFFER and EVENT; a null profile is passed to
        // getPermissions as it is.
        permissions = UserExtensionsKt.getPermissions(profile, OoiType.POI);
        filters = ObjectMappers.getSharedMapper().createObjectNode().set("parameters", ObjectMappers.getSharedMapper().createArrayNode()
            .add(ObjectMappers.getSharedMapper().createObjectNode()
                .put("name", "type")
                .put("value", OoiType.POI.mRawValue)
                .put("type", Parameter.Type.MULTI_VALUE.mRawValue)
            ));
        menuNavigator.setItemVisible(ActionModel.SEARCH, filters, permissions.contains(Permission.VIEW_OF));

        permissions = UserExtensionsKt.getPermissions(profile, OoiType.OFFER);
        filters = ObjectMappers.getSharedMapper().createObjectNode().set("parameters", ObjectMappers.getSharedMapper().createArrayNode()
            .add(ObjectMappers.getSharedMapper().createObjectNode()
                .put("name", "type")
                .put("value", OoiType.OFFER.mRawValue)
                .put("type", Parameter.Type.MULTI_VALUE.mRawValue)
            ));
        menuNavigator.setItemVisible(ActionModel.SEARCH, filters, permissions.contains(Permission.VIEW_OF));

        permissions = UserExtensionsKt.getPermissions(profile, OoiType.EVENT);
        filters = ObjectMappers.getSharedMapper().createObjectNode().set("parameters", ObjectMappers.getSharedMapper().createArrayNode()
            .add(ObjectMappers.getSharedMapper().createObjectNode()
                .put("name", "type")
                .put("value", OoiType.EVENT.mRawValue)
                .put("type", Parameter.Type.MULTI_VALUE.mRawValue)
            ));
        menuNavigator.setItemVisible(ActionModel.SEARCH, filters, permissions.contains(Permission.VIEW_OF));
    }

    // endregion

    @Override
    public void onMenuClicked(RemoteMenuFragment fragment, com.zendelix.sdk.objects.project.menu.Menu menu)
    {
        // A remote menu tap closes the drawer. If the controller opened a page, it finishes action
        // mode, hides the map from accessibility and syncs the bar.
        drawerLayout.closeDrawer(GravityCompat.START, true);

        Pair<Boolean, MenuItem> result = menuNavigator.showMenuFragment(menu);
        // A null result or a false first value means no page was shown, and nothing else changes.
        if (result != null && result.getFirst()) {
            dismissActionMode();

            setMapEnabled(false);
            syncSelectedItem(result.getSecond());
        }
    }

    @Override
    public void setMapEnabled(boolean enabled)
    {
        // NO_HIDE_DESCENDANTS hides the whole subtree from screen readers, so a page shown over
        // the map keeps them away from map content.
        final int state = enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setImportantForAccessibility(state);
        }

        View profileView = findViewById(R.id.elevation_profile_view);
        if (profileView != null) {
            profileView.setImportantForAccessibility(state);
        }

        MapContainerFragment fragment = getParentDelegate();
        // The snippet fragment lives in the current page's child manager and is touched only while
        // that page can run transactions.
        if (fragment != null && FragmentExtensionsKt.canFragmentExecuteTransaction(fragment)) {
            Fragment mapSnippetFragment = fragment.getChildFragmentManager().findFragmentByTag("map_snippet_fragment");
            if (mapSnippetFragment != null && mapSnippetFragment.getView() != null) {
                mapSnippetFragment.getView().setImportantForAccessibility(state);
            }
        }
    }

    @Override
    public void onMapClusterClick(MapFragment mapFragment, LatLng tappedPosition, List<OoiSnippet> snippets)
    {
        // Forwarded to every listener in insertion order; with none registered the event is
        // dropped.
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onMapClusterClick(mapFragment, tappedPosition, snippets);
        }
    }

    @Override
    public void onMapLongPress(MapFragment mapFragment, LatLng latLng, List<OoiSnippet> snippets)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onMapLongPress(mapFragment, latLng, snippets);
        }
    }

    @Override
    public boolean onMapClickConsumed(MapFragment mapFragment, LatLng location)
    {
        // The first listener returning true consumes the click and later ones are not asked; the
        // result is false when none does or none is registered.
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            if (listener.onMapClickConsumed(mapFragment, location)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onLocationStateChanged(MapFragment mapFragment, MapLocationStatus status)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onLocationStateChanged(mapFragment, status);
        }
    }

    @Override
    public void onLocationChanged(MapFragment mapFragment, Location location)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onLocationChanged(mapFragment, location);
        }
    }

    @Override
    public void onMapEvent(MapFragment mapFragment, MapFragment.MapEvent event)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onMapEvent(mapFragment, event);
        }

        // Besides forwarding, a fullscreen switch re-runs update so the bar, padding and status
        // bar follow the map.
        switch (event) {
            case FULLSCREEN_ENABLED:
            case FULLSCREEN_DISABLED:
                update();
                break;

            default:
                break;
        }
    }

    @Override
    public void onMarkerTapped(MapFragment mapFragment, @Nullable String category, @NonNull Marker marker)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onMarkerTapped(mapFragment, category, marker);
        }
    }

    @Override
    public void onMarkerSelected(final MapFragment mapFragment, final @Nullable String category, final Marker marker)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onMarkerSelected(mapFragment, category, marker);
        }
    }

    @Override
    public void onMarkerDeselected(final MapFragment mapFragment, final @Nullable String category, final Marker marker)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onMarkerDeselected(mapFragment, category, marker);
        }
    }

    @Override
    public @Nullable View onMarkerInfoView(final MapFragment mapFragment, final @Nullable String category, final Marker marker)
    {
        // The first non-null view wins, and later listeners are not asked.
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            View view = listener.onMarkerInfoView(mapFragment, category, marker);
            if (view != null) {
                return view;
            }
        }

        return null;
    }

    @Override
    public @Nullable View onSnippetInfoView(MapFragment mapFragment, OoiSnippet snippet)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            // The same first-non-null rule as onMarkerInfoView applies; null means no listener
            // supplied a view.
            View view = listener.onSnippetInfoView(mapFragment, snippet);
            if (view != null) {
                return view;
            }
        }

        return null;
    }

    @Override
    public boolean onSnippetTapped(MapFragment mapFragment, OoiSnippet snippet, LatLng latLng)
    {
        // Stops at the first listener that does not consume, so the result is true only when every
        // listener returns true, including when there are none. For example, results true then
        // false give false, and a third listener is not called.
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            boolean consumed = listener.onSnippetTapped(mapFragment, snippet, latLng);
            if (!consumed) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onSnippetSelected(MapFragment mapFragment, OoiSnippet snippet)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onSnippetSelected(mapFragment, snippet);
        }
    }

    @Override
    public void onSnippetDragged(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onSnippetDragged(mapFragment, snippet, from, to);
        }
    }

    @Override
    public void onSnippetDeselected(MapFragment mapFragment, OoiSnippet snippet)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onSnippetDeselected(mapFragment, snippet);
        }
    }

    @Override
    public void onSegmentTapped(MapFragment mapFragment, @NonNull Segment segment, LatLng latLng)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onSegmentTapped(mapFragment, segment, latLng);
        }
    }

    @Override
    public void onSegmentLongPressed(MapFragment mapFragment, @NonNull Segment segment, LatLng latLng)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onSegmentLongPressed(mapFragment, segment, latLng);
        }
    }

    @Override
    public void onSnippetRangeSelected(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onSnippetRangeSelected(mapFragment, snippet, from, to);
        }
    }

    @Override
    public void onSnippetInfoClick(MapFragment mapFragment, OoiSnippet snippet)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onSnippetInfoClick(mapFragment, snippet);
        }
    }

    @Override
    public void onSnippetDetailsRequested(MapFragment mapFragment, OoiSnippet snippet)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onSnippetDetailsRequested(mapFragment, snippet);
        }
    }

    @Override
    public void onStyleChanged(MapFragment fragment, MapConfig mapConfig)
    {
        for (MapFragment.MapFragmentListener listener : mapListeners) {
            listener.onStyleChanged(fragment, mapConfig);
        }
    }

    // Change content layout
    @NonNull
    @Override
    public PaddingChange update()
    {
        // Called when the page or fullscreen state changes, and records a screen view for the
        // current page each time.
        MapContainerFragment fragment = menuNavigator.getCurrentFragment();
        Analytics2.trackScreen(null, fragment);
        // Space the bar takes up: the rail width when the rail is in use, the tab bar height
        // otherwise.
        int offset = (bottomNavigationView instanceof NavigationRailView ?
            DimensionUtils.getNavigationRailWidth(this) :
            DimensionUtils.getTabBarHeight(this));

        // The bar shows only outside map fullscreen and for a page that belongs to the bar; with
        // no page it hides.
        boolean add = !mapFragment.isFullscreen() && fragment != null && fragment.isNavigationBarViewItem();

        animateNavigationBar(add);
        // The pages lie under the bar as the map does: while the bar shows, their container keeps its room free.
        boolean isRail = bottomNavigationView instanceof NavigationRailView;
        // Padding goes on the left for the rail and on the bottom for the bar. For example, a
        // visible bar 150px high gives (0,0,0,150), and a hidden one gives 0 on all sides.
        findViewById(R.id.main_fragment_container).setPadding(add && isRail ? offset : 0, 0, 0, add && !isRail ? offset : 0);

        // The same visibility and offset go to the page and to the map, so speed dial and map
        // padding line up with the bar.
        PaddingChange padding = PaddingChange.builder()
            .navigationBarVisible(add)
            .navigationBarOffset(offset)
            .build();

        SpeedDialOptions speedDialOptions;
        if (fragment != null) {
            // The page builds its speed dial options from the padding; at the root the defaults
            // are used.
            speedDialOptions = fragment.createSpeedDialOptions(padding);
        } else {
            speedDialOptions = SpeedDialOptions.defaultFor(this);
        }

        mapFragment.applyMapSettings(speedDialOptions, padding);

        // start status bar color logic
        Window window = getWindow();
        if (window != null) {
            // for Android 10+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Turns off the system's contrast scrim on Android 10 and later, so the chosen
                // color, transparent included, is shown unchanged.
                window.setStatusBarContrastEnforced(false);
            }

            // The status bar turns transparent over a fullscreen map unless a page dialog is
            // showing, and also for any page that hides its toolbar.
            boolean isFullscreenShown = mapFragment.isFullscreen() && !canNavigateBack();

            // check first content itself
            if (fragment != null && !fragment.shouldShowToolbar()) {
                isFullscreenShown = true;
            }

            int statusBarColor = ContextCompat.getColor(this, R.color.customer_colors__app_bar);

            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
            // A light status bar (dark icons) is chosen when the app bar text has more than 4.5:1
            // contrast with white, meaning the text is dark.
            boolean isAppBarLight = ColorUtils.contrastRatio(ContextCompat.getColor(this, R.color.customer_colors__app_bar_text), Color.WHITE) > 4.5;

            // not take Appbar Light/Internal into account in DarkMode when AppBar is White
            if (ViewLayoutUtils.isAppBarLight(this) && ViewLayoutUtils.isDarkMode(this)) {
                isAppBarLight = false;
            }

            // check custom status bar color
            boolean isStatusBarColorLight = ColorUtils.contrastRatio(statusBarColor, Color.WHITE) < 4.5;

            // Dark icons are turned off again when the status bar color is light but
            // ViewLayoutUtils does not report a light app bar.
            if (isAppBarLight && isStatusBarColorLight && !ViewLayoutUtils.isAppBarLight(this)) {
                isAppBarLight = false;
            }

            // transparent status bar
            if (isFullscreenShown) {
                statusBarColor = ContextCompat.getColor(this, R.color.transparent);

                // get Map Configuration if its [Satellite/Hybrid] Style
                AtomicBoolean isMapSatelliteStyle = new AtomicBoolean(false);

                // The map callback sets the flag, and the next line inverts it: a satellite or
                // hybrid style, or no style, gives light icons, and any other style gives dark
                // ones.
                mapFragment.runWithMapBox(mapInteraction -> updateMapTransparency(isMapSatelliteStyle, mapInteraction));

                isAppBarLight = !isMapSatelliteStyle.get();
            }

            insetsController.setAppearanceLightStatusBars(isAppBarLight);

            // Set after the insets controller to avoid that it gets overridden.
            window.setStatusBarColor(statusBarColor);
        }

        // end status bar color logic
        return padding;
    }

    public final void updateMapTransparency(AtomicBoolean isMapSatelliteStyle, MapBoxFragment.MapInteraction mapInteraction)
    {
        // A missing style config is treated like satellite or hybrid, which leads to light status
        // bar icons.
        MapConfig config = mapInteraction.getMapStyleModel();

        // if map configuration is satellite or hybrid
        isMapSatelliteStyle.set(config == null || config.usesHybridStyle(this));
    }

    /**
     * Both views exist in the layout. Landscape uses the rail and portrait the bar; the other is
     * hidden, and the choice is stored in bottomNavigationView for all later calls.
     */
    public final void setupNavigation(@NonNull BottomNavigationView bottomNavigationView, @NonNull NavigationRailView navigationRailView)
    {
        // Apply the initial animation offset.
        bottomNavigationView.setTranslationY(navigationBarOffset);
        // The two views slide on different axes: the bar moves down by the offset and the rail
        // moves left. An offset of 150 puts the bar 150px lower and the rail 150px to the left.
        navigationRailView.setTranslationX(-navigationBarOffset);

        View headerContainer = navigationRailView.getHeaderView();
        if (headerContainer != null) {
            headerContainer.setOnClickListener(this::onHeaderClick);
        }

        // Bottom navigation
        if (ViewLayoutUtils.isActivityLandscape(this)) {
            ViewLayoutUtils.configureNavigationRail(navigationRailView);

            this.bottomNavigationView = navigationRailView;
            navigationRailView.setVisibility(View.VISIBLE);
            bottomNavigationView.setVisibility(View.GONE);
        } else {
            this.bottomNavigationView = bottomNavigationView;
            navigationRailView.setVisibility(View.GONE);
            bottomNavigationView.setVisibility(View.VISIBLE);
        }

        this.bottomNavigationView.setOnClickListener(MainActivity::ignoreClick);
        // The lambda holds both views, so onBottomItemSelected can copy the selection onto the one
        // that is not shown.
        this.navigationItemListener = item -> onBottomItemSelected(bottomNavigationView, navigationRailView, item);
        this.bottomNavigationView.setOnItemSelectedListener(navigationItemListener);

        // Customizable overrides (colors).
        Context context = getApplicationContext();
        // Only in dark mode with a non-inverted bar: if the configured selected text color has
        // under 4.5:1 contrast on black, both views switch to white for checked items and to the
        // generated text color for the rest.
        if (ViewLayoutUtils.isDarkMode(context) && !context.getResources().getBoolean(R.bool.customer_colors__bottom_bar_inverted)) {
            // ensure min contrast of 4.5 between background color and text color
            int selectedColor = ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text_selected);
            int backgroundColor = ContextCompat.getColor(context, R.color.oa_black);
            double bottomBarContrast = ColorUtils.contrastRatio(selectedColor, backgroundColor);

            if (bottomBarContrast < 4.5) {
                // States are matched in order, so checked has to come before enabled; otherwise
                // every enabled item, checked or not, would take the second color.
                int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled}};
                int[] colors = new int[]{
                    ContextCompat.getColor(context, R.color.oa_white),
                    ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text)
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);

                bottomNavigationView.setItemIconTintList(colorStateList);
                bottomNavigationView.setItemTextColor(colorStateList);

                navigationRailView.setItemIconTintList(colorStateList);
                navigationRailView.setItemTextColor(colorStateList);
            }
        }
    }

    public final boolean onBottomItemSelected(@NonNull BottomNavigationView navigationBarView,
        @NonNull NavigationRailView navigationRailView, @NonNull MenuItem menuItem)
    {
        // A false result leaves the tapped view's selection unchanged, because the controller had
        // no page for the item.
        boolean selected = onNavigationItemSelected(menuItem);

        if (selected) {
            // The selection is copied onto the view that is not shown: the bar in landscape, the
            // rail in portrait.
            if (ViewLayoutUtils.isActivityLandscape(this)) {
                navigationBarView.setSelectedItemId(menuItem.getItemId());
            } else {
                navigationRailView.setSelectedItemId(menuItem.getItemId());
            }
        }

        return selected;
    }

    public static void ignoreClick(View unusedView)
    {
        // Provide an empty touch listener to prevent click pass through
    }

    public final void onHeaderClick(View unusedView)
    {
        drawerLayout.open();
    }

    public final void initializeSdk()
    {
        // Called from fetchUserProfile's background block.
        SessionInitializer.initialize(getApplicationContext());
    }

    public final void fetchUserProfile()
    {
        // Runs the initialization in a background thread and continues
        // on the main thread afterwards.
        new OAX(this)
            .util()
            .block(this::initializeSdk)
            .async(this::onUserProfileSynced);
    }

    public final void onUserProfileSynced(Unit unused)
    {
        // The callback can arrive after state is saved; with no transaction allowed, no
        // registration is requested.
        if (!FragmentExtensionsKt.canExecuteTransaction(this)) {
            return;
        }

        // While the splash is up, registration is deferred: the splash is marked when referenced,
        // and otherwise the flag is set. Without a splash, the dialog opens only on an empty back
        // stack or with DMS on.
        if (getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") != null) {
            if (splashDialog != null) {
                splashDialog.markForceRegistration();
            } else {
                forceRegistrationAfterSplash = true;
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0 || getResources().getBoolean(R.bool.dms__enabled)) {
            MapContainerFragment fragment = getParentDelegate();
            if (fragment != null) {
                Navigator.showRegistration(fragment, "tag_registration_screen_dialog");
            }
        }
    }

    public final void updateUserUi(@Nullable User user)
    {
        if (user != null) {
            // hide login button
            if (user.getMembership() != null && user.getMembership().isProUser() || !PurchaseSettings.isProAccountUpgradesActive(this)) {
                // && binds tighter than ||, so the pro button hides for a pro member, or whenever
                // upgrades are inactive, whatever the membership.
                proMembershipLayout.setVisibility(View.GONE);
            } else {
                Analytics2.trackProButtonShown(Analytics2.ShowcaseTrackingEvent.MENU);
                proMembershipLayout.setVisibility(View.VISIBLE);
            }
            loginButton.setVisibility(View.GONE);
        } else {
            // show registration on launch if needed
            ForceRegistrationPrefs prefs = new ForceRegistrationPrefs(getApplicationContext());

            // Registration on launch is requested until the prefs record that it has been shown.
            if (getResources().getBoolean(R.bool.community__show_registration_on_launch) && !prefs.isForceRegistrationShown()) {
                fetchUserProfile();
            }

            // show login button
            proMembershipLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        AppLogger.setUser(user);

        // With DMS on, a logged-out user triggers fetchUserProfile, which may open registration; a
        // logged-in user gets the organization and tier labels and search permissions.
        if (getResources().getBoolean(R.bool.dms__enabled)) {
            RepositoryManager manager = RepositoryManager.instance(getApplicationContext());

            if (user == null) {
                fetchUserProfile();
            } else {
                // Logon organization name
                String activeOrganizationId = manager.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
                // With an active id but no matching organization, the label keeps whatever state
                // it had before.
                if (activeOrganizationId != null) {
                    LogonOrganization organization = UserExtensionsKt.findLogonOrganization(user, activeOrganizationId);
                    if (organization != null) {
                        organizationLabel.setVisibility(View.VISIBLE);
                        organizationLabel.setText(organization.getTitle());
                    }
                } else {
                    organizationLabel.setVisibility(View.GONE);
                }

                // Membership details
                if (user.getMembership() != null && user.getMembership().getTitle() != null) {
                    subscriptionTierLabel.setVisibility(View.VISIBLE);
                    subscriptionTierLabel.setText(user.getMembership().getTitle());

                    // Pro-plus and pro members get the same icon; other tiers have it cleared.
                    if (UserExtensionsKt.isProPlus(user.getMembership())) {
                        subscriptionTierLabel.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pro_16dp),
                            null,
                            null,
                            null
                        );
                    } else if (user.getMembership().isProUser()) {
                        subscriptionTierLabel.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pro_16dp),
                            null,
                            null,
                            null
                        );
                    } else {
                        subscriptionTierLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                } else {
                    subscriptionTierLabel.setVisibility(View.GONE);
                }

                updateSearchPermissions(user);
                OAApplication.prefetchAppData(this);
            }
        }
    }

    // on 'pro' button click on the side menu (header)
    public final void onProButtonClick(View unusedView)
    {
        Analytics2.trackProButtonClicked(Analytics2.ShowcaseTrackingEvent.MENU);
        // Close the menu
        drawerLayout.closeDrawer(GravityCompat.START, true);

        // Opened from the current page under tag_paywall_dialog, the same tag that
        // handleProPurchases uses.
        Navigator.showPaywall(
            getParentDelegate(),
            "tag_paywall_dialog"
        );
    }

    public final void onLoginClick(View unusedView)
    {
        // Close the menu
        drawerLayout.closeDrawer(GravityCompat.START, true);

        // Login opens from the current page with COMMUNITY as its action; at the root nothing
        // happens.
        MapContainerFragment fragment = getParentDelegate();
        if (fragment != null) {
            Navigator.openLogin(
                fragment,
                false,
                ActionModel.COMMUNITY
            );
        }
    }

    public final void trackAppOpen()
    {
        RepositoryManager manager = RepositoryManager.instance(this);

        // The version state picks the content reach event below: install, update, or a plain
        // start.
        VersionState versionState = new VersionInfo(this).updateState();

        appVersionModel.handleVersionEvent(versionState);

        // Track app install, updates and starts
        if (versionState instanceof NewInstall) {
            manager.getContentReach()
                .track(ContentReachReportQueue.InternalAspect.APP_INSTALLED);
        } else if (versionState instanceof Upgrade) {
            manager.getContentReach()
                .track(ContentReachReportQueue.InternalAspect.APP_UPDATED);
        } else {
            manager.getContentReach()
                .track(ContentReachReportQueue.InternalAspect.APP_STARTED);
        }

        ReviewDialogHelper.checkContext(this);

        // Opening the app is an Analytics event.
        String event = "app_open_"
            + (ViewLayoutUtils.isLandscape(getApplicationContext()) ?
            "landscape_" :
            "portrait_")
            + (ViewLayoutUtils.isTwoPaneLayout(this) ?
            "tablet" :
            "phone");
        // The event name joins orientation and layout: a two-pane landscape layout gives
        // app_open_landscape_tablet, and a single-pane portrait one gives app_open_portrait_phone.
        Analytics2.trackEvent(event);

        new SplashScreenSettings(this).incrementAppStartCount();
    }

    public void runStartupFlow()
    {
        showStartupDialogs();
    }

    @Override
    public void triggerAppStartDialogs()
    {
        // Both public entry points end in showStartupDialogs.
        runStartupFlow();
    }

    /**
     * Shows at most one item per call, in priority order: tutorial, survey, present dialog, GDPR
     * consent, then the purchase check.
     */
    public final void showStartupDialogs()
    {
        DialogSettings settings = new DialogSettings(this.getApplicationContext());
        // migrate runs before any isDialogAllowed or shouldShowSurvey check reads the settings.
        settings.migrate();

        ShellTracker.init(this);

        if (getResources().getBoolean(R.bool.tutorial_wizard__enabled) && settings.isDialogAllowed("tutorial_wizard_dialog")) {
            MapContainerFragment fragment = getParentDelegate();
            User currentUser = UserProfileLoader.Companion.getInstance(this.getApplication()).getValue();

            // Pages depend on flags and login. For example, with route planner and recorder on,
            // navigation off, upgrades active and no user, the pages are WIZARD_MAPS, WIZARD_PAGE2
            // and WIZARD_PAGE5; the recorder page needs a user.
            List<ActionRequest.Config> tutorialPages = new ArrayList<>();

            // Always add the first page
            tutorialPages.add(new ActionRequest.Config(Navigator.NavigationTarget.WIZARD_MAPS));

            if (getResources().getBoolean(R.bool.route_planner__enabled)) {
                tutorialPages.add(new ActionRequest.Config(Navigator.NavigationTarget.WIZARD_PAGE2));
            }

            if (getResources().getBoolean(R.bool.track_recorder__enabled) && currentUser != null) {
                tutorialPages.add(new ActionRequest.Config(Navigator.NavigationTarget.WIZARD_PAGE3));
            }

            if (NavigationSupport.isNavigationEnabled(getApplicationContext()) && currentUser != null) {
                tutorialPages.add(new ActionRequest.Config(Navigator.NavigationTarget.NAVIGATION_TUTORIAL_PAGE_3));
            }

            if (PurchaseSettings.isProAccountUpgradesActive(this) && (currentUser == null || currentUser.getMembership() == null || !currentUser.getMembership().isProUser())) {
                tutorialPages.add(new ActionRequest.Config(Navigator.NavigationTarget.WIZARD_PAGE5));

                // The last page offers the pro upgrade
                ActionRequest.Config removed = tutorialPages.remove(tutorialPages.size() - 1);
                // The list always holds WIZARD_MAPS, so removing the last entry cannot fail; it is
                // added back with the same target and the BECOME_PRO action.
                tutorialPages.add(new ActionRequest.Config(removed.getTarget(), ActionRequest.Action.BECOME_PRO));
            } else {
                // The last page should always close the dialog
                ActionRequest.Config removed = tutorialPages.remove(tutorialPages.size() - 1);
                // The same swap is made with CLOSE, so a lone WIZARD_MAPS page gets the close
                // action.
                tutorialPages.add(new ActionRequest.Config(removed.getTarget(), ActionRequest.Action.CLOSE));
            }

            Navigator.showTutorialWizard(
                fragment,
                tutorialPages,
                "tag_tutorial_wizard_dialog"
            );
            // Suppressed right after being shown, so isDialogAllowed blocks the wizard on later
            // calls.
            settings.suppressDialog("tutorial_wizard_dialog");
        } else if (settings.shouldShowSurvey(getApplicationContext())) {
            // Show the survey dialog if a survey url is configured.
            int textLookupId = IconResolver.getResourceId(getApplicationContext(), "survey__url", "string");
            int imageLookupId = IconResolver.getResourceId(getApplicationContext(), "survey__header", "drawable");

            // Needs a survey__url string resource. The url is passed to the dialog in a bundle,
            // and an optional survey__header drawable becomes the teaser image, given as a
            // resource URI.
            if (textLookupId != 0 && getString(textLookupId) != null) {
                Bundle bundle = new Bundle();
                bundle.putString("url", getString(textLookupId));

                KnowledgePageSnippet.Builder survey = new KnowledgePageSnippet.Builder()
                    .title(getString(R.string.popup_survey_title))
                    .teaserTitle(getString(R.string.popup_survey_title))
                    .teaserText(getString(R.string.popup_survey_text));

                if (imageLookupId != 0) {
                    IdObject image = IdObject.builder()
                        .id(IconResolver.getResourceUri(getApplicationContext(), imageLookupId))
                        .build();

                    survey.teaserImage(image);
                }

                MapContainerFragment fragment = getParentDelegate();
                if (fragment != null) {
                    Navigator.showActionDialog(
                        fragment,
                        new ActionRequest.Config(
                            Navigator.NavigationTarget.MANUAL,
                            ActionRequest.Action.OPEN_SURVEY,
                            null,
                            bundle,
                            survey.build()
                        ), null
                    );
                }
            }
        } else if (ChristmasPresentDialog.shouldShow(getApplicationContext())) {
            BaseFragment fragment = getParentDelegate();
            if (fragment != null) {
                fragment.showDialog(
                    ChristmasPresentDialog.create(),
                    ChristmasPresentDialog.class.getName()
                );
            }
        } else if (ConsentViewModel.shouldShowGdprDialog(getApplication())) {
            // When required, the partner prompt gets a callback that opens the consent fragment
            // for the given survey url; otherwise the consent fragment opens directly.
            if (PartnerConsentPrompt.isRequired(this)) {
                PartnerConsentPrompt partnerConsentPrompt = PartnerConsentPrompt.FACTORY.getInstance(this);
                partnerConsentPrompt.setPartnerCallback(surveyUrl -> openSurveyUrl(surveyUrl));
            } else {
                openFragmentWithTransitions(
                    GdprConsentFragment.newInstance(),
                    null
                );
            }
        } else {
            // Reached only when none of the dialogs above applied.
            checkInAppPurchaseState();
        }
    }

    public final Unit openSurveyUrl(String surveyUrl)
    {
        openFragmentWithTransitions(
            GdprConsentFragment.newInstanceWithType(surveyUrl),
            null
        );

        // Returns Unit so the method can serve as the Kotlin callback in the partner prompt.
        return Unit.INSTANCE;
    }

    public final void checkInAppPurchaseState()
    {
        MapContainerFragment fragment = getParentDelegate();
        if (fragment == null) {
            return;
        }

        // Reads the current value without observing it; a null status counts as not running.
        SyncStatus syncStatus = RepositoryManager.instance(getBaseContext())
            .getSyncManager()
            .getSyncStatusLiveData()
            .getValue();

        // During a running sync this waits for the user profile repository. If only another
        // repository is done it returns; once USER_PROFILE is done it continues.
        if (syncStatus != null && syncStatus.isRunning()) {
            if (!syncStatus.getDoneRepositories().contains(Repository.Type.USER_PROFILE)) {
                return;
            }
        }

        if (getResources().getBoolean(R.bool.in_app_purchases__enabled) && purchaseManager != null) {
            // UserAccessGate supplies the user to handleProPurchases, using the current page as
            // its owner.
            UserAccessGate.observeUser(fragment, this::handleProPurchases);
        }
    }

    public final Unit handleProPurchases(@Nullable User user)
    {
        // A pro member gets the subscription reminder when it is due. Anyone else gets the
        // start-up paywall when due, and otherwise the pro button animation.
        if (user != null && user.getMembership() != null && user.getMembership().isProUser()) {
            SubscriptionReminder reminder = new SubscriptionReminder(getApplicationContext());
            if (!reminder.shouldShowReminder(getApplication())) {
                return null;
            }

            LiveData<List<BillingViewModel.Purchase>> observable = this.purchaseManager.getPurchases();
            // The observer removes itself on its first value, so the purchase list is checked once
            // per call.
            observable.observe(this, new SubscriptionListObserver(MainActivity.this, observable, reminder, user));
        } else {
            PaywallAppStart appStart = new PaywallAppStart(this);
            if (appStart.shouldShowPaywall(user)) {
                // The paywall is recorded as shown before it opens.
                appStart.markPaywallShown();
                Navigator.showPaywallOnStart(getParentDelegate(), "tag_paywall_dialog", null, true);
            } else {
                proStatusHandler.setStartAnimation(true);
            }
        }

        return null;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem selectedMenuItem)
    {
        drawerLayout.closeDrawer(GravityCompat.START, true);

        // null means the controller has no page for this id, and returning false keeps the tapped
        // view's selection unchanged.
        MenuItem menuItem = menuNavigator.selectItem(selectedMenuItem.getItemId());

        if (menuItem != null) {
            dismissActionMode();
            setMapFullscreen(false);
            setMapEnabled(false);

            // Both checks are made before syncSelectedItem moves the bar, so they describe a tap
            // on the item already shown.
            boolean isItemAlreadySelected = bottomNavigationView != null && bottomNavigationView.getSelectedItemId() == selectedMenuItem.getItemId();
            boolean isItemSelectableInBottomBar = bottomNavigationView != null && bottomNavigationView.getMenu().findItem(selectedMenuItem.getItemId()) != null;

            // Re-selecting the current bottom bar item notifies the current fragment
            if (isItemAlreadySelected && isItemSelectableInBottomBar) {
                MapContainerFragment fragment = getParentDelegate();

                if (fragment != null && FragmentExtensionsKt.canFragmentExecuteTransaction(fragment)) {
                    fragment.onContentReady();
                }
            }

            syncSelectedItem(menuItem);

            return true;
        }

        // No item found
        return false;
    }

    public final void syncSelectedItem(@Nullable MenuItem menuItem)
    {
        // Abort if the menu or the bottom navigation is not set.
        if (menuItem == null || bottomNavigationView == null) {
            return;
        }

        // Save previous Menu Type before switching menus
        previousMenuType = getSelectedMenuType();

        // Find a matching item among the bottom navigation view items.
        MenuItem bottomMenuItem = bottomNavigationView.getMenu().findItem(menuItem.getItemId());

        // Only items on the bar are mirrored; a drawer-only item leaves the bar, the mirror and
        // the recorder icon unchanged, although previousMenuType is still updated.
        if (bottomMenuItem != null) {
            // Workaround: Disable listener temporarily to allow setting the selected item ID again.
            bottomNavigationView.setOnItemSelectedListener(null);
            bottomNavigationView.setSelectedItemId(bottomMenuItem.getItemId());
            bottomNavigationView.setOnItemSelectedListener(navigationItemListener);

            // Synchronize the header menu as well.
            if (mirrorMenuLayout != null) {
                mirrorMenuLayout.setOnNavigationItemSelectedListener(null);
                // The mirror uses the incoming item's id, which is the same as the bar item's id.
                mirrorMenuLayout.setSelectedItemId(menuItem.getItemId());
                mirrorMenuLayout.setOnNavigationItemSelectedListener(this);
            }

            // The recorder icon depends on whether its item is checked, so it is redrawn after the
            // selection moves.
            updateTrackRecorderMenuItem();
        }
    }

    @Override
    public boolean isMenuItemSelected(ActionModel type)
    {
        return getSelectedMenuType() == type;
    }

    public final ActionModel getSelectedMenuType()
    {
        // Maps the checked bar item back to a type; with nothing checked, -1 is passed to the
        // controller.
        return menuNavigator.getTypeForItem(getCheckedItemId());
    }

    public final void invalidateMatchingMenu(Menu menu)
    {
        // Compares by identity: only a view's exact menu object matches, and the mirror layout's
        // menu matches none of the branches.
        if (menu == bottomNavigationView.getMenu()) {
            bottomNavigationView.invalidate();
        } else if (menu == navigationView.getMenu()) {
            navigationView.invalidate();
        } else if (menu == activitiesMenuLayout.getMenu()) {
            activitiesMenuLayout.invalidate();
        }
    }

    public final int getCheckedItemId()
    {
        Menu menu = bottomNavigationView.getMenu();
        // Returns the first checked item's id, or -1 when nothing is checked or the menu is empty.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item != null && item.isChecked()) {
                return item.getItemId();
            }
        }

        return -1;
    }

    public final void animateNavigationBar(boolean makeVisible)
    {
        boolean isRail = bottomNavigationView instanceof NavigationRailView;

        int maxOffset = isRail ?
            DimensionUtils.getNavigationRailWidth(this) :
            DimensionUtils.getTabBarHeight(this);

        // For example, with a 150px bar, showing sets the offset to 0 and hiding sets it to 150;
        // the same value is saved in instance state.
        navigationBarOffset = makeVisible ?
            0 :
            maxOffset;

        // Disable the drawer gesture when the navigation bar is hidden.
        drawerLayout.setDrawerLockMode(makeVisible ?
            DrawerLayout.LOCK_MODE_UNLOCKED :
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Cancels any running animation, so a quick hide followed by show does not end at the
        // first target.
        bottomNavigationView.animate()
            .cancel();

        if (isRail) {
            // The rail slides left by the offset, off the left edge when hidden.
            bottomNavigationView.animate()
                .translationX(-navigationBarOffset)
                .start();
        } else {
            // A translation lays nothing out: the layout at its end lets views anchored to the bar follow it.
            bottomNavigationView.animate()
                .translationY(navigationBarOffset)
                .withEndAction(bottomNavigationView::requestLayout)
                .start();
        }
    }

    public final void updateTrackRecorderMenuItem()
    {
        // With no TRACK_RECORDER item in the menus there is nothing to update.
        MenuItem model = menuNavigator.getMenuItem(ActionModel.TRACK_RECORDER);
        if (model == null) {
            return;
        }

        TrackRecorderPreferences recorderPrefs = new TrackRecorderPreferences(this);
        boolean isNavigating = recorderPrefs.getRecorderMode() == TrackTemplates.RecorderMode.NAVIGATION;

        boolean isRecording = recorderPrefs.getRecordingState() == TrackRecorderStates.RecordingState.STARTED;

        // Determine if the Navigation is active.
        Drawable icon = null;
        String titleSuffix = null;
        if (isNavigating) {
            titleSuffix = getString(R.string.nav_start_short);
        }

        // Mirror the active/selected state to the icon.
        if (isRecording) {
            // With the DST tint mode the drawable's own colors show, so the active icons are not
            // recolored; SRC_IN tints the default icon with the item tint.
            MenuItemCompat.setIconTintMode(model, PorterDuff.Mode.DST);

            if (model.isChecked()) {
                icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.menu_track_recorder_icon_selected_and_navigation_active);
            } else {
                icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.menu_track_recorder_icon_not_selected_and_navigation_active);
            }
        } else {
            MenuItemCompat.setIconTintMode(model, PorterDuff.Mode.SRC_IN);
        }

        // The title suffix is set only in navigation mode and the custom icon only while
        // recording; otherwise both are passed as null.
        menuNavigator.updateItem(
            ActionModel.TRACK_RECORDER,
            titleSuffix,
            icon
        );
    }

    @Override
    public boolean hasMapSelection()
    {
        // Reports the map's fullscreen state.
        return (mapFragment != null && mapFragment.isFullscreen());
    }

    @Override
    public void resetMap()
    {
        mapFragment.reloadMap();
    }

    // Shows a progress dialog while a purchase is being prepared or finished
    public final void onPurchaseStateChanged(BillingViewModel.PurchaseState state)
    {
        // Preparing and finishing show a blocking progress dialog. Any other state dismisses it,
        // so the pleaseWait message is passed but not shown.
        boolean showDialog = true;
        int progressMessage;

        if (state == BillingViewModel.PurchaseState.PREPARING_PURCHASE) {
            progressMessage = R.string.alert_purchase_prepare;
        } else if (state == BillingViewModel.PurchaseState.FINISHING_PURCHASE) {
            progressMessage = R.string.alert_purchase_complete;
        } else {
            progressMessage = R.string.pleaseWait;
            showDialog = false;
        }

        showProgressDialog(showDialog, progressMessage, "tag_iap_progress_dialog");
    }

    public final void onPurchaseSuccess(SubscriptionProduct subscription)
    {
        // The welcome dialog opens only for PRO and PRO_PLUS.
        if (subscription == SubscriptionProduct.PRO || subscription == SubscriptionProduct.PRO_PLUS) {
            ProWelcomeFragment.create().show(getSupportFragmentManager(), "tag_iap_success_dialog");
        }
    }

    public final void showProgressDialog(Boolean show, int messageId, String tag)
    {
        AlertDialogFragment progressDialog = (AlertDialogFragment)
            getSupportFragmentManager().findFragmentByTag(tag);

        // An existing dialog with the tag is reused and keeps the message it was created with; a
        // null or false show dismisses it if present.
        if (show != null && show) {
            if (progressDialog == null) {
                progressDialog = AlertDialogFragment.builder()
                    .showProgress(true)
                    .message(getResources().getString(messageId))
                    .cancelable(false)
                    .closeOnTouchOutside(false)
                    .build();

                progressDialog.show(getSupportFragmentManager(), tag);
            }
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public final boolean isConfirmEmailInfoBanner(@NonNull ProfileBanner banner)
    {
        // Banners are matched by name against string resources; Objects.equals treats a null name
        // as no match.
        return Objects.equals(banner.getName(), getString(R.string.banner_name_confirm_email_info));
    }

    public final boolean isNeedsConfirmEmailBanner(@NonNull ProfileBanner banner)
    {
        return Objects.equals(banner.getName(), getString(R.string.banner_name_needs_confirm_email));
    }

    public final void updateCommunityBadge(List<ProfileBanner> banners)
    {
        // An info banner adds a '?' badge with a fixed color. A needs-confirm banner removes the
        // badge and switches to the community page unless it is already shown; otherwise the badge
        // is removed. Nothing happens when the community item is not on the bar.
        Optional<ProfileBanner> confirmEmail = banners.stream()
            .filter(this::isConfirmEmailInfoBanner).findAny();

        MenuItem item = menuNavigator.getMenuItem(ActionModel.COMMUNITY);
        if (item != null && bottomNavigationView.getMenu().findItem(item.getItemId()) != null) {
            if (confirmEmail.isPresent()) {
                BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(item.getItemId());
                badge.setBackgroundColor(Color.parseColor("#FF8C1A"));
                badge.setText("?");
            } else if (banners.stream().anyMatch(this::isNeedsConfirmEmailBanner)) {
                bottomNavigationView.removeBadge(item.getItemId());

                ActionModel currentMenuType = getSelectedMenuType();

                // Redirect to the community screen (e.g. the confirm email banner is only visible in the community screen)
                if (currentMenuType != ActionModel.COMMUNITY) {
                    handleFeatureNow(ActionModel.COMMUNITY);
                }
            } else {
                bottomNavigationView.removeBadge(item.getItemId());
            }
        }
    }
}
