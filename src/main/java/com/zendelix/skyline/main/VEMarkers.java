/*
 * Keeps a collection of map items around the user's position, plus a list of those that pass a
 * label filter chain, and signals when that list gains entries. update() first prunes the shared
 * collection against the current bounds and load flags. It then runs loaders for POIs, labels, the
 * navigation waypoint and buddies in parallel. After each loader, refreshVisible drops visible
 * items that are no longer loaded and asks the inner WorkQueue to re-check items. The queue is
 * drained by four io-scheduler workers that evaluate the filter chain against the user position.
 * setUserPos supplies the bounds and position that every stage reads.
 */
package com.zendelix.skyline.main;

import android.content.Context;
import android.location.Location;

import util.CancelToken;

import com.zendelix.skyline.dummys.BuddyManager;
import com.zendelix.skyline.dummys.DummyRouteNavigator;
import com.zendelix.skyline.dummys.INavigator;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.POIStorage;
import com.zendelix.skyline.main.filter.LabelFilterChain;

import rx.functions.Func1;

import geo.TileRectangle;

import app.geodata.EmptyItem;
import app.geodata.Group;
import app.geodata.Item;
import app.geodata.Point2;
import app.geodata.Record;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import app.labels.ContextHolder;

import rx.Subscriber;
import rx.Observable;

import rx.schedulers.Schedulers;

import rx.subjects.PublishSubject;

public class VEMarkers {
	
	
	private TileRectangle mBounds =null;
	private Location mUserPos= null;
	private double mRadius = 0;
	private boolean mLoadLabels = true;
	/**
	 * Maps a label type to whether it is wanted; removeUnwantedObjects drops a record only on an
	 * explicit false, so a type missing from the map is kept.
	 */
	private HashMap<Integer, Boolean> mLoadLabelTypes = new HashMap<Integer, Boolean>();
	private boolean mLoadPOIs = true;
	private boolean mLoadBuddys = true;
	private Context context;
	
	/**
	 * Every loaded item; a concurrent queue lets loaders add and pruning remove while other
	 * threads iterate, with weakly consistent iterators instead of
	 * ConcurrentModificationException.
	 */
	private final Collection<Item> mAllObjects = new ConcurrentLinkedQueue<>();
	
	/**
	 * Loaded items that last passed the filter chain; drainQueue casts this back to
	 * CopyOnWriteArrayList for addAllAbsent, so the concrete type must not change.
	 */
	private final List<Item> mVisibleObjects = new CopyOnWriteArrayList<>();
	
	/**
	 * The waypoint last placed into mAllObjects by loadImportantRouteWaypoints, compared by
	 * identity in isNavigationTargetReloadNecessary.
	 */
	private Item mNavigationTarget = null;
	
	/**
	 * Weak keys let entries disappear once an item is no longer referenced elsewhere; every access
	 * synchronizes on the map itself because WeakHashMap is not thread-safe.
	 */
	private final WeakHashMap<Item, UpdateStatus> mUpdateStatus = new WeakHashMap<>();
	
	private LabelFilterChain mFilterChain = null;

	public class WorkQueue {
		
		public final ArrayDeque<Item> queue = new ArrayDeque<>();
		
		public PublishSubject<Object> updates = PublishSubject.create();
		
		
		/**
		 * Each copy of the token gets its own io-scheduler subscription, so four threads run
		 * drainQueue at once and compete for the shared deque under its lock. lastOrDefault(null)
		 * turns the four results into one emission after all workers finish.
		 */
		public Observable<Object> runUpdates(CancelToken ct) {
			// drain the queue on several workers in parallel
			final int workerThreads = 4;

			List<CancelToken> events = new ArrayList<>();
			for (int i=0; i<workerThreads; i++)
				events.add(ct);
			
			return Observable.from(events).flatMap(new Func1<CancelToken, Observable<Object>>() {

				@Override
				public Observable<Object> call(CancelToken t) {
					return Observable.just(t).subscribeOn(Schedulers.io()).map(new Func1<CancelToken, Object>() {
						@Override
						public Object call(CancelToken t) {
							drainQueue(t);
							return null;
						};
					});
				}
			}).lastOrDefault(null);
		}
		
