/*
 * Keeps a map of marker view models in step with the user's position and the chosen marker kinds,
 * and tells listeners when those models change. start() subscribes to location fixes, navigator
 * status changes and received buddies. Each of these sets reload flags and calls
 * reloadIfNecessary, which refreshes existing models, checks the arrival drawer and may start an
 * asynchronous reload through VEMarkers. The mLoadingOngoing flag keeps a waypoint reload and a
 * full reload from starting while another load is still running. Reload results go through
 * addAndUpdateViewModels, which prunes, creates and updates models and emits on mLoadedSubject.
 * getViewModels(h, v, r, t, token) then lays those models out on the main thread.
 */
package com.zendelix.skyline.main;

import geo.TileRectangle;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import androidx.core.util.Pair;

import rx.Subscription;
import rx.Observable;
import rx.Subscriber;

import app.geodata.Group;
import app.geodata.Item;
import app.geodata.Record;

import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.BuddyManager;
import com.zendelix.skyline.dummys.DummyRouteNavigator;
import com.zendelix.skyline.dummys.INavigator;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.filter.LabelFilterChain;
import com.zendelix.skyline.main.filter.OcclusionLabelFilter;
import com.zendelix.skyline.main.filter.RadiusLabelFilter;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.CoordinateUtil;
import com.zendelix.skyline.misc.UnknownErrorDetailsDialog;

import tiles.TileNameCollector;

import util.CancelToken;

import rx.functions.Action1;
import rx.functions.Func1;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.subjects.BehaviorSubject;
import rx.subjects.ReplaySubject;

import rx.internal.util.SubscriptionList;

import location.LocationProvider;
import location.LocationRequest;

import rx.android.schedulers.AndroidSchedulers;

import org.rajawali3d.math.vector.Vector3;

/**
 * Controls the marker instances within VirtualEye
 */
public class VEMarkerController {
    /**
     * Moves of at most this distance in meters (Location.distanceTo) are ignored by the location
     * subscriber. For example, a fix 2.5 m from mUserPos leaves mUserPos and all models unchanged.
     */
    private static final double DIST_USER_INSIGNIFICANT = 3.0;
    /**
     * A fix more than this many meters from mStickyUserPos triggers a full reload. A smaller move
     * past DIST_USER_INSIGNIFICANT only refreshes the existing models.
     */
    private static final double DIST_USER_STICKY = 20.0;

    private Activity mActivity;
    private VEMarkers mMarkers;
    private TileRectangle mLoadedRect = null;

    private Location mUserPos = null;
    /**
     * Stays NaN until the first accepted fix or enforced position. On the location path it is
     * terrain elevation plus 1.8.
     */
    private double mUserHeight = Double.NaN;
    /**
     * Position at which the last full reload started. Setting it to null makes the next accepted
     * fix set mReloadNecessary.
     */
    private Location mStickyUserPos = null;
    /**
     * While true, the location subscriber ignores every fix.
     */
    private boolean mEnforceUserPos = false;

    /**
     * Navigation target whose details were opened on arrival. It is compared with new targets by
     * label and cleared once the user moves beyond the arrival distance.
     */
    private Item drawerTarget = null;

    private boolean mLoadLabels = true;
    private boolean mLoadBuddys = true;
    /**
     * An absent key counts as enabled, so only explicit false entries turn a type off.
     */
    private HashMap<Integer, Boolean> mLoadLabelTypes = null; // (Boolean)null means 'all'
    private boolean mLoadPOIs = true;

    private SubscriptionList mSubscriptions = new SubscriptionList();

    /**
     * Emits true whenever view models were created or changed. It is merged into
     * getUpdatedObservable.
     */
    private BehaviorSubject<Boolean> mLoadedSubject = BehaviorSubject.create();
    /**
     * Replays a true for every completed full reload, so late subscribers of start() also see
     * earlier completions.
     */
    private ReplaySubject<Boolean> mLoadedEverythingSubject = ReplaySubject.create();
    private BehaviorSubject<Item> mDrawerSubject = BehaviorSubject.create();
    /**
     * Stays -1 until the first full reload completes. After that it holds that completion time in
     * milliseconds.
     */
    private long mLoadedTime = -1;

