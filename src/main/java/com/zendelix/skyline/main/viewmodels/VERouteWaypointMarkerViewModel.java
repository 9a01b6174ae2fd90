package com.zendelix.skyline.main.viewmodels;

import android.content.Context;

import app.geodata.Item;

/** The label of the current navigation target; it is drawn in front of the other labels. */
public class VERouteWaypointMarkerViewModel extends VEBaseMarkerViewModel {
    VERouteWaypointMarkerViewModel(Context context, Item object) {
        super(context, object);
    }
}