		/**
		 * Skips items already queued and creates a status on first sight, whose null location
		 * makes the first request always enqueue. Later requests enqueue only if the user moved
		 * more than 15 meters since the item's last check: 10 m away it is skipped, 20 m away it
		 * is queued.
		 */
		public void requestUpdate(Item item) {
			
			synchronized (queue) {
				if (queue.contains(item))
					return;
			}
			
			UpdateStatus status = null;
			synchronized (getUpdateStatus(VEMarkers.this)) {
				status = (UpdateStatus) getUpdateStatus(VEMarkers.this).get(item);
				if (status == null)
					status = new UpdateStatus(null);
				
				getUpdateStatus(VEMarkers.this).put(item, status);
			}
			
			// drainQueue clears this flag whenever it processes the item.
			if (status.suppressed)
				return;
			
			Location oldLocation = status.location;			
			
			// only re-check once the user has moved far enough
			float recalculateDistance = 15;
			if (oldLocation == null || oldLocation.distanceTo(getUserPos(VEMarkers.this)) > recalculateDistance)
				enqueue(item);
		}
		
		public Observable<Object> getUpdates() {
			return updates.asObservable();
		}
		
		// labels are processed before other items
		public final void enqueue(Item item) {
			synchronized (queue) {
				// Records are pushed to the front, so the most recently queued record is taken
				// first, while other items keep FIFO order behind them.
				if (item instanceof Record)
					queue.addFirst(item);
				else
					queue.addLast(item);
			}
		}
		
		/**
		 * Polls one item at a time under the deque lock until the deque is empty or the token is
		 * cancelled. Each item is stamped with the current position and time and sorted into
		 * removals (filtered) or additions (passing and not yet visible). The visible list changes
		 * only after the loop, in two batches. A null user position returns at once without
		 * touching the visible list.
		 */
		public final void drainQueue(CancelToken ct) {
			boolean emptyq = false;

			ArrayList<Item> itemsToRemove = null;
			ArrayList<Item> itemsToUpdate = null;
			do {
				
				Item nextItem = null;
				synchronized (queue) {
					nextItem = queue.pollFirst();
				}
				
				Location userPos = getUserPos(VEMarkers.this);
				
				if (userPos == null)
					return;
				
				if (nextItem != null) {

				
					// Requires setFilterChain to have been called before any drain.
					boolean filtered = getFilterChain(VEMarkers.this).isFiltered(userPos, nextItem);
					
					UpdateStatus us = null;
					synchronized (getUpdateStatus(VEMarkers.this)) {
						us = (UpdateStatus) getUpdateStatus(VEMarkers.this).get(nextItem);
					}			
					
					// Items put in through enqueue alone, or whose weak entry was collected, have
					// no status and are only sorted, not stamped.
					if (us != null) {
						us.suppressed = false;
						us.location = userPos;		
						
						us.lastChecked = System.currentTimeMillis();
					}										
													
					if (filtered) {
						if (itemsToRemove == null)
							itemsToRemove = new ArrayList<>();
						itemsToRemove.add(nextItem);
					}
					else {
						// Only new entries are collected, so the update signal fires only when the
						// list actually grows; removals alone emit nothing.
						boolean containsPrevious = getVisibleObjects(VEMarkers.this).contains(nextItem);
						
						if (!containsPrevious) {
							if (itemsToUpdate == null)
								itemsToUpdate = new ArrayList<>();
							itemsToUpdate.add(nextItem);
						}
					}

				} else {
					emptyq = true;
				}
			} while (!emptyq && (ct == null || !ct.isCancelled()));
			
			if (itemsToRemove != null) {
				getVisibleObjects(VEMarkers.this).removeAll(itemsToRemove);
			}

			if (itemsToUpdate != null) {
				((CopyOnWriteArrayList<Item>) getVisibleObjects(VEMarkers.this)).addAllAbsent(itemsToUpdate);
				// Several workers can reach this point together, and a subject requires its onNext
				// calls to be serialized.
				synchronized (updates) {
					updates.onNext(null);
				}
			}
		}
	}
	