    /**
     * Read with getAndSet in reloadIfNecessary, so at most one of updateRouteWaypoint and
     * updateEverything is started per call. It is cleared on completion or error, or when there is
     * no user position.
     */
    private AtomicBoolean mLoadingOngoing = new AtomicBoolean(false);
    private boolean mReloadNecessary = false;
    private boolean mReloadWaypointNecessary = false;
    private boolean mUpdateModelsNecessary = false;
    private boolean mHasSeenNetworkLabels = false;

    /**
     * Time of the first start() call. Later start() calls after stop() do not overwrite it.
     */
    private long timeTostart = -1;

    /**
     * Sorted concurrent map, so its key set can be iterated and pruned while the placement code
     * reads the values view.
     */
    ConcurrentSkipListMap<Item, VEBaseMarkerViewModel> mViewModels;

    /**
     * @param activity parent activity
     */
    public VEMarkerController(Activity activity) {
        mActivity = activity;
        mMarkers = new VEMarkers(activity);

        mMarkers.setFilterChain(createFilterChain());

        // Keys are ordered by toString(), so two items with equal string forms share one entry.
        mViewModels = new ConcurrentSkipListMap<>(new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return o1.toString().compareTo(o2.toString());
            }
        });
    }

    /**
     * predefine user position
     */
    public void enforceUserPos(Location pos) {
        // Sets the flag first so that location fixes arriving afterwards cannot overwrite the
        // given position.
        mEnforceUserPos = true;
        mUserPos = pos;
        TileNameCollector.getInstance().getElevation(mUserPos, true);
        // The height is fixed at 100.0 here rather than taken from terrain as on the location
        // path.
        mUserHeight = 100.0;

        // Only a full reload is requested here, not a model refresh. reloadIfNecessary starts it
        // unless another load is already running.
        mReloadNecessary = true;
        reloadIfNecessary();
    }

    /**
     * @return the item that the user should currently focus on (if arrived at a destination)
     */
    public Observable<Item> getDrawerObservable() {
        // Emits a drawer target only after it has stayed unchanged for 500 ms. share() lets all
        // subscribers use one upstream subscription.
        return mDrawerSubject.asObservable()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .share();
    }

    /**
     * @return user position forced by {@link #enforceUserPos(Location)} (if defined)
     */
    public Location getEnforcedUserPos() {
        if (!mEnforceUserPos) {
            return null;
        }
        return mUserPos;
    }

    /**
     * retrieve whether buddy models will be displayed
     * @return "true" if buddys shall be loaded
     */
    public boolean getLoadBuddys() {
        return mLoadBuddys;
    }

    /**
     * retrieve whether models of given label type will be displayed
     * @param type label type
     * @return "true" if models of given type shall be loaded
     */
    public boolean getLoadLabelType(int type) {
        if (mLoadLabelTypes == null) return true; // mLoadLabelTypes==null means: 'all labels loaded'
        // For example, with the map {1=false}, type 1 gives false while types 0 and 2 give true.
        return mLoadLabelTypes.get(type) == null || mLoadLabelTypes.get(type);
    }

    /**
     * retrieve whether POI markers will be displayed
     * @return "true" if POI markers shall be loaded
     */
    public boolean getLoadPOIs() {
        return mLoadPOIs;
    }

    public Item getNavigationTarget() {
        return null;
    }

    /**
     * @return reader for observing updates of markers
     */
    public Observable<Object> getUpdatedObservable() {
        // cast lets the Boolean change signals be merged with the Object stream from VEMarkers, so
        // subscribers are told about either source.
        return mLoadedSubject.asObservable()
                .cast(Object.class)
                .mergeWith(mMarkers.getUpdatedObservable());
    }

    /**
     * @return user position
     */
    public Location getUserPos() {
        return mUserPos;
    }

    public Collection<VEBaseMarkerViewModel> getViewModels() {
        return this.mViewModels.values();
    }

    /**
     * @return true if at least one update of marker labels happended
     */
    public boolean hasLoaded() {
        return mLoadedTime > 0;
    }

    /**
     * @return "true" if we have once seen models originating from network locations in current session
     */
    public boolean hasSeenNetworkLabels() {
        return mHasSeenNetworkLabels;
    }

    public boolean loadingStarted() {
        return timeTostart > 0;
    }

    /**
     * force the immediate reload of all markers (bypasses the necessity-based refresh mechanism)
     */
    public void reload() {
        // Calls updateEverything directly without testing mLoadingOngoing, so it can start while
        // another load is still running.
        updateEverything();
    }

    /**
     * @param loadBuddys "true" if buddy models shall be loaded
     */
    public void setLoadBuddys(boolean loadBuddys) {
        // Clearing the sticky position does not reload at once. The next fix that moves more than
        // DIST_USER_INSIGNIFICANT sets mReloadNecessary.
        if (mLoadBuddys != loadBuddys) {
            mStickyUserPos = null;
            mLoadBuddys = loadBuddys;
        }
    }

    /**
     * @param type label type
     * @param loadNextOnFirst "true" if models of given type shall be loaded
     */
    public void setLoadLabelType(int type, boolean loadNextOnFirst) {
        // When every type is already enabled, enabling one more changes nothing, so the map is not
        // created.
        if (mLoadLabelTypes == null && loadNextOnFirst) return; // mLoadLabelTypes==null means: 'all labels loaded'

        // The map is created on the first change that disables a type.
        if (mLoadLabelTypes == null) mLoadLabelTypes = new HashMap<>();
        mLoadLabelTypes.put(type, loadNextOnFirst);

        boolean loadLabels = false;
        // Only types 0, 1 and 2 decide whether labels load. For example, {1=false} still loads
        // because type 0 is absent, while {0=false,1=false,2=false} turns label loading off.
        for (int i = 0; i < 3; i++) {
            if (mLoadLabelTypes.get(i) == null || mLoadLabelTypes.get(i)) {
                loadLabels = true;
                break;
            }
        }
        // Only the flag changes here. The sticky position is kept, so the new choice takes effect
        // at the next full reload.
        setLoadLabels(loadLabels);
    }

    /**
     * @param loadPOIs "true" if POI markers shall be loaded
     */
    public void setLoadPOIs(boolean loadPOIs) {
        if (mLoadPOIs != loadPOIs) {
            mLoadPOIs = loadPOIs;
            mStickyUserPos = null; // effectively sets {@link mReloadNecessary}
        }
    }

    /**
     * start (or resume) the loading process, make sure to {@link #stop()} previously
     * @return reader for tracking whether we've loaded something successfully
     */
    public Observable<Boolean> start() {
        if (timeTostart == -1) {
            timeTostart = System.currentTimeMillis();
        }
        // Drops the subscriptions of any earlier start(), so calling start() twice does not
        // subscribe twice.
        if (mSubscriptions != null) mSubscriptions.unsubscribe();
        mSubscriptions = new SubscriptionList();

        // The last known location is emitted first, followed by updates requested with
        // LocationRequest(1000). The filter drops null, inaccurate and invalid fixes before they
        // reach the main thread.
        Subscription s = Observable.just(LocationProvider.getInstance(mActivity)
                .getLastLocation(-1L))
                .mergeWith(LocationProvider.getInstance(mActivity)
                        .getLocationUpdates(new LocationRequest(1000)))
                .filter(new Func1<Location, Boolean>() {
                    @Override
                    public Boolean call(Location loc) {
                        return loc != null && CoordinateUtil.isAccurateForVirtualEye(loc, false) && CoordinateUtil.isValid(loc);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Location>() {
                    @Override
                    public void call(Location loc) {
                        if (mEnforceUserPos) return; // ignore position updates if enforced
                        // Example: a fix 5 m from mUserPos and 15 m from mStickyUserPos only
                        // refreshes the models, while one 25 m from the sticky position also
                        // requests a full reload.
                        if (mUserPos == null || mUserPos.distanceTo(loc) > DIST_USER_INSIGNIFICANT) {
                            mUserPos = loc;
                            mUserHeight = TileNameCollector.getInstance().getElevation(mUserPos, true) + 1.8;
                            mUpdateModelsNecessary = true;
                            if (mStickyUserPos == null || mStickyUserPos.distanceTo(loc) > DIST_USER_STICKY) {
                                mReloadNecessary = true;
                            }
                        }
                        // This runs even for ignored or tiny moves, so flags set by other sources
                        // are handled on the next fix.
                        reloadIfNecessary();
                    }
                });
        mSubscriptions.add(s);

        s = NavigatorController.getInstance()
                .getStatusChangedObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // A navigator status change requests only a waypoint reload, and only when
                        // VEMarkers reports one is needed.
                        if (mMarkers.isNavigationTargetReloadNecessary()) {
                            mReloadWaypointNecessary = true;
                        }
                        reloadIfNecessary();
                    }
                });
        mSubscriptions.add(s);

        s = BuddyManager.getInstance().getBuddyReceiveObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BuddyManager>() {
            @Override
            public void call(BuddyManager b) {
                // Each received buddy update requests a full reload.
                mReloadNecessary = true;
                reloadIfNecessary();
            }
        });
        mSubscriptions.add(s);

        // Subscribers first get false, then the replayed true values of completed full reloads.
        return mLoadedEverythingSubject.startWith(false);
    }

    /**
     * stop the loading process, also see {@link #start()}
     */
    public void stop() {
        // Loads already started by updateEverything or updateRouteWaypoint are not in this list
        // and run on to their end.
        if (mSubscriptions != null) mSubscriptions.unsubscribe();
    }

    /**
     * retrieve labels currently (should be) visible on screen
     * @return reader for the center angle and a collection of marker view models to be drawn on screen
     */
    public Observable<Pair<Double, Collection<VEBaseMarkerViewModel>>> getViewModels(double h, double v, double r, double t, CancelToken cancelToken) {
        // The placement is given the live values view of the map, not a copy.
        VELabelPlacement labelPlacement = new VELabelPlacement(mViewModels.values(), h, v, r, t);

        return placeLabels(labelPlacement, cancelToken);
    }


    ///////////////////////// private methods ////////////////////////

    private boolean addAndUpdateViewModels(Collection<Item> visible) {
        // The flag is cleared before the work starts, so a new fix arriving later can request
        // another refresh.
        mUpdateModelsNecessary = false;
        boolean somethingChanged = false;

        double userHeight = mUserHeight;
        double ux = mUserPos.getLatitude();
        double uy = mUserPos.getLongitude();

        // The ECEF vector of the user is computed once and shared by every model update below.
        Vector3 userEcef = VESphericalMaths.latLonToEcef(ux, uy, userHeight);

        // remove view models that are currently not visible:
        if (visible != null) {
            Set<Item> uids = mViewModels.keySet();
            for (Iterator<Item> iterator = uids.iterator(); iterator.hasNext();) {
                Item key = iterator.next();
                if (!visible.contains(key)) {
                    // Removing through the key-set iterator also removes the entry from the map.
                    iterator.remove();
                }
            }
        }

        // create missing models (for currently visible markers):
        if (visible != null && !visible.isEmpty()) {
            for (Item label : visible) { // iterate over all markers that should be visible
                VEBaseMarkerViewModel vm = mViewModels.get(label);
                if (vm == null) { // create new model
                    vm = VEBaseMarkerViewModel.create(mActivity, label);
                    // A new model gets the user position at once and counts as a change.
                    vm.updateUserPos(mUserPos, userEcef, userHeight);
                    mViewModels.put(label, vm);
                    somethingChanged = true;
                }
            }
        }

        // update all currently existing models:
        if (mViewModels != null) {
            for (Map.Entry<Item, VEBaseMarkerViewModel> e : mViewModels.entrySet()) {
                // The |= makes the method report a change if any single model does.
                somethingChanged |= e.getValue().updateUserPos(mUserPos, userEcef, userHeight);

                if (!mHasSeenNetworkLabels) { // check whether we have seen a network label already
                    Item label = e.getKey();
                    // A Record whose model has a non-NaN mapAltitude sets the flag. It is never
                    // reset afterwards.
                    if (label instanceof Record && !Double.isNaN(e.getValue().mapAltitude)) {
                        mHasSeenNetworkLabels = true; // we have!
                    }
                }
            }
        }

        if (somethingChanged) {
            // Callers in updateEverything and updateRouteWaypoint also emit when this returns
            // true, so one change can produce two emissions.
            mLoadedSubject.onNext(true);
        }
        return somethingChanged;
    }

    private void clearViewModels() {
        mViewModels.clear();
    }

    private LabelFilterChain createFilterChain() {
        RadiusLabelFilter radiusFilter = new RadiusLabelFilter(VEMainActivity.RADIUS);
        OcclusionLabelFilter intersectFilter = new OcclusionLabelFilter();

        return new LabelFilterChain(radiusFilter, intersectFilter);
    }

    private boolean getLoadLabels() {
        return mLoadLabels;
    }

    private void setLoadLabels(boolean loadLabels) {
        if (mLoadLabels != loadLabels) {
            mLoadLabels = loadLabels;
        }
    }

    private Observable<Pair<Double, Collection<VEBaseMarkerViewModel>>> placeLabels(final VELabelPlacement labelPlacement, final CancelToken cancelToken) {
        return Observable.just(labelPlacement)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<VELabelPlacement, Pair<Double, Collection<VEBaseMarkerViewModel>>>() {
                    @Override
                    public Pair<Double, Collection<VEBaseMarkerViewModel>> call(VELabelPlacement l) {
                        // A cancelled token makes the emitted value null instead of a pair, and
                        // the placement is skipped.
                        if (cancelToken != null && cancelToken.isCancelled())
                            return null; // break chain

                        // Because of observeOn, the calculation runs on the main thread.
                        l.calculate(cancelToken);
                        return new Pair<>(l.getCenterAngle(), l.getResult());
                    }
                });
    }

    private void reloadIfNecessary() {
        // The order is: refresh models, check the drawer, then start one async load. If the
        // waypoint load takes mLoadingOngoing, the getAndSet below returns true, and
        // mReloadNecessary stays set for a later call.
        if (mUpdateModelsNecessary) {
            addAndUpdateViewModels(null);
            updateDrawer();
        }

        if (mReloadWaypointNecessary && !mLoadingOngoing.getAndSet(true)) {
            updateRouteWaypoint();
        }

        // reload markers asynchroneously
        if (mReloadNecessary && !mLoadingOngoing.getAndSet(true)) {
            updateEverything();
        }
    }

    private boolean removeViewModels(List<Collection<Item>> visibles) {
        boolean didRemove = false;

        // remove view models that are currently not visible:
        if (mViewModels != null) {
            Set<Item> uids = mViewModels.keySet();
            for (Iterator<Item> iterator = uids.iterator(); iterator.hasNext();) {
                Item key = iterator.next();
                boolean visible = false;
                for (Collection<Item> look : visibles) {
                    synchronized (look) {
                        if (look.contains(key)) {
                            visible = true;
                            break;
                        }
                    }
                }
                if (!visible) {
                    iterator.remove();
                    didRemove = true;
                }
            }
        }
        return didRemove;
    }

    private void updateDrawer() {
        if (mUserPos == null) return;

        NavigatorController nav = NavigatorController.getInstance();

        // retrieve naviobject, considering routes
        Item naviTarget = null;
        if (nav.isNavigating()) {
            INavigator naviProvider = nav.getCurrentNavigator();
            naviTarget = nav.getCurrentNaviObject();
            // For a route (Group) served by DummyRouteNavigator, the route's next interesting
            // target is used instead of the route itself.
            if (naviTarget instanceof Group && naviProvider instanceof DummyRouteNavigator) {
                naviTarget = ((DummyRouteNavigator) naviProvider).getNextInterestingTarget();
            }
        }
        if (naviTarget == null) return;

        // are we in the arrival area? open drawer for this navigated object
        int arrivalDist = naviTarget.getType();
        if (naviTarget.getType() < 0) {
            arrivalDist = UserSettings.getInstance().getArrivalAlarmDistance();
        }
        // The drawer opens only when the user is inside the arrival distance and the target
        // reports isHidden().
        if (mUserPos.distanceTo(naviTarget.getLocation()) < arrivalDist && naviTarget.isHidden()) {
            // When the new target has a different label than the previous drawer target, setOpen()
            // is called before the target is replaced.
            if (drawerTarget != null && !naviTarget.getLabel().equals(drawerTarget.getLabel())) {
                VEMarkerDetailsActivity.setOpen();
            }
            drawerTarget = naviTarget;

            // The details screen is launched only when it is not already open and the loading
            // wrapper is gone. It uses request code 110 and fade transitions.
            if (!VEMarkerDetailsActivity.isOpen() && mActivity.findViewById(R.id.loading_wrapper).getVisibility() == View.GONE) {
                Intent i = VEMarkerDetailsActivity.createIntent(mActivity, naviTarget);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivityForResult(i, 110);
                mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        } else if (drawerTarget != null && mUserPos.distanceTo(drawerTarget.getLocation()) > arrivalDist) {
            drawerTarget = null;
            if (VEMarkerDetailsActivity.isOpen()) {
                VEMarkerDetailsActivity.setOpen();
            }
        }
        // This emits on every call, even when the value is null or unchanged. Subscribers rely on
        // the debounce in getDrawerObservable.
        mDrawerSubject.onNext(drawerTarget);
    }

    /**
     * load marker labels for the current user position
     */
    private void updateEverything() {
        // With no position, the loading flag is released but mReloadNecessary stays set, so the
        // next fix retries the load.
        if (mUserPos == null) {
            mLoadingOngoing.set(false);
            return;
        }
        mReloadNecessary = false;
        mLoadingOngoing.set(true); // asynchroneous loading started

        mMarkers.setUserPos(mUserPos, VEMainActivity.RADIUS);
        // The sticky position is recorded when the load starts, not when it completes.
        mStickyUserPos = mUserPos;

        mMarkers.setWhatToLoad(mLoadLabels, mLoadLabelTypes, mLoadPOIs, mLoadBuddys);
        // The 200 ms debounce collapses bursts of updates from VEMarkers. Each emission that
        // survives rebuilds the models from the visible objects.
        mMarkers.update()
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        mLoadedTime = System.currentTimeMillis();
                        mLoadingOngoing.set(false); // asynchroneous loading ended (in ui-thread)
                        mLoadedEverythingSubject.onNext(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingOngoing.set(false); // asynchroneous loading ended (in ui-thread)
                        // mReloadNecessary was already cleared, so a failed load is not retried
                        // until another trigger sets it.
                        UnknownErrorDetailsDialog.show(mActivity, e);
                    }

                    @Override
                    public void onNext(Object o) {
                        if (addAndUpdateViewModels(mMarkers.getVisibleObjects())) {
                            mLoadedSubject.onNext(true);
                        }
                    }
                });
    }

    private void updateRouteWaypoint() {
        if (mUserPos == null) {
            mLoadingOngoing.set(false);
            return;
        }
        mReloadWaypointNecessary = false;
        mLoadingOngoing.set(true); // asynchroneous loading started

        // Unlike a full reload, this leaves mStickyUserPos and the load options as they are.
        // Models are rebuilt only when the waypoint update completes.
        mMarkers.updateNaviWaypoint()
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        if (addAndUpdateViewModels(mMarkers.getVisibleObjects())) {
                            mLoadedSubject.onNext(true);
                        }
                        mLoadingOngoing.set(false); // asynchroneous loading ended (in ui-thread)
                    }

                    @Override
                    public void onError(Throwable e) {
                        mLoadingOngoing.set(false); // asynchroneous loading ended (in ui-thread)
                        UnknownErrorDetailsDialog.show(mActivity, e);
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }
}
