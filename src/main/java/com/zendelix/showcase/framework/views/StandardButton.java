/*
 * A Material button that, on Android 10 and later, allows force-dark while disabled and restores
 * the button's own force-dark setting when it is enabled again.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;
import com.zendelix.gozo.R;

public class StandardButton extends MaterialButton {

    public StandardButton(Context context) {
        super(context);
    }

    public StandardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The tag is filled only on the first call. Later enable calls therefore restore the
            // value held before any disable, not the true set by an earlier disable.
            Boolean originalForceDarkAllowed = (Boolean) getTag(R.id.key_button_force_dark_allowed);
            if (originalForceDarkAllowed == null) {
                originalForceDarkAllowed = isForceDarkAllowed();
                // Save the original forceDarkAllowed so we can restore it if needed.
                setTag(R.id.key_button_force_dark_allowed, originalForceDarkAllowed);
            }

            if (!enabled) {
                setForceDarkAllowed(true);
            } else {
                setForceDarkAllowed(originalForceDarkAllowed);
            }
        }

        super.setEnabled(enabled);
    }

}
