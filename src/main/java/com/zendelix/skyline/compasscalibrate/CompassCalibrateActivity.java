/*
 * Shows a dimmed, fixed-size dialog-style screen that hosts the compass calibration fragment.
 * onCreate sets the layout, dims what lies behind the window, lets a tap on the background close
 * the screen, sizes the content frame and, on first creation only, adds the fragment to that
 * frame. The fragment finishes this activity itself when calibration completes or is dismissed.
 */
package com.zendelix.skyline.compasscalibrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zendelix.skyline.BaseActivity;
import com.zendelix.skyline.R;
import com.zendelix.skyline.misc.ScreenUtils;

public class CompassCalibrateActivity extends BaseActivity {

    /**
     * Builds the explicit intent callers use to start this screen; it carries no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, CompassCalibrateActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compass_calibrate);

        // The 0.5 dim amount only takes effect together with FLAG_DIM_BEHIND, which the next line
        // sets.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final CompassCalibrateFragment compassCalibrateFragment = CompassCalibrateFragment.newInstance();

        // The content frame's width and height come from ScreenUtils.dp for 290 and 320 and
        // replace whatever size the layout gives it.
        final int dialogWidth = ScreenUtils.dp(290, this);
        final int dialogHeight = ScreenUtils.dp(320, this);

        FrameLayout vg = (FrameLayout)findViewById(R.id.content);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)vg.getLayoutParams();
        lp.width = dialogWidth;
        lp.height = dialogHeight;

        vg.setLayoutParams(lp);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, compassCalibrateFragment)
                    .commit();
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
