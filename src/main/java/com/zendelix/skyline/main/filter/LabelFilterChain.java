package com.zendelix.skyline.main.filter;

import android.location.Location;

import ao.d_2;
import ao.j_2;

import app.geodata.Item;

import java.util.ArrayList;

import lo.a_2;

/**
 * combines LabelFilters, returns "Filtered" if one of his Filters says "Filtered"
 */
public class LabelFilterChain implements LabelFilter {

    private ArrayList<LabelFilter> mFilters;

    /**
     * Filters run in the order given; an empty argument list gives a chain that never filters.
     */
    public LabelFilterChain(LabelFilter... filters) {
        mFilters = new ArrayList<LabelFilter>();
        for (LabelFilter filter : filters) {
            mFilters.add(filter);
        }
    }

    @Override
    public boolean isFiltered(Location cameraLocation, Item objectLocation) {
        // A missing list means nothing is filtered.
        if (mFilters == null) {
            return false;
        }

        // Stops at the first filter that reports true, so later filters are skipped.
        for (LabelFilter filter : mFilters) {
            if (filter.isFiltered(cameraLocation, objectLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same check through d_2, emitting one value and then completing; a_2.a() is passed
     * to a0.
     */
    public d_2<Boolean> isFilteredAsync(final Location cameraLocation, final Item objectLocation) {
        return d_2.k(new d_2.a_2<Boolean>() {
            @Override
            public void a(j_2<? super Boolean> subscriber) {

                // The synchronous check runs inside the subscription.
                boolean filtered = isFiltered(cameraLocation, objectLocation);
                subscriber.d(filtered);
                subscriber.b();
            }
        }).a0(a_2.a());
    }
}
