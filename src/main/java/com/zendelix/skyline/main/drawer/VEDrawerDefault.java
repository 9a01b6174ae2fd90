/*
 * Fills a detail panel for one item. The constructor inflates the layout into the parent, wires
 * the close button to dismiss and wires the panel body to open the item's detail screen. init sets
 * the icon and title and shows the panel; update stores the newest item and rewrites the distance
 * from the current location. The item opened on tap is whichever one init or update stored last.
 */
package com.zendelix.skyline.main.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.dummys.VRBitmapCache;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.ScreenUtils;

import app.geodata.Item;

import app.units.DistanceFormatter;

/**
 * Default drawer
 */
public class VEDrawerDefault extends VEDrawer {

    private Item mTarget;
    private ImageButton closeButton;
    private TextView titleText;
    private TextView centerDistanceText;
    private ImageView iconImage;
    private View drawerView;

    public VEDrawerDefault(Context context, ViewGroup parent) {
        super(context, parent);

        // Inflating with the parent as root attaches the layout to it, which is why the views
        // below are looked up on the parent.
        LayoutInflater.from(context).inflate(R.layout.ve_drawer_default, parent);

        titleText = parent.findViewById(R.id.title_text);
        centerDistanceText = parent.findViewById(R.id.distance_center_text);
        iconImage = parent.findViewById(R.id.icon_image);
        closeButton = parent.findViewById(R.id.close_btn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        drawerView = parent.findViewById(R.id.drawerView);
        drawerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through the static helpers, which read the stored target at tap time
                // rather than when the listener was created.
                openBubbleFrom(VEDrawerDefault.this, mContext,
                        getTarget(VEDrawerDefault.this));
            }
        });
    }

    public static void openBubbleFrom(VEDrawerDefault drawerDefault, Context context,
                                      Item item) {
        drawerDefault.openBubbleView(context, item);
    }

    public static Item getTarget(VEDrawerDefault drawerDefault) {
        return drawerDefault.mTarget;
    }

    private void openBubbleView(Context context, Item target) {
        Intent intent = VEMarkerDetailsActivity.createIntent(context, target);
        context.startActivity(intent);
        // overridePendingTransition exists only on Activity, so a plain Context starts the screen
        // with the default transition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void init(Item target) {
        mTarget = target;

        VRBitmapCache cache = new VRBitmapCache();
        // The icon is built from the item's subtitle at 25 dp and is made fresh on each call; if
        // it comes back null, the previous image stays.
        Bitmap iconBitmap = cache.getVRIconWithoutCaching(mContext, target.getSubtitle(),
                (int) ScreenUtils.dpF(25.0, mContext), false, false, true);
        if (iconBitmap != null) {
            iconImage.setImageBitmap(iconBitmap);
        }
        titleText.setText(target.getName());

        // The root is shown only after the views are filled.
        mRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void update(Location location, Item target, boolean moving) {
        mTarget = target;
        int unit = UserSettings.getInstance().getLengthType();

        // Location.distanceTo gives meters, and the formatter converts them into the user's chosen
        // length unit.
        double distancePositionCenter = location.distanceTo(target.getLocation());
        centerDistanceText.setText(DistanceFormatter.formatDistance(mContext, distancePositionCenter,
                unit, true));
    }
}
