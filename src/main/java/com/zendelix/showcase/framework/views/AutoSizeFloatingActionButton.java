/*
 * Floating action button that picks its size once, in the constructor: mini in landscape unless
 * the hosting activity supports split screen, and normal otherwise. It can also draw a small
 * filled circle badge near the top-right corner of its content area. The badge inset depends on
 * the size, so every size change, including the constructor's, goes through the setSize override.
 */
package com.zendelix.showcase.framework.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;
import app.extensions.ViewExtensionsKt;

public class AutoSizeFloatingActionButton extends FloatingActionButton {

    public final Paint badgePaint = new Paint();
    public final Rect badgeBounds;
    public final float badgeRadius;
    public float badgeInset;
    public boolean showBadge = false;

    public AutoSizeFloatingActionButton(Context context) {
        this(context, null);
    }

    public AutoSizeFloatingActionButton(@NonNull final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        badgePaint.setColor(ContextCompat.getColor(context, R.color.active_notification_badge));
        badgeBounds = new Rect();
        badgeRadius = DimensionUtils.dpToPixels(context, 5);

        Activity activity = ViewExtensionsKt.findActivity(this);

        // A null activity, as when the context is not an activity, counts as no split-screen
        // support, so landscape then gives the mini size.
        if (ViewLayoutUtils.isLandscape(context) && (activity == null || !ViewLayoutUtils.isSplitScreenSupported(activity))) {
            setSize(FloatingActionButton.SIZE_MINI);
        } else {
            setSize(FloatingActionButton.SIZE_NORMAL);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after super so the badge sits over the icon, and badgeBounds is refilled and
        // reused on each draw. With radius 5dp and the normal-size inset of 3dp, the centre lands
        // 8dp left of and 8dp below the content rect's top-right corner.
        if (showBadge) {
            getContentRect(badgeBounds);
            canvas.drawCircle(badgeBounds.right - badgeRadius - badgeInset, badgeBounds.top + badgeRadius + badgeInset,
                    badgeRadius, badgePaint);
        }
    }

    /**
     * Use this rather than writing the public field, which would not trigger a redraw.
     */
    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
        invalidate();
    }

    @Override
    public void setSize(int size) {
        badgeInset = DimensionUtils.dpToPixels(getContext(), size == SIZE_MINI ? 1.5F : 3);

        super.setSize(size);
    }
}