	private final WorkQueue mWorkQueue = new WorkQueue();	
	
	
	public static class UpdateStatus {
		public UpdateStatus(Location location) {
			this.location = location;
			this.lastChecked = System.currentTimeMillis();
		}
		public Location location;
		public long lastChecked=0;
		public boolean suppressed = false;
	}

	public Collection<Item> getVisibleObjects() {
		return mVisibleObjects;
	}
	
	/**
	 * Compares by identity. When not navigating, or with no navi object, it returns true only if a
	 * target is still stored, so it can be cleared. For a Group it checks against the navigator's
	 * next interesting target, and otherwise against the navi object itself. Example: navigating
	 * to item A with no stored target returns true.
	 */
	public boolean isNavigationTargetReloadNecessary() {
		NavigatorController controller = NavigatorController.getInstance();
		Item currentNaviObject = controller.getCurrentNaviObject();
		
		if (!controller.isNavigating() || currentNaviObject == null) 
			return mNavigationTarget != null;
		
		INavigator currentNavigator = controller.getCurrentNavigator();
		if (currentNaviObject instanceof Group) {
			return (mNavigationTarget == null) || (mNavigationTarget != currentNavigator.getNextInterestingTarget());
		}
							
		return (mNavigationTarget == null) || (mNavigationTarget != currentNaviObject);
	}
	
	public void setFilterChain(LabelFilterChain chain) {
		mFilterChain = chain;
	}
	
	public Observable<Object> getUpdatedObservable() {
		return mWorkQueue.getUpdates();
	}
	
	public VEMarkers(Context context) {
		this.context = context;
	}	
	
	/**
	 * userPos must be non-null; the bounds computed here are read by every loader and by the
	 * pruning step.
	 */
	public  void setUserPos(Location userPos, double radius) {
		this.mUserPos = userPos;
		this.mRadius = radius;
		
		mBounds = TileRectangle.around(userPos.getLatitude(), userPos.getLongitude(), radius);
	}

	/**
	 * Takes effect on the next update(), whose pruning step then removes items of kinds now
	 * disabled.
	 */
	public  void setWhatToLoad(boolean loadLabels, HashMap<Integer, Boolean> loadlabelTypes , boolean loadPOIs , boolean loadBuddys) {
		this.mLoadLabels = loadLabels;
		this.mLoadLabelTypes = loadlabelTypes;
		this.mLoadPOIs = loadPOIs;
		this.mLoadBuddys = loadBuddys;
	}
	
		
	/**
	 * concatWith makes pruning finish before any loader subscribes; merge then runs the loaders
	 * concurrently, each followed by a refresh. The route waypoint loader runs regardless of the
	 * load flags.
	 */
	public  Observable<Object> update() {
		List<Observable<Object>> values = new ArrayList<Observable<Object>>();
		
		Func1<Object,Observable<Object>> func3Mapper = new Func1<Object, Observable<Object>>() {
			@Override
			public Observable<Object> call(Object t) {
				return refreshVisible(VEMarkers.this);
			}
		};
		
		if (mLoadPOIs)
			values.add(loadPois().flatMap(func3Mapper));
		
		if (mLoadLabels)
			values.add(loadLabels(mLoadLabelTypes).flatMap(func3Mapper));
		
		values.add(loadImportantRouteWaypoints().flatMap(func3Mapper));

		if (mLoadBuddys)
			values.add(loadBuddys().flatMap(func3Mapper));

		return removeUnwantedObjects().concatWith(Observable.merge(values));


	}

