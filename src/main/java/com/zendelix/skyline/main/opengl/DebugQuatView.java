/*
 * Debug widget that shows the X, Y and Z rotation of a quaternion. Every constructor inflates the
 * layout into this view and looks up the three text views, after which setQuat writes each
 * rotation in degrees.
 */
package com.zendelix.skyline.main.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.skyline.R;


import org.rajawali3d.math.Quaternion;

/**
 * Display a Quaternion with labels and textviews and rotation in deg added
 */
public class DebugQuatView extends LinearLayout {

    private LayoutInflater mInflater;
    private TextView xText;
    private TextView yText;
    private TextView zText;

    public DebugQuatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init(attrs);
    }

    public DebugQuatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init(attrs);
    }

    public DebugQuatView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init(null);
    }

    private String toS(double rad) {
        // Radians are converted to degrees and scaled by 100 before rounding, and the integer
        // division then keeps whole degrees. For example, 0.8 rad (45.837 degrees) becomes 4584
        // and shows as 45.
        long x = Math.round(Math.toDegrees(rad) * 100);
        return String.valueOf(x / 100L);
    }

    /**
     * Inflate layout, set the title and look up the text views
     */
    public void init(AttributeSet attrs) {
        // The title is always this fixed text, and the attributes argument is not read.
        String title = "debug";
        final View textQuatView = mInflater.inflate(R.layout.debug_quat_view, this, true);
        TextView titleTxt = (TextView) textQuatView.findViewById(R.id.title);
        titleTxt.setText(title);
        xText = (TextView) textQuatView.findViewById(R.id.quat_x);
        yText = (TextView) textQuatView.findViewById(R.id.quat_y);
        zText = (TextView) textQuatView.findViewById(R.id.quat_z);
    }

    /**
     * Shows the quaternion's rotation values in degrees
     */
    public void setQuat(final Quaternion quat) {
        xText.setText(toS(quat.getRotationX()));
        yText.setText(toS(quat.getRotationY()));
        zText.setText(toS(quat.getRotationZ()));
    }
}
