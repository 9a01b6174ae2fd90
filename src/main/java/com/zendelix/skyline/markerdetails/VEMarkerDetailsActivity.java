/*
 * Shows an item's name and subtitle in a plain centred layout. It keeps a weak static reference to
 * the most recently created instance, so callers can ask whether one is open and finish it.
 * createIntent carries the texts as extras, and a tap on the layout finishes the screen.
 */
package com.zendelix.skyline.markerdetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.geodata.Item;

/**
 * Details of a skyline marker (name and description), shown over the camera view, e.g. when the
 * navigation target is reached. Only one instance is open at a time.
 */
public class VEMarkerDetailsActivity extends Activity {
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_SUBTITLE = "subtitle";
    /**
     * Weak, so this static field does not keep a finished activity alive; it is empty until an
     * instance registers.
     */
    private static WeakReference<VEMarkerDetailsActivity> openInstance = new WeakReference<>(null);

    public static Intent createIntent(Context context, Item item) {
        // A null item puts null extras, which leave both text views empty.
        return new Intent(context, VEMarkerDetailsActivity.class)
            .putExtra(EXTRA_NAME, item != null ? item.getName() : null)
            .putExtra(EXTRA_SUBTITLE, item != null ? item.getSubtitle() : null);
    }

    public static boolean isOpen() {
        return openInstance.get() != null;
    }

    /** Closes the open details screen, so the next target can open its own. */
    public static void setOpen() {
        VEMarkerDetailsActivity activity = openInstance.get();
        // Cleared before finishing, so isOpen reports false at once rather than after onDestroy
        // runs.
        openInstance = new WeakReference<>(null);
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openInstance = new WeakReference<>(this);
        // 16 dp in pixels, e.g. 42 at density 2.625.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText(getIntent().getStringExtra(EXTRA_NAME));
        TextView subtitle = new TextView(this);
        subtitle.setText(getIntent().getStringExtra(EXTRA_SUBTITLE));
        layout.addView(title);
        layout.addView(subtitle);
        layout.setOnClickListener(v -> finish());
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        // Clears only while this instance is still the registered one, so an older instance
        // destroyed late cannot unregister a newer one.
        if (openInstance.get() == this) {
            openInstance = new WeakReference<>(null);
        }
        super.onDestroy();
    }
}