	/**
	 * Refreshes only the navigation waypoint, with no pruning and no other loaders.
	 */
	public Observable<Object> updateNaviWaypoint() {
		Func1<Object, Observable<Object>> refreshMapper = new Func1<Object, Observable<Object>>() {
			@Override
			public Observable<Object> call(Object t) {
				return refreshVisible(VEMarkers.this);
			}
		};

		return loadImportantRouteWaypoints().flatMap(refreshMapper);
	}

	private  Observable<Object> loadPois() {
		return POIStorage.getInstance().loadPoisInBounds(context,mBounds,mAllObjects).cast(Object.class);
	}

	/**
	 * Uses the next interesting target for a DummyRouteNavigator, otherwise the current navi
	 * object, and nothing when not navigating. Route-attached Point2 items other than that target
	 * are removed, and the target is added if it was not already present.
	 */
	private  Observable<Object> loadImportantRouteWaypoints() {
		return Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> em) {
				
				NavigatorController nc = NavigatorController.getInstance();				
				Item waypoint = null;
				if (!nc.isNavigating())
					waypoint = null;
				else {	
					
					INavigator navigator = nc.getCurrentNavigator();
					if (navigator instanceof DummyRouteNavigator) {
						DummyRouteNavigator dummyNavigator = (DummyRouteNavigator)navigator;
						waypoint = dummyNavigator.getNextInterestingTarget();
					}
					else {
						waypoint = nc.getCurrentNaviObject();						
					}
				}

				// route waypoints other than the current target are dropped
				boolean alreadyPresent = false;
				Iterator<Item> it = mAllObjects.iterator();
				while (it.hasNext()) {
					Item i = it.next();
					if (i instanceof Point2) {
						// Point2 items without a route are ordinary POIs and are left in place.
						if (i.getRoute()==null) {
						} else {
							if (waypoint != null && waypoint == i) {
								alreadyPresent = true;
							} else {
								it.remove();
							}

						}
					}
				}
				
				// Stored even when null, so isNavigationTargetReloadNecessary reports false once
				// navigation stops.
				mNavigationTarget = waypoint;
				
				if (waypoint != null && !alreadyPresent)
					mAllObjects.add(waypoint);

				em.onNext(null);
				em.onCompleted();
			}
		});
	}
	
	/**
	 * Adds each buddy that is active, visible and inside the bounds, unless already present;
	 * buddies that leave the bounds are removed only by the next removeUnwantedObjects.
	 */
	private  Observable<Object> loadBuddys() {
		return Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> em) {
				Collection<EmptyItem> buddyList = BuddyManager.getInstance().getBuddyList();
				if (buddyList!=null) {
					Iterator<EmptyItem> it = buddyList.iterator();
					while (it.hasNext()) {
						EmptyItem buddy = it.next();
						if (buddy.isActive()) {
							if (buddy.isVisible()) {
								if (mBounds.contains(buddy.getLocation().getLatitude(), buddy.getLocation().getLongitude())) {
									if (!mAllObjects.contains(buddy))
										mAllObjects.add(buddy);
								}
							}
						}
					}
				}
				
				em.onNext(null);
				em.onCompleted();
			}
		});
		
		
	}


	
	private  Observable<Object> loadLabels(final HashMap<Integer, Boolean> loadlabelTypes) {
		return ContextHolder.getInstance().loadLabelsInBounds(mAllObjects, mBounds, loadlabelTypes, null).cast(Object.class);
	}

	/**
	 * The first pass collects everything outside the bounds, or everything if no bounds are set.
	 * The second pass adds records whose labels are off or whose type maps to false, route-less
	 * Point2 items when POIs are off, and EmptyItem when buddies are off. An item may be collected
	 * twice; removeAll copes with that. Example: with {3: false}, a type-3 record goes and a
	 * type-5 record stays.
	 */
	private Observable<Object> removeUnwantedObjects() {
		return Observable.create(new Observable.OnSubscribe<Void>() {
			@Override
			public void call(Subscriber<? super Void> em) {
				ArrayList<Item> badItems=new ArrayList<>();
				for (Item o : mAllObjects) {					
					if (mBounds==null || (!mBounds .contains(o.getLocation().getLatitude(), o.getLocation().getLongitude())))
						badItems.add(o);
				}

				
				Iterator<Item> it = mAllObjects.iterator();
				while (it.hasNext()) {
					Item o = it.next();
					if (o instanceof Record) {
						if (!mLoadLabels)
						{
							badItems.add(o);
							continue;
						}
						if (mLoadLabelTypes != null)
						{
							if ((mLoadLabelTypes.get(((Record)o).getLabelType())!=null) && ((!mLoadLabelTypes.get(((Record)o).getLabelType()))))
							{
								badItems.add(o);
								continue;
							}
						}
					}
					if ((!mLoadPOIs) && ((o instanceof Point2) && (((Point2) o).getRoute() == null))){
						badItems.add(o);
					}
					if ((!mLoadBuddys) && (o instanceof EmptyItem)){
						badItems.add(o);
					}
					
				}
				if (!badItems.isEmpty())
					mAllObjects.removeAll(badItems);
				
				em.onNext(null);
				em.onCompleted();
			}
		}).cast(Object.class).subscribeOn(Schedulers.io());
	}
	
	/**
	 * Drops visible items no longer in mAllObjects, then requests a re-check of every visible and
	 * every loaded item. Each onNext is flatMapped to a full runUpdates, so a removal triggers one
	 * extra drain.
	 */
	private  Observable<Object> updateVisible() {
		return Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> em) {
				
				ArrayList<Item> itemsToRemove = null;
				for (Item item : (List<Item>) getVisibleObjects(VEMarkers.this)) {
					if (!mAllObjects.contains(item)) {
						if (itemsToRemove == null)
							itemsToRemove = new ArrayList<>();
						
						itemsToRemove.add(item);
					}
				}				
				
				if (itemsToRemove != null) {
					getVisibleObjects(VEMarkers.this).removeAll(itemsToRemove);
					em.onNext(null);
				}
				
				for (Item it : (List<Item>) getVisibleObjects(VEMarkers.this)) {
					mWorkQueue.requestUpdate(it);
				}
				
				for (Item io : mAllObjects) {
					mWorkQueue.requestUpdate(io);
				}
				
				em.onNext(null);
				em.onCompleted();
			}
		})
		.flatMap(new Func1<Object, Observable<Object>>() {
			@Override
			public Observable<Object> call(Object o) {
				return mWorkQueue.runUpdates(null);
			}
		});
		
	}	
	
	public static Observable refreshVisible(VEMarkers markers) {	
		return markers.updateVisible();
	}
	
	
	public static List getVisibleObjects(VEMarkers markers) {
		return markers.mVisibleObjects;
	}

	public static Location getUserPos(VEMarkers markers) {
		return markers.mUserPos;
	}

	public static LabelFilterChain getFilterChain(VEMarkers markers) {
		return markers.mFilterChain;
	}

	public static WeakHashMap getUpdateStatus(VEMarkers markers) {
		return markers.mUpdateStatus;
	}

	public static WorkQueue getWorkQueue(VEMarkers markers) {
		return markers.mWorkQueue;
	}

	public static TileRectangle getBounds(VEMarkers markers) {
		return markers.mBounds;
	}

	public static Collection getAllObjects(VEMarkers markers) {
		return markers.mAllObjects;
	}

	public static void setNavigationTarget(VEMarkers markers, Item item) {
		markers.mNavigationTarget = item;
	}
	public static boolean isLoadLabels(VEMarkers markers) {
		return markers.mLoadLabels;
	}

	public static HashMap getLoadLabelTypes(VEMarkers markers) {
		return markers.mLoadLabelTypes;
	}

	public static boolean isLoadPOIs(VEMarkers markers) {
		return markers.mLoadPOIs;
	}

	public static boolean isLoadBuddys(VEMarkers markers) {
		return markers.mLoadBuddys;
	}


}
