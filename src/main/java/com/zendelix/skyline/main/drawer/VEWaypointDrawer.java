/*
 * Waypoint variant of the detail panel. It inflates its layout into the parent and wires close and
 * tap-to-open like the default drawer, and it adds a distance-to-end row that is shown only in
 * landscape. The constructor applies the initial orientation when the context is an Activity;
 * later changes come through setScreenOrientation. Both init and update cast the item to Point2,
 * so they expect waypoints, and update also refreshes the waypoint's details while the current
 * navigator is navigating.
 */
package com.zendelix.skyline.main.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.INavigator;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.dummys.VRBitmapCache;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.ScreenUtils;

import app.geodata.Item;
import app.geodata.Point2;

/**
 * Waypoint drawer
 */
public class VEWaypointDrawer extends VEDrawer {

    private Item mTarget;

    private ImageButton closeButton;
    private TextView titleText;
    private TextView centerDistanceText;
    private LinearLayout distanceToEndLayout;
    private TextView endDistanceText;
    private View drawerView;
    private ImageView iconImage;

    public VEWaypointDrawer(Context context, ViewGroup parent) {
        super(context, parent);

        LayoutInflater.from(context).inflate(R.layout.ve_drawer_waypoint, parent);

        titleText = parent.findViewById(R.id.title_text);
        centerDistanceText = parent.findViewById(R.id.distance_center_text);
        endDistanceText = parent.findViewById(R.id.distance_end_text);
        iconImage = parent.findViewById(R.id.icon_image);
        distanceToEndLayout = parent.findViewById(R.id.distance_to_end_layout);
        closeButton = parent.findViewById(R.id.close_btn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only an Activity context triggers the initial orientation check; otherwise the row keeps
        // its layout visibility until setScreenOrientation is called.
        if (context instanceof Activity) {
            Configuration mConfiguration = context.getResources().getConfiguration();
            int ori = mConfiguration.orientation;
            setScreenOrientation(ori);
        }

        drawerView = parent.findViewById(R.id.drawerView);
        drawerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is read at tap time, so it reflects the last init or update.
                openWaypointBubbleFrom(VEWaypointDrawer.this, mContext,
                        getTarget(VEWaypointDrawer.this));
            }
        });
    }

    public static void openWaypointBubbleFrom(VEWaypointDrawer waypointDrawer,
                                              Context context, Item item) {
        waypointDrawer.openWaypointBubble(context, item);
    }

    public static Item getTarget(VEWaypointDrawer waypointDrawer) {
        return waypointDrawer.mTarget;
    }

    private void openWaypointBubble(Context context, Item target) {
        Intent intent = VEMarkerDetailsActivity.createIntent(context, target);
        context.startActivity(intent);

        // Fade transitions need an Activity, and other contexts fall back to the default
        // animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    @Override
    public void init(Item target) {
        mTarget = target;

        VRBitmapCache cache = new VRBitmapCache();
        // The cast throws ClassCastException for an item that is not a Point2. The icon is 18 dp
        // and built without caching, and a null result leaves the old image in place.
        Bitmap iconBitmap = cache.getVRIconWithoutCaching(mContext,
                ((Point2) target).getSubtitle(),
                (int) ScreenUtils.dpF(18.0, mContext), true, false,
                true);
        if (iconBitmap != null) {
            iconImage.setImageBitmap(iconBitmap);
        }
        titleText.setText(target.getName());

        mRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void setScreenOrientation(int orientation) {
        // Landscape shows the row and portrait hides it; any other value, such as undefined,
        // leaves the row as it is.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            distanceToEndLayout.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            distanceToEndLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Location location, Item target, boolean moving) {
        mTarget = target;

        // Same Point2 requirement as init.
        Point2 waypoint = (Point2) target;

        UserSettings.getInstance().getLengthType();
        INavigator currentNavigator = NavigatorController.getInstance().getCurrentNavigator();
        // Details are refreshed only while navigation is active and only when the waypoint has
        // details; otherwise update just records the target.
        if (currentNavigator.isNavigating()) {
            currentNavigator.getDistanceToFinish();
            if (waypoint.getDetails() != null) {
                waypoint.getDetails().refresh();
            }
        }
    }
}
