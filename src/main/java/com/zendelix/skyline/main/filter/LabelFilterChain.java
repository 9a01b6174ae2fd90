/*
 * Combines label filters with logical OR. The constructor copies the given filters into a list in
 * argument order, and isFiltered asks each one in turn, stopping at the first that filters the
 * item; the async form wraps the same call.
 */
package com.zendelix.skyline.main.filter;

import android.location.Location;

import rx.Observable;
import rx.Subscriber;

import app.geodata.Item;

import java.util.ArrayList;

import rx.schedulers.Schedulers;

/**
 * combines LabelFilters, returns "Filtered" if one of his Filters says "Filtered"
 */
public class LabelFilterChain implements LabelFilter {

    private ArrayList<LabelFilter> mFilters;

    public LabelFilterChain(LabelFilter... filters) {
        mFilters = new ArrayList<LabelFilter>();
        // Passing no filters gives an empty chain, which never filters anything.
        for (LabelFilter filter : filters) {
            mFilters.add(filter);
        }
    }

    @Override
    public boolean isFiltered(Location cameraLocation, Item objectLocation) {
        if (mFilters == null) {
            return false;
        }

        // Order affects only cost: later filters are skipped once an earlier one returns true.
        for (LabelFilter filter : mFilters) {
            if (filter.isFiltered(cameraLocation, objectLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same check through an Observable, emitting one value and then completing; Schedulers.computation() is passed
     * to a0.
     */
    public Observable<Boolean> isFilteredAsync(final Location cameraLocation, final Item objectLocation) {
        // Nothing runs until subscription, and each subscriber triggers its own evaluation.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                boolean filtered = isFiltered(cameraLocation, objectLocation);
                subscriber.onNext(filtered);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation());
    }
}
