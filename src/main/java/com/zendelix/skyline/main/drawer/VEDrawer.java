/*
 * Base for panels that show a selected item. Subclasses inflate their views into the given parent,
 * fill them in init and refresh them through the update overloads. The parent's visibility is what
 * isVisible reads and dismiss clears.
 */
package com.zendelix.skyline.main.drawer;

import org.rajawali3d.cameras.Camera;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import app.geodata.Item;

/**
 * Drawer base class
 */
public class VEDrawer {

    protected Context mContext;
    protected ViewGroup mRoot;

    public VEDrawer(Context context, ViewGroup parent) {
        mContext = context;
        mRoot = parent;
    }

    public void init(Item target) {
    }

    public boolean isVisible() {
        return mRoot != null && mRoot.getVisibility() == View.VISIBLE;
    }

    public void dismiss() {
        // Unlike isVisible, there is no null check here, so the parent must be non-null.
        mRoot.setVisibility(View.GONE);
    }

    public void update(Location location, Item item, boolean moving) {
    }

    public void update(Camera cameraInfo, Item item) {
    }

    public void setScreenOrientation(int orientation) {
    }
}
